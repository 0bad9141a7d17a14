package com.mivetec.esframework.core;

import com.mivetec.esframework.common.AgileIPE;

import java.util.List;

/**
 * ping returns a round trip in milliseconds. The event listener is added, while other interfaces
 * set theirs. kickOut takes the target user's ID.
 */
public interface IBasicOutter {

	/**
	 * 获取本用户多设备登录的设备列表
	 * 
	 * @return 设备列表
	 */
	List<ClientType> getMyOnlineDevice();

	/**
	 * 获取IP信息
	 * 
	 * @return IPE实例
	 */
	AgileIPE getMyIPE();

	/**
	 * 获取所有的在线用户
	 * 
	 * @return 在线用户的ID列表
	 */
	List<String> getAllOnlineUsers();

	/**
	 * 判断某一个用户是否在线
	 * 
	 * @param testUserID
	 *            待测试的用户ID
	 * @return 在线与否的标识
	 */
	boolean isUserOnline(String testUserID);

	/**
	 * 确保与服务器的网络未断开
	 * 
	 * @return 毫秒数
	 */
	int ping();

	/**
	 * 测试与另一个用户之间的网络
	 * 
	 * @param targetUserID
	 *            目标用户的ID
	 * @return 毫秒数
	 */
	int ping(String targetUserID);

	/**
	 * 踢人下线
	 * 
	 * @param kickedUserID
	 *            被踢用户的ID
	 */
	void kickOut(String kickedUserID);

	/**
	 * 发送一个心跳包给服务器
	 *
	 */
	void sendHeartBeatMessage();

	/**
	 * 添加事件响应器
	 * 
	 * @param listener
	 *            新的事件响应器
	 */
	void addBasicEventListener(final BasicEventListener listener);
}
