/*
 * Defines the short message-type codes for dynamic group traffic, a contiguous run from 800 to
 * 819. DynamicGroupOutter registers handlers for 805 to 813, 816 and 819, and it puts 800 to 804,
 * 814, 815, 817 and 818 on the requests it sends.
 */
package com.mivetec.esframework.core.Basic;

/**
 * The values are short so they can serve as case labels against the int from
 * MessageHeader.getMessageType. They must stay unique, because two equal labels in that switch
 * would not compile.
 */
public class DynamicGroupMessageTypeRoom //动态群组消息类型代码
{
    /**
     * 获取群组信息
     */
    public static final short GetGroupInfomation = 800;
    /**
     * 加入群组
     */
    public static final short JoinGroup = 801;
    /**
     * 退出群组
     */
    public static final short QuitGroup = 802;

    /**
     * 招募组成员（把一个或多个其他的客户端拉入到某个群组中）
     */
    public static final short PullIntoGroup = 803;

    /**
     * 开除组成员（把群中的某个或多个客户端开除出去）
     */
    public static final short RemoveFromGroup = 804;

    /**
     * 某人加入群组通知
     */
    public static final short SomeoneJoinGroupNotify = 805;

    /**
     * 某人退出群组通知
     */
    public static final short SomeoneQuitGroupNotify = 806;

    /**
     * 某人（邀请）拉入某用户到群组中通知
     */
    public static final short PullIntoGroupNotify = 807;

    /**
     * 某人把某些用户从群组中移除通知
     */
    public static final short RemoveFromGroupNotify = 808;

    /**
     * 某人拉入某些人到群中通知
     */
    public static final short SomeonePullIntoGroupNotify = 809;

    /**
     * 某人把某用户移除出群外通知
     */
    public static final short SomeoneRemoveFromGroupNotify = 810;

    /**
     * 某人下线通知
     */
    public static final short GroupmateOfflineNotify = 811;

    /**
     * 某人上线通知
     */
    public static final short GroupmateOnlineNotify = 812;

    /**
     * 某人邀请某人加入群组通知
     */
    public static final short InvitedJoinGroupNotify = 813;
    /**
     * 获取我已加入的群组列表
     */
    public static final short GetMyGroups = 814;
    /**
     * 设置群组标签
     */
    public static final short SetGroupTag = 815;
    /**
     * 群组标签变更通知
     */
    public static final short GroupTagChangedNotify = 816;


    /**
     * 邀请用户加入到某群组
     */
    public static final short InviteJoinGroup = 817;

    /**
     * 获取当前在线的群友列表
     */
    public static final short GetOnlineGroupmates = 818;

    /**
     * 在群组内广播消息
     */
    public static final short Broadcast = 819;
}
