package com.mivetec.esframework.core;

import com.mivetec.esframework.core.Basic.GroupInformation;

import java.util.List;

/**
 * getGroupInformation refreshes from the server only when refresh is true; clearLocalCache drops
 * the cached records. joinGroup returns the joined group's information. Pull, remove and invite
 * act on a list of users at once.
 */
public interface IDynamicGroupOutter {
	
	/**
	 * 动态组事件响应器
	 * @param listener  动态组事件响应器
	 */
	void setDynamicGroupEventListener(DynamicGroupEventListener listener);
	
	/**
	 * 发送消息给群成员们
	 * @param groupID  群组标识
	 * @param subDatatype  子类型，由应用自身定义
	 * @param sent  待发送的数据
	 * @param relateStr  辅助字符串
	 */
	void broadcast(String groupID, int subDatatype, byte[] sent,String relateStr);

	/**
	 * 获取用户所在的动态群组
	 * @return 动态群组标识
	 */
	List<String> getMyGroups();

	/**
	 * 获取群组的基本信息
	 * @param groupID  群组标识
	 * @param refresh 从服务端刷新数据
	 * @return 群组信息
	 */
	GroupInformation getGroupInformation(String groupID, boolean refresh);
	
	/**
	 * 获取所有在线的群成员
	 * @return 群成员
	 */
	List<String>getOnlineGroupmates();
	
	/**
	 * 设定群的标签
	 * @param groupID
	 * @param tag
	 */
	void setGroupTag(String groupID,String tag);
	
	/**
	 * 加入群
	 * @param groupID
	 * @return
	 */
	GroupInformation joinGroup(String groupID);
	
	/**
	 * 退出群
	 * @param groupID
	 */
	void quitGroup(String groupID);
	
	/**
	 * 拉入群成员
	 * @param groupID
	 * @param userList
	 */
	void pullIntoGroup(String groupID,List<String> userList);
	
	/**
	 * 移除群成员
	 * @param groupID
	 * @param userList
	 */
	void removeFromGroup(String groupID,List<String> userList);
	
	/**
	 * 邀请加入群
	 * @param groupID
	 * @param userList
	 */
	void inviteJoinGroup(String groupID,List<String> userList);

	/**
	 * 清除群缓存记录
	 */
	void clearLocalCache();

}
