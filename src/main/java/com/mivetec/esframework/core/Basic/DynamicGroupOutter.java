/*
 * Runs the client side of dynamic groups. Outgoing calls build a group-addressed request with a
 * server token derived from the group ID, then either send it without waiting or block in
 * sendPackteSync for a typed response. Incoming notifications reach onAction once register has
 * bound their codes on the MessageBus; each is decoded into a contract and passed to a private
 * notify method. Requests and notifications both keep groupCache in step with membership and tag
 * changes before the optional listener is told, and onlineNotifyCache drops repeated online or
 * offline notices.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.core.DynamicGroupEventListener;
import com.mivetec.esframework.core.IDynamicGroupOutter;

import io.netty.buffer.ByteBuf;

import java.util.List;

public class DynamicGroupOutter extends BaseOutter implements IDynamicGroupOutter {
    public DynamicGroupOutter(RapidPassiveEngine ctx) {
        super(ctx);
    }

    /**
     * Filled by fetches, joins, and being pulled in or invited; entries are dropped on quit, on
     * being removed, and by clearLocalCache. Cached entries are edited in place, so a
     * GroupInformation returned earlier shows later member and tag changes.
     */
    private KeyedCache<String, GroupInformation> groupCache = new KeyedCache<String, GroupInformation>();
    /**
     * Maps a user ID to the last online state passed on (true for online, false for offline);
     * nothing in this class ever clears it.
     */
    private KeyedCache<String, Boolean> onlineNotifyCache = new KeyedCache<String, Boolean>();
    /**
     * Optional; every notify method checks it for null, so notices that arrive before a listener
     * is set only update the caches.
     */
    private DynamicGroupEventListener listener = null;

    @Override
    public void onAction(MessageHeader header, ByteBuf byteBuf) {
        // The base class sees each message first. The switch then handles only the codes bound in
        // register, and any other code passes through with no effect.
        super.onAction(header, byteBuf);
        int type = header.getMessageType();
        // A failing decode is caught and printed before any cache or listener step runs. A
        // listener exception arrives after the cache step has already run, so that update stays.
        try {
            switch (type) {
                //自己所看到的别人的动作：
                case DynamicGroupMessageTypeRoom.SomeoneJoinGroupNotify://某人加入群组通知
                {
                    // A join or quit notice about another user carries only a group ID and that
                    // user's ID.
                    GroupUserInfo groupNotifyContract = new GroupUserInfo();
                    groupNotifyContract.deserialize(byteBuf);
                    notifySomeoneJoinGroup(groupNotifyContract.groupID, groupNotifyContract.userID);
                }
                break;
                case DynamicGroupMessageTypeRoom.SomeoneQuitGroupNotify://某人退出群组通知
                {
                    GroupUserInfo groupNotifyContract = new GroupUserInfo();
                    groupNotifyContract.deserialize(byteBuf);
                    notifySomeoneQuitGroup(groupNotifyContract.groupID, groupNotifyContract.userID);
                }
                break;
                case DynamicGroupMessageTypeRoom.SomeonePullIntoGroupNotify://某人招募（拉入）其他人到群组中的通知
                {
                    // Pull and remove notices share the GroupMembersContract layout: a group ID,
                    // the affected member IDs and the operator's ID.
                    GroupMembersContract recruitOrFireContract = new GroupMembersContract();
                    recruitOrFireContract.deserialize(byteBuf);
                    notifySomeonePulledIntoGroup(recruitOrFireContract.groupID, recruitOrFireContract.members, recruitOrFireContract.operatorID);
                }
                break;
                case DynamicGroupMessageTypeRoom.SomeoneRemoveFromGroupNotify://某人开除（移除）某人到群组之外的通知
                {
                    GroupMembersContract recruitOrFireContract = new GroupMembersContract();
                    recruitOrFireContract.deserialize(byteBuf);
                    notifySomeoneRemovedFromGroup(recruitOrFireContract.groupID, recruitOrFireContract.members, recruitOrFireContract.operatorID);
                }
                break;
                //别人对自己的动作：
                case DynamicGroupMessageTypeRoom.PullIntoGroupNotify://某人（邀请）拉入某用户到群组中通知
                {
                    // This contract carries a full GroupInformation, so the group can be cached
                    // without a further request; its userID is passed on as the operator.
                    GroupMember groupNotifyContract = new GroupMember();
                    groupNotifyContract.deserialize(byteBuf);
                    notifyPulledIntoGroup(groupNotifyContract.groupInfo, groupNotifyContract.userID);
                }
                break;
                case DynamicGroupMessageTypeRoom.RemoveFromGroupNotify://某人开除（移除）用户到群组之外的通知
                {
                    GroupUserInfo groupNotifyContract = new GroupUserInfo();
                    groupNotifyContract.deserialize(byteBuf);
                    notifyRemovedFromGroup(groupNotifyContract.groupID, groupNotifyContract.userID);
                }
                break;
                //群组在线状态广播通知：
                case DynamicGroupMessageTypeRoom.GroupmateOfflineNotify: {
                    // Online and offline notices carry only a user ID and no group, so they touch
                    // only onlineNotifyCache.
                    UserIdContract userContract = new UserIdContract();
                    userContract.deserialize(byteBuf);
                    notifyGroupmateOffline(userContract.userID);
                }
                break;
                case DynamicGroupMessageTypeRoom.GroupmateOnlineNotify: {
                    UserIdContract userContract = new UserIdContract();
                    userContract.deserialize(byteBuf);
                    notifyGroupmateOnline(userContract.userID);
                }
                break;
                case DynamicGroupMessageTypeRoom.InvitedJoinGroupNotify://某人邀请本人加入群组通知
                {
                    GroupMember groupNotifyContract = new GroupMember();
                    groupNotifyContract.deserialize(byteBuf);
                    notifyBeInvitedJoinGroup(groupNotifyContract.groupInfo, groupNotifyContract.userID);
                }
                break;
                case DynamicGroupMessageTypeRoom.GroupTagChangedNotify://群组标签变更通知
                {
                    GroupTagContract groupTagChangedNotifyContract = new GroupTagContract();
                    groupTagChangedNotifyContract.deserialize(byteBuf);
                    notifyGroupTagChanged(groupTagChangedNotifyContract.groupID, groupTagChangedNotifyContract.tag, groupTagChangedNotifyContract.operatorID);
                }
                break;

                case DynamicGroupMessageTypeRoom.Broadcast://在群组内广播消息
                {
                    GroupMessage broadcastContract = new GroupMessage();
                    broadcastContract.deserialize(byteBuf);
                    // A broadcast whose header user is Consts.SYSTEM_ID reaches the listener with
                    // a null broadcaster; any other sender's ID is passed as is.
                    String broadcasterID = null;
                    if (!header.getUserID().equals(Consts.SYSTEM_ID))
                        broadcasterID = header.getUserID();
                    notifyBroadcastReceived(broadcasterID, broadcastContract.groupID, broadcastContract.infoType, broadcastContract.info, broadcastContract.tag);
                }
                break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void register(MessageBus messageBus) {
        // Binds this instance to the eleven codes handled in onAction. A code left out here never
        // reaches the switch, even if it has a case there.
        super.register(messageBus);
        messageBus.registerAction(DynamicGroupMessageTypeRoom.SomeoneJoinGroupNotify, this);
        messageBus.registerAction(DynamicGroupMessageTypeRoom.SomeoneQuitGroupNotify, this);
        messageBus.registerAction(DynamicGroupMessageTypeRoom.SomeonePullIntoGroupNotify, this);
        messageBus.registerAction(DynamicGroupMessageTypeRoom.SomeoneRemoveFromGroupNotify, this);
        messageBus.registerAction(DynamicGroupMessageTypeRoom.PullIntoGroupNotify, this);
        messageBus.registerAction(DynamicGroupMessageTypeRoom.RemoveFromGroupNotify, this);
        messageBus.registerAction(DynamicGroupMessageTypeRoom.GroupmateOfflineNotify, this);
        messageBus.registerAction(DynamicGroupMessageTypeRoom.GroupmateOnlineNotify, this);
        messageBus.registerAction(DynamicGroupMessageTypeRoom.InvitedJoinGroupNotify, this);
        messageBus.registerAction(DynamicGroupMessageTypeRoom.GroupTagChangedNotify, this);
        messageBus.registerAction(DynamicGroupMessageTypeRoom.Broadcast, this);
    }

    @Override
    public void setDynamicGroupEventListener(DynamicGroupEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void broadcast(String groupID, int infoType, byte[] info, String tag) {
        //消息创建
        GroupMessage contract = new GroupMessage(groupID, infoType, info, tag);
        // The server token comes from the group ID; every group-scoped call below uses the same
        // derivation to address its request.
        String serverToken = ServerTokens.GetServerTokenFromGroupID(groupID);
        //消息封包
        contract.setHeader(getUIDMaxLen(), IdGenerator.generateMessageId(), getCurrentUserId(), serverToken);
        //消息发送
        PendingPacket packet = new PendingPacket(contract, null);
        // The packet carries no response object and goes through sendPackte, so no reply is
        // awaited.
        this.sendPackte(packet);
    }

    @Override
    public List<String> getMyGroups() {
        // The request is header-only with no server token. A null result from sendPackteSync is
        // returned as null, not as an empty list.
        int messageID = IdGenerator.generateMessageId();
        HeaderMessage req = new HeaderMessage(getUIDMaxLen(), messageID, getCurrentUserId(), DynamicGroupMessageTypeRoom.GetMyGroups);
        PendingPacket packet = new PendingPacket(req, new UserListResponse());
        UserListResponse respUsers = (UserListResponse) this.sendPackteSync(packet);
        if (respUsers == null)
            return null;
        return respUsers.getUserList();
    }

    @Override
    public GroupInformation getGroupInformation(String groupID, boolean refresh) {
        // With refresh false, a cached entry is returned without contacting the server. A cache
        // miss, or refresh true, always queries the server, and the result overwrites the cache
        // entry.
        if (!refresh) {
            if (groupCache.containsKey(groupID)) {
                return groupCache.get(groupID);
            }
        }
        return fetchGroupInformation(groupID);
    }

    private GroupInformation fetchGroupInformation(String groupID) {
        String serverToken = ServerTokens.GetServerTokenFromGroupID(groupID);
        GroupIdMessage groupContract = new GroupIdMessage(groupID);
        groupContract.setHeader(getUIDMaxLen(), IdGenerator.generateMessageId(), getCurrentUserId(), serverToken, DynamicGroupMessageTypeRoom.GetGroupInfomation);
        PendingPacket packet = new PendingPacket(groupContract, new GroupInfoResponse());
        GroupInfoResponse groupInformationContract = (GroupInfoResponse) this.sendPackteSync(packet);
        if (groupInformationContract == null)
            return null;
        GroupInformation groupInformation = groupInformationContract.getGroupInformation();
        // The entry is keyed by the ID in the response, not by the requested groupID. A null
        // response returns null and leaves any earlier entry in place.
        groupCache.add(groupInformation.ID, groupInformation);
        return groupInformation;
    }

    @Override
    public List<String> getOnlineGroupmates() {
        // Like getMyGroups, this waits for a UserListResponse and passes a null result through
        // unchanged.
        HeaderMessage req = new HeaderMessage(getUIDMaxLen(), IdGenerator.generateMessageId(), getCurrentUserId(), DynamicGroupMessageTypeRoom.GetOnlineGroupmates);
        PendingPacket packet = new PendingPacket(req, new UserListResponse());
        UserListResponse respUsers = (UserListResponse) this.sendPackteSync(packet);
        if (respUsers == null)
            return null;
        return respUsers.getUserList();
    }

    @Override
    public void setGroupTag(String groupID, String tag) {
        String serverToken = ServerTokens.GetServerTokenFromGroupID(groupID);
        GroupTagMessage contract = new GroupTagMessage(groupID, tag);
        contract.setHeader(getUIDMaxLen(), IdGenerator.generateMessageId(), getCurrentUserId(), serverToken, DynamicGroupMessageTypeRoom.SetGroupTag);

        PendingPacket packet = new PendingPacket(contract, null);
        this.sendPackte(packet);
        // The cached tag changes right after sending, with no reply awaited.
        GroupInformation info = groupCache.get(groupID);
        if (info != null) {
            info.Tag = tag;
        }
    }

    @Override
    public GroupInformation joinGroup(String groupID) {
        String serverToken = ServerTokens.GetServerTokenFromGroupID(groupID);
        GroupIdMessage groupContract = new GroupIdMessage(groupID);
        groupContract.setHeader(getUIDMaxLen(), IdGenerator.generateMessageId(), getCurrentUserId(), serverToken, DynamicGroupMessageTypeRoom.JoinGroup);
        PendingPacket packet = new PendingPacket(groupContract, new GroupInfoResponse());
        // Blocks until the group information arrives and caches it, so a later
        // getGroupInformation(groupID, false) is answered locally.
        GroupInfoResponse groupInformationContract = (GroupInfoResponse) this.sendPackteSync(packet);
        if (groupInformationContract == null)
            return null;
        GroupInformation groupInformation = groupInformationContract.getGroupInformation();
        groupCache.add(groupInformation.ID, groupInformation);
        return groupInformation;
    }

    @Override
    public void quitGroup(String groupID) {
        // The cache entry is dropped before the request is built, so the group leaves the cache
        // even if sending then fails.
        groupCache.remove(groupID);
        String serverToken = ServerTokens.GetServerTokenFromGroupID(groupID);
        GroupIdMessage groupContract = new GroupIdMessage(groupID);
        groupContract.setHeader(getUIDMaxLen(), IdGenerator.generateMessageId(), getCurrentUserId(), serverToken, DynamicGroupMessageTypeRoom.QuitGroup);
        PendingPacket packet = new PendingPacket(groupContract, null);
        this.sendPackte(packet);
    }

    @Override
    public void pullIntoGroup(String groupID, List<String> members) {
        String serverToken = ServerTokens.GetServerTokenFromGroupID(groupID);
        // The operator sent with the member list is LoginIdUtils.GetUserID applied to the current
        // user ID; removeFromGroup and inviteJoinGroup build theirs the same way.
        GroupMembersContract contract = new GroupMembersContract(groupID, members, LoginIdUtils.GetUserID(getCurrentUserId()));
        contract.setHeader(getUIDMaxLen(), IdGenerator.generateMessageId(), getCurrentUserId(), serverToken, DynamicGroupMessageTypeRoom.PullIntoGroup);
        PendingPacket packet = new PendingPacket(contract, null);
        this.sendPackte(packet);
        GroupInformation info = groupCache.get(groupID);
        if (info != null) {
            // Members are added with addAll and no duplicate check; only a cached group is
            // touched.
            info.Members.addAll(members);
        }
    }

    @Override
    public void removeFromGroup(String groupID, List<String> members) {
        String serverToken = ServerTokens.GetServerTokenFromGroupID(groupID);
        GroupMembersContract contract = new GroupMembersContract(groupID, members, LoginIdUtils.GetUserID(getCurrentUserId()));
        contract.setHeader(getUIDMaxLen(), IdGenerator.generateMessageId(), getCurrentUserId(), serverToken, DynamicGroupMessageTypeRoom.RemoveFromGroup);
        PendingPacket packet = new PendingPacket(contract, null);
        this.sendPackte(packet);
        GroupInformation info = groupCache.get(groupID);
        if (info != null) {
            // Each listed ID is passed to remove once; IDs not in the cached list are ignored.
            for (String m : members) {
                info.Members.remove(m);
            }
        }
    }

    @Override
    public void inviteJoinGroup(String groupID, List<String> users) {
        String serverToken = ServerTokens.GetServerTokenFromGroupID(groupID);
        GroupMembersContract contract = new GroupMembersContract(groupID, users, LoginIdUtils.GetUserID(getCurrentUserId()));
        contract.setHeader(getUIDMaxLen(), IdGenerator.generateMessageId(), getCurrentUserId(), serverToken, DynamicGroupMessageTypeRoom.InviteJoinGroup);
        PendingPacket packet = new PendingPacket(contract, null);
        // Unlike pullIntoGroup, inviting leaves the cached member list unchanged.
        this.sendPackte(packet);
    }

    @Override
    public void clearLocalCache() {
        // Only groupCache is emptied; onlineNotifyCache and the listener stay as they are.
        groupCache.clear();
    }

    private void notifyBroadcastReceived(String broadcasterID, String groupID, int infoType, byte[] info, String tag) {
        if (listener != null)
            listener.broadcastReceived(groupID, broadcasterID, infoType, info, tag);
    }

    private void notifyGroupTagChanged(String groupID, String newTag, String operatorID) {
        GroupInformation group = groupCache.get(groupID);
        // oldTag is null for an uncached group, so the listener cannot tell that case from a
        // cached group whose tag was null.
        String oldTag = group == null ? null : group.Tag;
        if (group != null)
            group.Tag = newTag;
        if (listener != null)
            listener.groupTagChanged(groupID, oldTag, newTag);
    }


    private void notifyBeInvitedJoinGroup(GroupInformation group, String operatorID) {
        // The invitation carries the group's information, and it is cached before the listener
        // hears of it.
        groupCache.add(group.ID, group);
        if (listener != null)
            listener.beInvitedJoinGroup(group, operatorID);
    }

    private void notifySomeoneJoinGroup(String groupID, String memberID) {
        GroupInformation info = groupCache.get(groupID);
        if (info != null) {
            // Only a cached group gets the new member. For an uncached group the listener is still
            // told, and a later fetch returns the full list.
            info.Members.add(memberID);
        }
        if (listener != null)
            listener.someoneJoinGroup(memberID, groupID);
    }

    private void notifySomeoneQuitGroup(String groupID, String memberID) {
        GroupInformation info = groupCache.get(groupID);
        if (info != null) {
            info.Members.remove(memberID);
        }
        if (listener != null)
            listener.someoneQuitGroup(memberID, groupID);
    }

    private void notifySomeonePulledIntoGroup(String groupID, List<String> members, String operatorID) {
        GroupInformation info = groupCache.get(groupID);
        if (info != null) {
            info.Members.addAll(members);
        }
        if (listener != null)
            listener.someoneBePulledIntoGroup(groupID, members, operatorID);
    }


    private void notifySomeoneRemovedFromGroup(String groupID, List<String> members, String operatorID) {
        GroupInformation info = groupCache.get(groupID);
        if (info != null) {
            for (String m : members) {
                info.Members.remove(m);
            }
        }
        if (listener != null)
            listener.someoneBeRemovedFromGroup(groupID, members, operatorID);
    }


    private void notifyPulledIntoGroup(GroupInformation group, String operatorID) {
        groupCache.add(group.ID, group);
        if (listener != null)
            listener.bePulledIntoGroup(group, operatorID);
    }


    private void notifyRemovedFromGroup(String groupID, String operatorID) {
        // Being removed yourself drops the whole cached group, whereas a notice about another
        // member only edits its member list.
        groupCache.remove(groupID);
        if (listener != null)
            listener.beRemovedFromGroup(groupID, operatorID);
    }

    private void notifyGroupmateOffline(String memberID) {
        // A user already recorded as offline is skipped, so the listener gets one offline call per
        // change of state; the first notice for an unseen user always passes. Example: online,
        // offline, offline delivers online and then a single offline.
        if (onlineNotifyCache.containsKey(memberID)) {
            boolean onlineNotifyOfLast = onlineNotifyCache.get(memberID);
            if (!onlineNotifyOfLast) //认为此状态的通知是重复的
            {
                return;
            }
        }
        // The state is recorded before the listener runs, so a listener that throws still counts
        // as having been told.
        onlineNotifyCache.add(memberID, false);
        if (listener != null)
            listener.groupmateOffline(memberID);
    }

    private void notifyGroupmateOnline(String memberID) {
        if (onlineNotifyCache.containsKey(memberID)) {
            boolean onlineNotifyOfLast = onlineNotifyCache.get(memberID);
            // The same rule as for offline: repeated online notices are dropped until an offline
            // notice resets the state.
            if (onlineNotifyOfLast) {
                return;
            }
        }
        onlineNotifyCache.add(memberID, true);
        if (listener != null)
            listener.groupmateOnline(memberID);
    }
}
