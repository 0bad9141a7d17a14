/*
 * Tests how MessageBus routes incoming frames, using a bus whose dispatcherMessage records "engine
 * <type>" in seen in place of the engine. frame() builds frames from "_0" to "2#alice" whose
 * header counts the body appended after it. Subscribers registered through registerAction get
 * onAction. sendMessageSync blocks, so each call runs on the single caller thread while the test
 * feeds responses. The bus runs as a daemon thread, so it cannot keep the JVM alive after the
 * tests.
 */
package com.mivetec.esframework.core.Basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** How the bus routes what arrives: notifications to subscribers or the engine, responses to their requests. */
public class MessageBusTest {
	/**
	 * The configuration is a shared singleton; the timeout test changes it and restores 30
	 * afterwards.
	 */
	private final ClientConfig config = ClientConfig.getSingleton();
	private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
	private final ExecutorService caller = Executors.newSingleThreadExecutor();
	private MessageBus bus;

	@Before
	public void startBus() {
		bus = new MessageBus() {
			protected void dispatcherMessage(MessageHeader header, ByteBuf byteBuf) {
				seen.add("engine " + header.getMessageType());
			}

			public void postAction(int action) {
			}
		};
		bus.initialize(config);
		bus.setDaemon(true);
		bus.start();
	}

	@After
	public void stop() {
		caller.shutdownNow();
	}

	/**
	 * The body length is taken from the body's readable bytes before they are appended, so it
	 * always matches.
	 */
	private ByteBuf frame(short type, int id, ByteBuf body) throws Exception {
		MessageHeader header = new MessageHeader(config.getMaxLengthOfUserId());
		header.setUserID("_0");
		header.setDestUserID("2#alice");
		header.setMessageType(type);
		header.setMessageID(id);
		header.setMessageBodyLen(body.readableBytes());
		ByteBuf frame = header.serialize();
		frame.writeBytes(body);
		return frame;
	}

	private BaseOutter subscriber(final String name) {
		return new BaseOutter(null) {
			public void onAction(MessageHeader header, ByteBuf body) {
				// Each subscriber reads the body's first int, so both seeing 42 shows each read
				// started at the body's start.
				seen.add(name + " " + body.readInt());
			}
		};
	}

	/** A notification reaches each subscriber once, each reading the same body; without subscribers, the engine. */
	@Test
	public void notificationsGoToEachSubscriberOrElseToTheEngine() throws Exception {
		BaseOutter first = subscriber("first");
		short friendOnline = MessageType.FRIEND_ONLINE_NOTIFY.getType();
		bus.registerAction(friendOnline, first);
		bus.registerAction(friendOnline, subscriber("second"));
		// first is registered twice, yet the expected list holds it only once.
		bus.registerAction(friendOnline, first);
		bus.receiveMessage(frame(friendOnline, 0, BufferFactory.newBuffer().writeInt(42)));
		bus.receiveMessage(frame(MessageType.ACK_REQ.getType(), 0, BufferFactory.newBuffer().writeInt(0)));
		JobTest.eventually(() -> seen.size() == 3);
		// The subscribers run in registration order, and the ACK frame, which has no subscriber,
		// goes to the engine.
		assertEquals("[first 42, second 42, engine " + MessageType.ACK_REQ.getType() + "]", seen.toString());
	}

	/** A response completes the request with its message ID; others are dropped. */
	@Test
	public void responsesCompleteTheRequestWithTheirMessageId() throws Exception {
		final PendingPacket packet = new PendingPacket(new UserOnlineRequest((byte) 13, 77, "2#alice", "bob"),
				new OnlineStatusMessage());
		Future<IncomingMessage> answer = caller.submit(() -> bus.sendMessageSync(packet));
		// tackPacket must hand back the very packet passed to sendMessageSync on the caller
		// thread.
		assertTrue(bus.tackPacket() == packet);
		short online = MessageType.REQ_OR_RESP_IF_USER_ONLINE.getType();
		// ID 76 matches no pending request and is dropped; ID 77 completes the request with online
		// set to 1.
		bus.receiveMessage(frame(online, 76, BufferFactory.newBuffer().writeInt(1).writeByte(0)));
		bus.receiveMessage(frame(online, 77, BufferFactory.newBuffer().writeInt(1).writeByte(1)));
		assertEquals(1, ((OnlineStatusMessage) answer.get()).getOnline());
		// Responses never reach the engine path, so seen stays empty.
		assertTrue(seen.isEmpty());
	}

	/** A response that cannot be read frees its request, and the caller times out after the configured wait. */
	@Test
	public void anUnreadableResponseLeavesTheCallerToTimeOut() throws Exception {
		final PendingPacket packet = new PendingPacket(new UserOnlineRequest((byte) 13, 78, "2#alice", "bob"),
				new OnlineStatusMessage());
		// A one-second timeout keeps the expected wait between 900 ms and 5 s.
		config.setMessageTimeOut(1);
		try {
			long start = System.currentTimeMillis();
			Future<IncomingMessage> answer = caller.submit(() -> bus.sendMessageSync(packet));
			bus.tackPacket();
			// An empty body cannot be read as an OnlineStatusMessage.
			bus.receiveMessage(frame(MessageType.REQ_OR_RESP_IF_USER_ONLINE.getType(), 78, BufferFactory.newBuffer()));
			// The pending entry for ID 78 is removed even though no answer is delivered.
			JobTest.eventually(() -> !bus.pendingPackets.containsKey(78));
			try {
				answer.get();
				fail("no answer could be read");
			} catch (ExecutionException e) {
				assertTrue(e.getCause() instanceof ResponseTimeoutException);
			}
			long waited = System.currentTimeMillis() - start;
			assertTrue("waited " + waited, waited >= 900 && waited < 5000);
		} finally {
			config.setMessageTimeOut(30);
		}
	}

	/** Blobs from two senders that share a blob ID and arrive interleaved are joined apart. */
	@Test
	public void interleavedBlobsAreJoinedPerSender() throws Exception {
		RapidPassiveEngine engine = new RapidPassiveEngine();
		Recorder app = new Recorder();
		// The engine's customizeHandler is set to the Recorder, so the joined blobs show up as
		// handleInformation events.
		BehindTrialCheck.set(engine, "customizeHandler", app);
		MessageBus engineBus = engine.getMsgBus();
		engineBus.initialize(config);
		engineBus.setDaemon(true);
		engineBus.start();
		// bob and carol both use blob ID 5, and their fragments alternate; index 1 is each blob's
		// last fragment.
		String[][] fragments = { { "bob", "ab", "0" }, { "carol", "xy", "0" }, { "bob", "cd", "1" }, { "carol", "z", "1" } };
		for (String[] f : fragments) {
			BlobFragmentMessage m = new BlobFragmentMessage((byte) 13, 1, f[0], "alice", 9, 5,
					f[1].getBytes(StandardCharsets.UTF_8), Integer.parseInt(f[2]), f[2].equals("1"), "alice");
			engineBus.receiveMessage(m.serialize());
		}
		app.expect("handleInformation bob ANDROID 9 abcd");
		app.expect("handleInformation carol ANDROID 9 xyz");
		// Exactly two joined blobs are delivered, and no third appears within 300 ms.
		assertFalse(app.poll("handleInformation", 300));
	}
}
