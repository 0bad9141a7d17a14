package com.mivetec.esframework.core;

/**
 * Reports only presence changes, keyed by the friend's user ID.
 */
public interface FriendEventListener {
	
	/**
	 * 好友上线了
	 * @param userID 更改的好友ID
	 */
	void friendConnected(String userID);

	/**
	 * 好友掉线了
	 * @param userID 更改的好友ID
	 */
	void friendOffline(String userID);

}
