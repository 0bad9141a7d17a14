package com.mivetec.esframework.core.Basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mivetec.esframework.core.IDynamicGroupOutter;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class DynamicGroupJobsTest extends JobTest {
	/**
	 * Set anew after each logon, because the outter belongs to that test's engine.
	 */
	private IDynamicGroupOutter groups;

	/** Each test starts from a server that holds no dynamic groups. */
	@Before
	@Override
	public void logOn() throws Exception {
		// Stopping the shared server and starting a new one drops group state from earlier tests;
		// super.logOn then logs alice on against it.
		server.stop();
		server = new StandIn(11);
		super.logOn();
		groups = engine.getDynamicGroupOutter();
		// Registered before any step so that no group event is missed.
		groups.setDynamicGroupEventListener(app);
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** A peer's request about a group, as DynamicGroupOutter sends it. */
	private static void request(Peer p, short type, String group) throws Exception {
		GroupIdMessage m = new GroupIdMessage(group);
		// The request goes to the group's server token, not to a user.
		m.setHeader(p.maxLen, IdGenerator.generateMessageId(), p.loginId, ServerTokens.GetServerTokenFromGroupID(group), type);
		p.send(m);
	}

	private static void members(Peer p, short type, String group, String... users) throws Exception {
		// The operator is the peer's own user ID taken from its login ID, so bob for 2#bob.
		GroupMembersContract m = new GroupMembersContract(group, Arrays.asList(users), LoginIdUtils.GetUserID(p.loginId));
		m.setHeader(p.maxLen, IdGenerator.generateMessageId(), p.loginId, ServerTokens.GetServerTokenFromGroupID(group), type);
		p.send(m);
	}

	private void join(Peer p, String group) throws Exception {
		request(p, DynamicGroupMessageTypeRoom.JoinGroup, group);
		// Waits for the server's JoinGroup reply so the join is complete before the test goes on.
		p.next(DynamicGroupMessageTypeRoom.JoinGroup);
	}

	private static GroupUserInfo groupUser(Peer p, short type) throws Exception {
		GroupUserInfo info = new GroupUserInfo();
		// Reads the next frame of the given type and decodes its body as a group ID and a user ID.
		info.deserialize(p.next(type).body);
		return info;
	}

	/** J24: join, look up (cached or not), my groups, online groupmates, quit. */
	@Test
	public void joinLookUpAndLeave() throws Exception {
		Peer bob = peer("bob");
		// A join returns the group's members, only alice for a group nobody held.
		assertEquals(Arrays.asList("alice"), groups.joinGroup("d1").Members);
		join(bob, "d1");
		app.expect("someoneJoinGroup bob d1");
		// After server.mark no 0x320 request reaches the server: the cached group answers, already
		// holding bob from his join notification.
		server.mark();
		assertEquals(Arrays.asList("alice", "bob"), groups.getGroupInformation("d1", false).Members);
		assertFalse("the cache answers", server.printed("type=0x320"));
		// With the cache cleared, the same lookup goes to the server as a 0x320 request from alice
		// to _d1.
		groups.clearLocalCache();
		assertEquals(Arrays.asList("alice", "bob"), groups.getGroupInformation("d1", false).Members);
		server.await("type=0x320", "from=2#alice", "to=_d1");
		// alice is told nothing of d6, which she only looked up: a refresh sees carol join it
		join(bob, "d6");
		assertEquals(Arrays.asList("bob"), groups.getGroupInformation("d6", false).Members);
		join(peer("carol"), "d6");
		// Without a refresh the cached d6 still lists only bob.
		assertEquals(Arrays.asList("bob"), groups.getGroupInformation("d6", false).Members);
		// Passing true bypasses the cache and fetches carol too.
		assertEquals(Arrays.asList("bob", "carol"), groups.getGroupInformation("d6", true).Members);
		// Only joined groups count, so d6 is absent, and bob from d1 is alice's only online
		// groupmate.
		assertEquals(Arrays.asList("d1"), groups.getMyGroups());
		assertEquals(Arrays.asList("bob"), groups.getOnlineGroupmates());

		// bob quits d1 by a raw request; alice hears it, and a refreshed lookup shows her alone.
		request(bob, DynamicGroupMessageTypeRoom.QuitGroup, "d1");
		app.expect("someoneQuitGroup bob d1");
		assertEquals(Arrays.asList("alice"), groups.getGroupInformation("d1", true).Members);
		join(bob, "d1");
		app.expect("someoneJoinGroup bob d1");
		// quitGroup notifies the remaining member bob, naming d1 and alice, and empties her group
		// list.
		groups.quitGroup("d1");
		GroupUserInfo quit = groupUser(bob, DynamicGroupMessageTypeRoom.SomeoneQuitGroupNotify);
		assertEquals("d1", quit.groupID);
		assertEquals("alice", quit.userID);
		assertEquals(Collections.emptyList(), groups.getMyGroups());
	}

	/** J25: pull in, remove and invite, each event naming the real operator. */
	@Test
	public void pullInRemoveAndInvite() throws Exception {
		Peer bob = peer("bob");
		Peer carol = peer("carol");
		groups.joinGroup("d2");
		join(carol, "d2");
		app.expect("someoneJoinGroup carol d2");
		// bob gets PullIntoGroupNotify with alice as operator and the member list, bob last;
		// carol, already inside, gets a notice naming only bob and alice as operator.
		groups.pullIntoGroup("d2", Arrays.asList("bob"));
		GroupMember pulled = new GroupMember();
		pulled.deserialize(bob.next(DynamicGroupMessageTypeRoom.PullIntoGroupNotify).body);
		assertEquals("alice", pulled.userID);
		assertEquals(Arrays.asList("alice", "carol", "bob"), pulled.groupInfo.Members);
		GroupMembersContract seen = new GroupMembersContract();
		seen.deserialize(carol.next(DynamicGroupMessageTypeRoom.SomeonePullIntoGroupNotify).body);
		assertEquals(Arrays.asList("bob"), seen.members);
		assertEquals("alice", seen.operatorID);

		// carol pulls in dave, who has no connection; alice hears it with carol as operator.
		members(carol, DynamicGroupMessageTypeRoom.PullIntoGroup, "d2", "dave");
		app.expect("someoneBePulledIntoGroup d2 [dave] carol");
		// Removing bob tells him and carol, naming alice; d2 then holds alice, carol and dave,
		// though dave is offline.
		groups.removeFromGroup("d2", Arrays.asList("bob"));
		GroupUserInfo removed = groupUser(bob, DynamicGroupMessageTypeRoom.RemoveFromGroupNotify);
		assertEquals("d2", removed.groupID);
		assertEquals("alice", removed.userID);
		seen.deserialize(carol.next(DynamicGroupMessageTypeRoom.SomeoneRemoveFromGroupNotify).body);
		assertEquals("alice", seen.operatorID);
		assertEquals(Arrays.asList("alice", "carol", "dave"), groups.getGroupInformation("d2", false).Members);
		members(carol, DynamicGroupMessageTypeRoom.RemoveFromGroup, "d2", "dave");
		app.expect("someoneBeRemovedFromGroup d2 [dave] carol");

		// bob receives InvitedJoinGroupNotify with d2's information and alice as inviter.
		groups.inviteJoinGroup("d2", Arrays.asList("bob"));
		GroupMember invited = new GroupMember();
		invited.deserialize(bob.next(DynamicGroupMessageTypeRoom.InvitedJoinGroupNotify).body);
		assertEquals("d2", invited.groupInfo.ID);
		assertEquals("alice", invited.userID);

		// bob holds d3 and invites alice, whose event lists only bob; his pull-in then adds her,
		// and carol's removal from d2 leaves d3 as her only group.
		join(bob, "d3");
		members(bob, DynamicGroupMessageTypeRoom.InviteJoinGroup, "d3", "alice");
		app.expect("beInvitedJoinGroup d3 [bob] bob");
		members(bob, DynamicGroupMessageTypeRoom.PullIntoGroup, "d3", "alice");
		app.expect("bePulledIntoGroup d3 [bob, alice] bob");
		members(carol, DynamicGroupMessageTypeRoom.RemoveFromGroup, "d2", "alice");
		app.expect("beRemovedFromGroup d2 carol");
		assertEquals(Arrays.asList("d3"), groups.getMyGroups());
	}

	/** J26: the tag and broadcasts reach the other members, both ways. */
	@Test
	public void tagAndBroadcast() throws Exception {
		Peer bob = peer("bob");
		groups.joinGroup("d4");
		join(bob, "d4");
		app.expect("someoneJoinGroup bob d4");
		// Setting the tag notifies bob with group, tag and alice as operator.
		groups.setGroupTag("d4", "red");
		GroupTagContract tag = new GroupTagContract();
		tag.deserialize(bob.next(DynamicGroupMessageTypeRoom.GroupTagChangedNotify).body);
		assertEquals("d4", tag.groupID);
		assertEquals("red", tag.tag);
		assertEquals("alice", tag.operatorID);
		// Two tag changes from bob arrive in order, each event giving old and new tag: red to
		// blue, then blue to green.
		for (String bobsTag : new String[] { "blue", "green" }) {
			GroupTagMessage m = new GroupTagMessage("d4", bobsTag);
			m.setHeader(bob.maxLen, IdGenerator.generateMessageId(), bob.loginId, "_d4", DynamicGroupMessageTypeRoom.SetGroupTag);
			bob.send(m);
		}
		app.expect("groupTagChanged d4 red blue");
		app.expect("groupTagChanged d4 blue green");
		assertEquals("green", groups.getGroupInformation("d4", true).Tag);

		// The broadcast reaches bob as a Broadcast frame carrying group, type, bytes and tag.
		groups.broadcast("d4", 80, bytes("hi d4"), "t1");
		GroupMessage broadcast = new GroupMessage();
		broadcast.deserialize(bob.next(DynamicGroupMessageTypeRoom.Broadcast).body);
		assertEquals("d4", broadcast.groupID);
		assertEquals(80, broadcast.infoType);
		assertEquals("hi d4", new String(broadcast.info, StandardCharsets.UTF_8));
		assertEquals("t1", broadcast.tag);
		GroupMessage fromBob = new GroupMessage("d4", 81, bytes("hello"), "t2");
		fromBob.setHeader(bob.maxLen, IdGenerator.generateMessageId(), bob.loginId, "_d4");
		bob.send(fromBob);
		app.expect("dynamicBroadcast d4 bob 81 hello t2");
		// A broadcast with null info is still delivered, and the listener records null for its
		// content.
		GroupMessage noInfo = new GroupMessage("d4", 82, null, "t3");
		noInfo.setHeader(bob.maxLen, IdGenerator.generateMessageId(), bob.loginId, "_d4");
		bob.send(noInfo);
		app.expect("dynamicBroadcast d4 bob 82 null t3");
	}

	/** A groupmate notification as the server sends it, handed to alice's bus as the channel does. */
	private void notifyAlice(short type, String user) throws Exception {
		// The header comes from user _0 and is addressed to alice's login ID 2#alice, with the
		// body length set before serialize writes it.
		MessageHeader header = new MessageHeader(engine.getConfig().getMaxLengthOfUserId());
		header.setUserID("_0");
		header.setDestUserID("2#alice");
		header.setMessageType(type);
		ByteBuf body = BufferFactory.newBuffer();
		// The body's leading int, zero here, precedes the length-prefixed user ID.
		body.writeInt(0);
		IoUtils.writeDataWithIntLen(body, bytes(user));
		header.setMessageBodyLen(body.readableBytes());
		ByteBuf frame = header.serialize();
		frame.writeBytes(body);
		// receiveMessage takes the frame as if it came from the channel, so repeats can be sent
		// that the server would not send.
		engine.getMsgBus().receiveMessage(frame);
	}

	/** J27: one event per change of a groupmate; repeated notifications are dropped. */
	@Test
	public void groupmatesComeAndGo() throws Exception {
		Peer bob = peer("bob");
		groups.joinGroup("d5");
		join(bob, "d5");
		// Closing and reconnecting bob yields one offline and one online event.
		bob.close();
		app.expect("groupmateOffline bob");
		peer("bob");
		app.expect("groupmateOnline bob");
		// bob is already online, so this repeat yields no event; the first offline notice then
		// yields one and the second none.
		notifyAlice(DynamicGroupMessageTypeRoom.GroupmateOnlineNotify, "bob");
		notifyAlice(DynamicGroupMessageTypeRoom.GroupmateOfflineNotify, "bob");
		notifyAlice(DynamicGroupMessageTypeRoom.GroupmateOfflineNotify, "bob");
		app.expect("groupmateOffline bob");
		// No further groupmate line within 500 ms shows the repeats were dropped.
		assertFalse(app.poll("groupmateO", 500));
	}
}
