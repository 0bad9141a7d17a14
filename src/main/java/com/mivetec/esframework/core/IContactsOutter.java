package com.mivetec.esframework.core;

import com.mivetec.esframework.common.ActionTypeOnChannelIsBusy;
import com.mivetec.esframework.common.GroupMates;

import java.util.List;

/**
 * broadcast takes a String dataType and an action for a busy channel, either CONTINUE or DISCARD.
 * broadcastBlob has no busy-channel action; it splits the data into items of perBlobSize bytes.
 */
public interface IContactsOutter {

	/**
	 * 获取全部联系人（含好友/群）
	 * 
	 * @return 成员标识列表
	 */
	List<String> getContacts();

	/**
	 * 获取当前已经在线的联系人列表
	 * 
	 * @return 成员标识列表
	 */
	public List<String> getAllOnlineContacts();

	/**
	 * 获得组成员列表
	 * 
	 * @param groupId
	 *            组ID
	 * @return 组成员
	 */
	GroupMates getGroupMembers(String groupId);

	/**
	 * 广播
	 * 
	 * @param dataType
	 *            一个组编号
	 * @param subDataType
	 *            应用数据类型
	 * @param toSend
	 *            传递的数据
	 * @param relateStr
	 *            某一个字符串
	 * @param actionTypeOnChannelIsBusy 通道繁忙时的操作
	 */
	void broadcast(String dataType, int subDataType, byte[] toSend, String relateStr,
			ActionTypeOnChannelIsBusy actionTypeOnChannelIsBusy);

	/**
	 * 大容量广播
	 * 
	 * @param dataType 类型号
	 * @param subDataType 应用数据类型
	 * @param toSend 待发送的数据
	 * @param relateStr 辅助字符串
	 * @param perBlobSize BLOB广播的BLOB项大小
	 */
	void broadcastBlob(String dataType, int subDataType, byte[] toSend, String relateStr, int perBlobSize);

	/**
	 * 设置联系人事件响应器
	 * 
	 * @param IContactsEventListener
	 *            联系人事件响应器
	 */
	void setContactsEventListener(ContactsEventListener IContactsEventListener);
}
