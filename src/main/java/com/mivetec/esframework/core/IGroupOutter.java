package com.mivetec.esframework.core;

import com.mivetec.esframework.common.ActionTypeOnChannelIsBusy;
import com.mivetec.esframework.common.GroupMates;

/**
 * broadcast sends no related string, unlike broadcastBlob; both take an action for a busy channel,
 * and broadcastBlob splits data into perSize items.
 */
public interface IGroupOutter {

	/**
	 * 获取组成员列表
	 * 
	 * @param groupId 组标识
	 * @return 群组成员列表
	 */
	GroupMates getGroupMembers(String groupId);

	/**
	 * 组广播功能。
	 * 
	 * @param groupId   组的标识
	 * @param type 类型标识
	 * @param sent  待发送的项目
	 * @param actionTypeOnChannelIsBusy 繁忙时的操作
	 */
	void broadcast(String groupId, int type, byte[] sent, ActionTypeOnChannelIsBusy actionTypeOnChannelIsBusy);

	/**
	 * 大容量组广播功能。
	 * 
	 * @param groupId 组标识
	 * @param subDatatype 子类型标识
	 * @param sent 待发送数据
	 * @param relateString  相关字符串
	 * @param perSize 每个BLOB项的大小
	 * @param actionTypeOnChannelIsBusy 繁忙时的操作
	 */
	void broadcastBlob(String groupId, int subDatatype, byte[] sent, String relateString, int perSize, ActionTypeOnChannelIsBusy actionTypeOnChannelIsBusy);

	/**
	 * 设置组事件响应器
	 * @param groupEventListener 组事件响应器
	 */
	void setGroupEventListener(GroupEventListener groupEventListener);

}
