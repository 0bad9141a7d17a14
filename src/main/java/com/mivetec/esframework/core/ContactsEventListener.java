package com.mivetec.esframework.core;

/**
 * Contacts cover friends and group members. A disconnect names the device type; contactsOffline
 * carries none.
 */
public interface ContactsEventListener {

	/**
	 * 好友/群成员上线了
	 * 
	 * @param memberUserId
	 * @param clientType
	 */
	void contactsDeviceConnected(String memberUserId, ClientType clientType);

	/**
	 * 好友/群成员掉线了
	 * 
	 * @param memberUserId
	 */
	void contactsDeviceDisconnected(String memberUserId, ClientType clientType);

	/**
	 * 好友/群成员离线了
	 * 
	 * @param memberUserId
	 */
	void contactsOffline(String memberUserId);

	/**
	 * 收到发给群成员/好友的广播消息
	 * 
	 * @param from    发送用户
	 * @param clientType   发送设备类型
	 * @param datatype  应用中的类型标识
	 * @param subDatatype 应用中的类型标识
	 * @param data    流数据
	 * @param str     str数据
	 */
	void broadcastReceived(String from, ClientType clientType, String datatype, int subDatatype, byte[] data, String str);
}
