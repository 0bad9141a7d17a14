package com.mivetec.esframework.core;

/**
 * handleInformation sends no reply; the bytes handleQuery returns are the answer to the query.
 */
public interface ICustomizeHandler {
	
	/**
	 * 自定义消息接收器
	 * @param from 信息来自的客户端标识
	 * @param clientType  来自的客户端类型
	 * @param type 应用自定义的消息类型
	 * @param toSend 数据
	 */
	void handleInformation(String from, ClientType clientType, int type, byte[] toSend);
	
	/**
	 * 自定义查询处理
	 * @param from 查询用户标识
	 * @param clientType 查询用户客户端类型
	 * @param type 应用自定义的查询类型
	 * @param toSend 待查询的内容
	 * @return 查询后的数据
	 */
	byte[] handleQuery(String from, ClientType clientType, int type,byte[] toSend);
}
