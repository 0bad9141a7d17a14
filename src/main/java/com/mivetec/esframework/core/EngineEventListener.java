package com.mivetec.esframework.core;

import com.mivetec.esframework.common.LogonResponse;

/**
 * echoMessageReceived puts the client type before from, the reverse of messageReceived, so the two
 * are easy to swap. echoMessageReceived reports the device a message was sent to.
 */
public interface EngineEventListener {

	/**
	 * 消息被接收
	 * 
	 * @param from    发送者标识
	 * @param clientType   发送方的设备类型
	 * @param type    类型
	 * @param data    数据
	 * @param str     信息
	 */
	void messageReceived(String from, ClientType clientType, int type, byte[] data, String str);

	/**
	 * 重连开始
	 */
	void connectionRebuildStart();

	/**
	 * 连接被意外断开
	 */
	void connectionInterrupted();

	/**
	 * 断开后，获取登录应答结果
	 * 
	 * @param response
	 *            登录应答
	 */
	void relogonCompleted(LogonResponse response);

	/**
	 * 回显消息（发给自已的消息）
	 * 
	 * @param from
	 *            消息发送者标识
	 * @param targetClientType
	 *            消息发给的目标设备类型
	 * @param type
	 *            应用中的类型号
	 * @param data
	 *            传输的数据
	 * @param str
	 *            辅助字符串
	 */
	void echoMessageReceived(ClientType targetClientType, String from, int type, byte[] data, String str);
}
