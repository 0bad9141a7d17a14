package com.mivetec.esframework.core.Basic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mivetec.esframework.common.ActionTypeOnChannelIsBusy;
import com.mivetec.esframework.core.ClientType;
import com.mivetec.esframework.core.ICustomizeOutter;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;

import org.junit.Test;

public class CustomizeJobsTest extends JobTest {

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static String text(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	/** J11: information to the server and to bob, from bob to alice; DISCARD drops it when busy, unless certainly. */
	@Test
	public void customInformation() throws Exception {
		ICustomizeOutter out = engine.getCustomizeOutter();
		out.send(7, bytes("to the server"));
		server.await("information from=alice type=7 content=to the server");
		Peer bob = peer("bob");
		out.send("bob", 8, bytes("hello bob"));
		// Information sent to a user arrives as a NORMAL_MESSAGE_ASYNC frame whose header carries
		// the sender's user ID.
		InfoMessage got = bob.read(MessageType.NORMAL_MESSAGE_ASYNC, new InfoMessage());
		assertEquals("alice", got.getHeader().getUserID());
		assertEquals(8, got.getInformationType());
		assertEquals("hello bob", text(got.getContent()));
		out.send("bob", 9, bytes("continue"), true, ActionTypeOnChannelIsBusy.CONTINUE);
		assertEquals("continue", text(bob.read(MessageType.NORMAL_MESSAGE_ASYNC, new InfoMessage()).getContent()));

		// bob's message to alice reaches the app's handleInformation with his user ID, client
		// type, information type and text.
		bob.send(new InfoMessage(bob.maxLen, IdGenerator.generateMessageId(), bob.loginId, "alice", 10, bytes("hi alice")));
		app.expect("handleInformation bob ANDROID 10 hi alice");

		// 500 × 8192 bytes, about 4 MB, sent without waiting, fill the channel until channelIsBusy
		// reports true.
		for (int i = 0; i < 500; i++)
			out.send("bob", 11, new byte[8192], false, ActionTypeOnChannelIsBusy.CONTINUE);
		assertTrue(engine.channelIsBusy());
		// While busy, DISCARD drops the send of type 12, but the one sent certainly, type 14,
		// still goes out.
		out.send("bob", 12, bytes("dropped"), false, ActionTypeOnChannelIsBusy.DISCARD);
		out.send("bob", 14, bytes("certainly"), true, ActionTypeOnChannelIsBusy.DISCARD);
		// All 500 fillers arrive first and in order, then type 14, with no type 12 between them.
		for (int i = 0; i < 500; i++)
			assertEquals(11, bob.read(MessageType.NORMAL_MESSAGE_ASYNC, new InfoMessage()).getInformationType());
		assertEquals(14, bob.read(MessageType.NORMAL_MESSAGE_ASYNC, new InfoMessage()).getInformationType());
		// Once the queue has drained, the same DISCARD send, type 13, is delivered.
		out.send("bob", 13, bytes("idle"), false, ActionTypeOnChannelIsBusy.DISCARD);
		assertEquals(13, bob.read(MessageType.NORMAL_MESSAGE_ASYNC, new InfoMessage()).getInformationType());
		// Nothing more within 300 ms shows type 12 was dropped rather than delayed.
		assertNull(bob.poll(MessageType.NORMAL_MESSAGE_ASYNC.getType(), 300));
	}

	/** J12: sendCertainly returns once acknowledged and throws on timeout; alice acknowledges by herself. */
	@Test
	public void informationWithAcknowledgement() throws Exception {
		ICustomizeOutter out = engine.getCustomizeOutter();
		final Peer bob = peer("bob");
		// bob answers from a background task because sendCertainly blocks until his
		// acknowledgement arrives.
		Future<InfoMessage> acknowledged = inBackground(() -> {
			InfoMessage request = bob.read(MessageType.ACK_REQ, new InfoMessage());
			// The acknowledgement is built from the request's header, which ties it to the pending
			// send.
			bob.send(new AckResponseMessage(request.getHeader()));
			return request;
		});
		out.sendCertainly("bob", 20, bytes("surely"));
		assertEquals("surely", text(acknowledged.get().getContent()));

		int id = IdGenerator.generateMessageId();
		// alice's engine acknowledges bob's ACK_REQ by itself with the same message ID, and the
		// app also gets the information.
		bob.send(new InfoMessage(bob.maxLen, id, bob.loginId, "alice", 21, bytes("ack me"), MessageType.ACK_REQ));
		assertEquals(id, bob.next(MessageType.ACK_RESP).header.getMessageID());
		app.expect("handleInformation bob ANDROID 21 ack me");

		// With a 1 s timeout the unanswered send throws ResponseTimeoutException; finally restores
		// 30 s whether or not it threw.
		engine.setWaitResponseTimeoutInSecs(1);
		try {
			out.sendCertainly("bob", 22, bytes("unanswered"));
			fail("bob does not acknowledge");
		} catch (ResponseTimeoutException expected) {
		} finally {
			engine.setWaitResponseTimeoutInSecs(30);
		}
	}

	/** J13: queries answered by the server and by bob; alice's handleQuery answers bob, and without a handler she answers with no content. */
	@Test
	public void queries() throws Exception {
		ICustomizeOutter out = engine.getCustomizeOutter();
		assertEquals("to the server", text(out.query(30, bytes("to the server"))));
		final Peer bob = peer("bob");
		// query blocks until the reply, so bob answers in the background, reusing the request's
		// message ID and type with QUERY_RESP.
		inBackground(() -> {
			InfoMessage q = bob.read(MessageType.QUERY_SYNC, new InfoMessage());
			bob.send(new InfoMessage(bob.maxLen, q.getHeader().getMessageID(), bob.loginId, "alice",
					q.getInformationType(), bytes("bob's answer to " + text(q.getContent())), MessageType.QUERY_RESP));
			return null;
		});
		assertEquals("bob's answer to q2", text(out.query("bob", 31, bytes("q2"))));

		int id = IdGenerator.generateMessageId();
		// A QUERY_SYNC from bob is answered through alice's handleQuery, here with re:q3, carrying
		// the request's message ID and type.
		bob.send(new InfoMessage(bob.maxLen, id, bob.loginId, "alice", 32, bytes("q3"), MessageType.QUERY_SYNC));
		InfoMessage answer = bob.read(MessageType.QUERY_RESP, new InfoMessage());
		assertEquals(id, answer.getHeader().getMessageID());
		assertEquals(32, answer.getInformationType());
		assertEquals("re:q3", text(answer.getContent()));
		app.expect("handleQuery bob ANDROID 32 q3");

		// With no handler the engine still answers the query, but with null content.
		BehindTrialCheck.set(engine, "customizeHandler", null); // as initialize with no handler leaves it
		bob.send(new InfoMessage(bob.maxLen, IdGenerator.generateMessageId(), bob.loginId, "alice", 33, bytes("q4"), MessageType.QUERY_SYNC));
		assertNull(bob.read(MessageType.QUERY_RESP, new InfoMessage()).getContent());
	}

	/** J14: large information in fragments arrives whole, both ways. */
	@Test
	public void largeInformationInFragments() throws Exception {
		// 1000 numbered pieces with a newline every tenth make 8000 + 2890 + 100 = 10990 bytes,
		// well over one fragment.
		StringBuilder large = new StringBuilder();
		for (int i = 0; i < 1000; i++)
			large.append(i % 10 == 0 ? "\n" : "").append("fragment").append(i);
		byte[] data = bytes(large.toString());
		Peer bob = peer("bob");
		// With 1024 as the fragment size the 10990 bytes go out in 11 fragments, which readBlob
		// joins at bob.
		engine.getCustomizeOutter().sendBlob("bob", 40, data, 1024);
		assertArrayEquals(data, bob.readBlob(MessageType.BlobInformation));
		// bob returns the same data in 1000-byte fragments; alice's engine joins them before
		// handleInformation sees the whole text.
		bob.sendBlob(MessageType.BlobInformation, "alice", 41, data, 1000);
		app.expect("handleInformation bob ANDROID 41 " + large);
	}

	/** J15: engine messages in all four forms, echoes to alice's other device, and messages to alice. */
	@Test
	public void engineMessages() throws Exception {
		// Two bob devices and alice's desktop show fan-out to every device of a user and echoes to
		// the sender's other device.
		Peer bob = peer("bob");
		Peer bobDesktop = peer("bob", ClientType.DOT_NET);
		Peer aliceDesktop = peer("alice", ClientType.DOT_NET);

		// Without a client type the message reaches both of bob's devices as a BlobByRapidEngine
		// frame whose payload holds the bytes and the tag.
		engine.sendMessage("bob", 50, bytes("m1"), "tag1", false);
		for (Peer device : new Peer[] { bob, bobDesktop }) {
			TaggedBytes got = Peer.untag(device.readBlob(MessageType.BlobByRapidEngine));
			assertEquals("m1", text(got.getMsg()));
			assertEquals("tag1", got.getTag());
		}

		// With echo requested, bob gets BlobByRapidEngineNeedEcho and alice's desktop gets
		// BlobByRapidEngineEchoNotify carrying the tag.
		engine.sendMessage("bob", 51, bytes("m2"), "tag2", 16, true);
		assertEquals("m2", text(Peer.untag(bob.readBlob(MessageType.BlobByRapidEngineNeedEcho)).getMsg()));
		assertEquals("tag2", Peer.untag(aliceDesktop.readBlob(MessageType.BlobByRapidEngineEchoNotify)).getTag());

		// Naming DOT_NET limits delivery to bob's desktop; his ANDROID peer gets nothing within
		// 300 ms.
		engine.sendMessage("bob", ClientType.DOT_NET, 52, bytes("m3"), "tag3");
		assertEquals("m3", text(Peer.untag(bobDesktop.readBlob(MessageType.BlobByRapidEngine)).getMsg()));
		assertNull(bob.poll(MessageType.BlobByRapidEngine.getType(), 300));

		final StringBuilder result = new StringBuilder();
		// The callback gets the success flag and the state passed in, so result is already trues1
		// when sendMessage returns.
		engine.sendMessage("bob", 53, bytes("m4"), "tag4", 1024, (ok, state) -> result.append(ok).append(state), "s1", false);
		assertEquals("trues1", result.toString());
		assertEquals("m4", text(Peer.untag(bob.readBlob(MessageType.BlobByRapidEngine)).getMsg()));

		// A tagged message from bob, sent in 8-byte fragments, reaches messageReceived with
		// sender, client type, type, text and tag.
		bob.sendBlob(MessageType.BlobByRapidEngine, "alice", 54, Peer.tagged("m5", "tag5"), 8);
		app.expect("messageReceived bob ANDROID 54 m5 tag5");
		// A NeedEcho message from alice's own desktop is reported to this engine through
		// echoMessageReceived rather than messageReceived.
		aliceDesktop.sendBlob(MessageType.BlobByRapidEngineNeedEcho, "bob", 55, Peer.tagged("m6", "tag6"), 8);
		app.expect("echoMessageReceived DOT_NET alice 55 m6 tag6");
	}
}
