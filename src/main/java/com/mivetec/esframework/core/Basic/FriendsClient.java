/*
 * Adds friend features to the base outter. It forwards friend online notifications from the
 * message bus to a listener, and it sends friend-list requests and waits for the user-list reply.
 * register must run before notifications can reach onAction.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.core.FriendEventListener;
import com.mivetec.esframework.core.IFriendsOutter;

import io.netty.buffer.ByteBuf;

import java.util.List;

class FriendsClient extends BaseOutter implements IFriendsOutter {

	private FriendEventListener friendEventListener;

	@Override
	public void setFriendEventListener(FriendEventListener eventListener) {
		this.friendEventListener = eventListener;
	}

	public FriendsClient(RapidPassiveEngine rapidPassiveEngine) {
		super(rapidPassiveEngine);
	}

	@Override
	public void onAction(MessageHeader header, ByteBuf byteBuf) {
		// Base handling runs first for every action. Only friend online notifications go further,
		// and they are ignored when no listener is set.
		super.onAction(header, byteBuf);
		if (friendEventListener != null && header.getMessageType() == MessageType.FRIEND_ONLINE_NOTIFY.getType()) {
			FriendConnectionStatus notify;
			try {
				notify = new FriendConnectionStatus();
				notify.deserialize(byteBuf);
				// A value of 1 is reported as connected and any other value as offline. Decoding
				// errors are printed and not rethrown.
				if (notify.getConnected() == 1) {
					friendEventListener.friendConnected(notify.getFriendUserID());
				} else {
					friendEventListener.friendOffline(notify.getFriendUserID());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void register(MessageBus msgBus) {
		super.register(msgBus);
		msgBus.registerAction(MessageType.FRIEND_ONLINE_NOTIFY.getType(), this);
	}

	@Override
	public List<String> getAllOnlineFriends() throws ResponseTimeoutException {
		int messageID = IdGenerator.generateMessageId();
		FriendsRequestMessage req = new FriendsRequestMessage(getUIDMaxLen(), messageID, getCurrentUserId(), true);
		// The empty UserListMessage is paired as the reply type, and the result of the sync send
		// is cast back to it.
		PendingPacket packet = new PendingPacket(req, new UserListMessage());

		UserListMessage resp = (UserListMessage) sendPackteSync(packet);
		return resp.getUserList();
	}

	@Override
	public List<String> getFriends(String myUserID) throws ResponseTimeoutException {
		int messageID = IdGenerator.generateMessageId();
		// Same exchange as above, except the request names the user whose friends are wanted
		// instead of passing the true flag.
		FriendsRequestMessage req = new FriendsRequestMessage(getUIDMaxLen(), messageID, getCurrentUserId(), myUserID);
		PendingPacket packet = new PendingPacket(req, new UserListMessage());
		UserListMessage resp = (UserListMessage) sendPackteSync(packet);
		return resp.getUserList();
	}
}
