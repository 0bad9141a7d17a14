package com.mivetec.esframework.core;

/**
 * The two broadcast callbacks differ only by the trailing str; broadcastReceived carries no
 * auxiliary string.
 */
public interface GroupEventListener {
	
	/**
	 * 有组组员上线
	 * @param userID 组员ID
	 */
	void groupmateConnected(String userID);

	/**
	 * 有组员掉线
	 * @param userID 组员ID
	 */
	void groupmateOffline(String userID);
	
	/**
	 * 接受群内发送的广播
	 * @param groupID
	 * @param from 广播来自的客户端标识
	 * @param subDatatype  应用中的类型号
	 * @param data  数据
	 */
	void broadcastReceived(String groupID,String from,int subDatatype,byte[] data);

	/**
	 * 接受群内发送的广播
	 * @param groupID 群的标识
	 * @param from 广播来自的客户端标识
	 * @param subDatatype  应用中的类型号
	 * @param data  数据
	 * @param str   辅助消息
	 */
	void broadcastReceived2(String groupID,String from,int subDatatype,byte[] data,String str);
}
