package com.mivetec.esframework.core;

import com.mivetec.esframework.core.Basic.GroupInformation;

import java.util.List;

/**
 * Argument order differs: join and quit take userID then groupId, while pulled and removed take
 * groupId first. Being pulled in or invited delivers full GroupInformation; being removed gives
 * only the group ID. Broadcasts here carry an int type and no ClientType.
 */
public interface DynamicGroupEventListener {
	
	/**
	 * 有组员掉线
	 * @param userID 组员ID
	 */
	void groupmateOffline(String userID);
	
	/**
	 * 有组组员上线
	 * @param userID 组员ID
	 */
	void groupmateOnline(String userID);
	
	/**
	 * 有人主动加入群组了
	 * @param userID 群成员ID
	 */
	void someoneJoinGroup(String userID,String groupId);
	
	/**
	 * 有人主动退出了群
	 * @param userID 群成员ID
	 */
	void someoneQuitGroup(String userID,String groupId);
	
	/**
	 * 有人被拉进了群
	 * @param userID  拉入群的群成员ID列表
	 * @param admin 管理员ID
	 */
	void someoneBePulledIntoGroup(String groupId,List<String> userID,String admin);

	/**
	 * 有人被踢出群了
	 * @param userID  被踢出的群成员列表
	 * @param admin 管理员ID
	 */
	void someoneBeRemovedFromGroup(String groupId,List<String> userID,String admin);
	
	/**
	 * 本用户被拉进群了
	 * @param info  群组的信息
	 * @param admin 管理员ID
	 */
	void bePulledIntoGroup(GroupInformation info,String admin);
	
	/**
	 * 本用户被移除群了
	 * @param admin 管理员ID
	 */
	void beRemovedFromGroup(String groupId,String admin);

	/**
	 * 本用户被邀请加入群了
	 * @param info  群组的信息
	 * @param admin 管理员ID
	 */
	void beInvitedJoinGroup(GroupInformation info,String admin);
	
	/**
	 * 群的标签变化了
	 * @param groupId
	 * @param oldTag
	 * @param newTag
	 */
	void groupTagChanged(final String groupId,final String oldTag,final String newTag);

	/**
	 * 接受群内发送的广播
	 * @param groupId 群的标识
	 * @param from 广播来自的客户端标识
	 * @param type  应用中的类型号
	 * @param data  数据
	 * @param str  数据
	 */
	void broadcastReceived(final String groupId,final String from, int type, byte[] data, String str);
}
