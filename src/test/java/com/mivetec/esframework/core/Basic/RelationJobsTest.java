package com.mivetec.esframework.core.Basic;

import static org.junit.Assert.assertEquals;

import com.mivetec.esframework.common.ActionTypeOnChannelIsBusy;
import com.mivetec.esframework.common.GroupMates;
import com.mivetec.esframework.core.ClientType;
import com.mivetec.esframework.core.IContactsOutter;
import com.mivetec.esframework.core.IFriendsOutter;
import com.mivetec.esframework.core.IGroupOutter;
import com.mivetec.esframework.core.IRapidPassiveEngine;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/** Friends and groups as stubs/relations.txt has them: alice's friends are bob and carol, g1 is alice, bob, dave. */
public class RelationJobsTest extends JobTest {

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Expects alice and bob online and dave offline, in the order the group lists its members.
	 */
	private static void assertMates(GroupMates mates) {
		assertEquals(Arrays.asList("alice", "bob"), mates.getOnlineMates());
		assertEquals(Arrays.asList("dave"), mates.getOfflineMates());
	}

	/** J21: friends from the server's data, and their comings and goings. */
	@Test
	public void friends() throws Exception {
		IRapidPassiveEngine api = engine;
		IFriendsOutter friends = api.getFriendsOutter();
		friends.setFriendEventListener(app);
		// Before any peer has logged on, the online friends are an empty list.
		assertEquals(Collections.emptyList(), friends.getAllOnlineFriends());
		Peer bob = peer("bob");
		// Waiting for the event first makes sure the server has registered bob before the list is
		// read.
		app.expect("friendConnected bob");
		assertEquals(Arrays.asList("bob"), friends.getAllOnlineFriends());
		assertEquals(Arrays.asList("bob", "carol"), friends.getFriends("alice"));
		// getFriends reads the list of any user in the data, not just of the logged-on one.
		assertEquals(Arrays.asList("alice"), friends.getFriends("carol"));
		bob.close();
		app.expect("friendOffline bob");
	}

	/** J22: group members, broadcasts both ways (a blob with its related string), members coming and going. */
	@Test
	public void groups() throws Exception {
		IRapidPassiveEngine api = engine;
		IGroupOutter groups = api.getGroupOutter();
		groups.setGroupEventListener(app);
		Peer bob = peer("bob");
		app.expect("groupmateConnected bob");
		assertMates(groups.getGroupMembers("g1"));

		groups.broadcast("g1", 60, bytes("to g1"), ActionTypeOnChannelIsBusy.CONTINUE);
		BroadcastMessage broadcast = bob.read(MessageType.REQ_OR_NOTIFY_BROADCAST, new BroadcastMessage());
		assertEquals("g1", broadcast.getGroupID());
		assertEquals(60, broadcast.getInformationType());
		assertEquals("to g1", new String(broadcast.getContent(), StandardCharsets.UTF_8));
		groups.broadcastBlob("g1", 61, bytes("a larger broadcast"), "related", 4, ActionTypeOnChannelIsBusy.CONTINUE);
		// The blob comes in 4-byte fragments of the tagged payload; joining them and then
		// untagging gives back both the text and the related string.
		TaggedBytes blob = Peer.untag(bob.readBlob(MessageType.REQ_OR_NOTIFY_BROADCAST_BLOB));
		assertEquals("a larger broadcast", new String(blob.getMsg(), StandardCharsets.UTF_8));
		assertEquals("related", blob.getTag());

		bob.send(new BroadcastMessage(bob.maxLen, IdGenerator.generateMessageId(), bob.loginId,
				ActionTypeOnChannelIsBusy.CONTINUE, bytes("from bob"), "g1", 62));
		// The expected line holds the group, the sender's plain user ID, the information type and
		// the text.
		app.expect("broadcastReceived g1 bob 62 from bob");
		bob.sendBlob(MessageType.REQ_OR_NOTIFY_BROADCAST_BLOB, "g1", 63, Peer.tagged("blob from bob", "bob-rel"), 4);
		// A blob broadcast reaches the app through broadcastReceived2, with the tag as its string
		// argument.
		app.expect("broadcastReceived2 g1 bob 63 blob from bob bob-rel");
		bob.close();
		app.expect("groupmateOffline bob");
	}

	/** J23: contacts (friends and group mates), broadcasts with tag, devices coming and going. */
	@Test
	public void contacts() throws Exception {
		IContactsOutter contacts = engine.getContactsOutter();
		contacts.setContactsEventListener(app);
		// Compared as sets because the order is not checked. The contacts are friends plus group
		// mates, so dave is included although offline.
		assertEquals(new HashSet<String>(Arrays.asList("bob", "carol", "dave")), new HashSet<String>(contacts.getContacts()));
		Peer bob = peer("bob");
		app.expect("contactsDeviceConnected bob ANDROID");
		// A second device for the same user gives its own device event. The line expected just
		// before shows that the one-argument peer logs on as ANDROID.
		Peer bobDesktop = peer("bob", ClientType.DOT_NET);
		app.expect("contactsDeviceConnected bob DOT_NET");
		// Two devices of one user still list bob once.
		assertEquals(Arrays.asList("bob"), contacts.getAllOnlineContacts());
		assertMates(contacts.getGroupMembers("g1"));

		contacts.broadcast("g1", 70, bytes("hello"), "tag7", ActionTypeOnChannelIsBusy.CONTINUE);
		GroupActionMessage broadcast = bob.read(MessageType.CONTACT_BroadcastByServer, new GroupActionMessage());
		// The group ID travels in the header's destination field.
		assertEquals("g1", broadcast.getHeader().getDestUserID());
		assertEquals("hello", new String(broadcast.getContent(), StandardCharsets.UTF_8));
		assertEquals("tag7", broadcast.getTag());
		contacts.broadcastBlob("g1", 71, bytes("a larger one"), "tag8", 16);
		TaggedBytes blob = Peer.untag(bob.readBlob(MessageType.CONTACT_BROADCAST_BLOB));
		assertEquals("a larger one", new String(blob.getMsg(), StandardCharsets.UTF_8));
		assertEquals("tag8", blob.getTag());

		bob.send(new GroupActionMessage(bob.maxLen, IdGenerator.generateMessageId(),
				MessageType.CONTACT_BroadcastByServer.getType(), bob.loginId, ActionTypeOnChannelIsBusy.CONTINUE,
				bytes("hi"), "g1", 72, "tag9", ServerTokens.GetServerTokenFromGroupID("g1")));
		app.expect("contactsBroadcast bob ANDROID g1 72 hi tag9");
		bob.sendBlob(MessageType.CONTACT_BROADCAST_BLOB, ServerTokens.GetServerTokenFromGroupID("g1"), 73,
				Peer.tagged("big", "tag10"), 8);
		app.expect("contactsBroadcast bob ANDROID g1 73 big tag10");

		bobDesktop.close();
		// With one device still online, closing the desktop gives only a device event;
		// contactsOffline comes only after bob's last device goes.
		app.expect("contactsDeviceDisconnected bob DOT_NET");
		bob.close();
		app.expect("contactsDeviceDisconnected bob ANDROID");
		app.expect("contactsOffline bob");
	}
}
