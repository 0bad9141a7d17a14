package com.mivetec.esframework.core;

/**
 * Callbacks about this user's own session: being forced off, and other devices.
 */
public interface BasicEventListener {

	/**
	 * 被挤掉线
	 */
	void beingPushedOut();

	/**
	 * 被踢掉线
	 */
	void beingKickedOut();

	/**
	 * 有本用户新设备上线了
	 * 
	 * @param clientType 设备的类型
	 */
	void myDeviceOnline(ClientType clientType);

	/**
	 * 有本用户新设备掉线了
	 * 
	 * @param clientType 设备的类型
	 */
	void myDeviceOffline(ClientType clientType);

}
