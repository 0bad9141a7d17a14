package com.mivetec.esframework.core;

import java.util.List;

/**
 * getFriends takes the user ID explicitly and includes offline friends.
 */
public interface IFriendsOutter {
	
	/**
	 * 获取所有的在线好友
	 * @return 好友列表
	 */
    List<String> getAllOnlineFriends();
    
    /**
     * 获取某一户所有的好友(含在线/离线)
     * @param myUserID 本用户标识
     * @return 好友列表
     */
    List<String> getFriends(String myUserID);
    
    /**
     * 设置好友事件响应器
     * @param friendEventListener 好友事件响应器
     */
    void setFriendEventListener(FriendEventListener friendEventListener);

}
