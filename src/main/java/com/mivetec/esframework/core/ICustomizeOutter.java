package com.mivetec.esframework.core;

import com.mivetec.esframework.common.ActionTypeOnChannelIsBusy;

/**
 * send with no target goes to the server, and the overloads with a user ID go to that user.
 * sendCertainly and sendBlob promise no loss, and sendBlob splits data into perSize items. A query
 * may go unanswered by the other side.
 */
public interface ICustomizeOutter {
	/**
	 * 交换消息数据给服务端
	 * 
	 * @param type   应用中的一个类型号
	 * @param toSend 一个流类型的消息
	 */
	void send(int type, byte[] toSend);

	/**
	 * 发送消息给单个用户
	 * 
	 * @param to     目标用户ID号
	 * @param type   应用中的一个类型号
	 * @param toSend 一个流类型的消息
	 */
	void send(String to, int type, byte[] toSend);

	/**
	 * 查询消息，并获取应答(对方可选择应答或不应答)
	 * 
	 * @param queryType 查询类型
	 * @param toSend    待查询的数据
	 * @return 查询得到的数据
	 */
	byte[] query(final int queryType, final byte[] toSend);

	/**
	 * 
	 * 发送消息给单个用户
	 * 
	 * @param to     用户标识
	 * @param type   应用中的类型号
	 * @param sent   待发送的数据
	 * @param certainly        是否一定要发送
	 * @param actionTypeOnChannelIsBusy 通道繁忙时的操作
	 */
	void send(String to, int type, byte[] sent, boolean certainly, ActionTypeOnChannelIsBusy actionTypeOnChannelIsBusy);

	/**
	 * 发送消息给单个用户,保证提交应用的消息将无丢失的发送给对方
	 * 
	 * @param to     用户标识
	 * @param type   应用中的类型号
	 * @param toSend 待发送的数据
	 */
	void sendCertainly(String to, int type, byte[] toSend);

	/**
	 * 无丢失发送方法，适用于数据较大的情况
	 * 
	 * @param serial 唯一性标识
	 * @param type   应用数据类型
	 * @param toSend 待发送的数据
	 * @param perSize  BLOB项的大小
	 */
	public void sendBlob(String serial, int type, byte[] toSend, int perSize);

	/**
	 * 发送消息给单个用户(对方可选择应答或不应答)
	 * 
	 * @param to        接受者ID
	 * @param queryType 查询类型
	 * @param toSend    待查询的信息
	 * @return 查询得到的结果
	 */
	byte[] query(String to, int queryType, byte[] toSend);

}
