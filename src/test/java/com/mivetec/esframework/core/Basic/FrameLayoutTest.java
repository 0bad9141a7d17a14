/*
 * Checks the byte layout that messages rest on: header size against the user-ID field length, body
 * lengths that match the bytes written, bodies read from pooled buffers, encodings of null values,
 * refusal of malformed bodies, login-ID helpers, and the connection decoder cutting a chunked
 * stream into frames. The helper body() reads the header off a frame and hands back the same
 * buffer positioned at the body. Each message's deserialize therefore reads only its body. L is
 * the ID-field length used throughout, except where a test sets another.
 */
package com.mivetec.esframework.core.Basic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.mivetec.esframework.common.ActionTypeOnChannelIsBusy;
import com.mivetec.esframework.core.ClientType;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.EventLoopGroup;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The frame and body layouts the jobs rest on. */
public class FrameLayoutTest {
	/**
	 * With L = 13 a header is 14 + 26 = 40 bytes, which is already a whole multiple of 4.
	 */
	private static final byte L = 13;
	/**
	 * A login ID is the client type's number and the user ID, and 2 is Android's number, as
	 * loginIdsAndServerTokens shows.
	 */
	private static final String ME = "2#alice";

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The buffer is the frame itself, and reading the header moves its reader index to the first
	 * byte of the body.
	 */
	private static ByteBuf body(ByteBuf frame, byte maxLen) throws IOException {
		new MessageHeader(maxLen).deserialize(frame);
		return frame;
	}

	/** A header is 14 + 2 * maxLen bytes rounded up to whole 4 bytes; the ID fields widen to fill it. */
	@Test
	public void headerLengthFollowsTheUserIdLength() throws Exception {
		// 14 + 2 × 11 = 36 is a multiple of 4, so nothing is added.
		assertEquals(36, new MessageHeader((byte) 11).getMessageHeaderLength());
		MessageHeader header = new MessageHeader((byte) 12);
		// 14 + 2 × 12 = 38 rounds up to 40, and the two spare bytes widen each ID field to 13.
		assertEquals(40, header.getMessageHeaderLength());
		assertEquals(13, header.getMaxLengthOfUserID());
		header.setUserID("1234567890123");
		header.setDestUserID("_0");
		header.setMessageType(MessageType.REQ_OR_RESP_LOGON.getType());
		header.setMessageID(258);
		header.setMessageBodyLen(4);
		ByteBuf frame = header.serialize();
		assertEquals(40, frame.readableBytes());
		// Byte 2 is the low byte of the message type, and the logon type shows up as 0x70.
		assertEquals(0x70, frame.getByte(2));
		// The message ID 258 is 0x0102, written low byte first, so byte 4 is 2 and byte 5 is 1.
		assertEquals(2, frame.getByte(4));
		assertEquals(1, frame.getByte(5));
		MessageHeader read = new MessageHeader((byte) 12);
		read.deserialize(frame);
		assertEquals(header, read);
		// Fourteen characters exceed the 13-byte field, so serializing must throw.
		header.setUserID("12345678901234");
		try {
			header.serialize();
			fail("a user ID longer than the field is refused");
		} catch (Exception expected) {
		}
	}

	/** Every outgoing frame's header counts exactly the body that follows it. */
	@Test
	public void everyFrameCountsTheBodyThatFollows() throws Exception {
		MessageHeader request = new MessageHeader(L);
		request.setUserID("bob");
		request.setDestUserID("alice");
		// GroupMessage takes a four-argument setHeader, while the others in withHeader also take a
		// room message type.
		GroupMessage groupMessage = new GroupMessage("d1", 3, null, "t");
		groupMessage.setHeader(L, 1, ME, "_d1");
		HeaderMessage[] withHeader = { new GroupIdMessage("d1"), new GroupTagMessage("d1", "tag"),
				new GroupMembersContract("d1", Arrays.asList("bob", "carol"), "alice"), new HeaderMessage() };
		for (HeaderMessage m : withHeader)
			m.setHeader(L, 1, ME, "_d1", DynamicGroupMessageTypeRoom.JoinGroup);
		List<OutgoingMessage> messages = new ArrayList<OutgoingMessage>(Arrays.asList(withHeader));
		messages.addAll(Arrays.asList(groupMessage, new LogonRequest(L, 1, ME, "FreeUser", null, "pw"),
				new InfoMessage(L, 1, ME, "bob", 7, bytes("hello")),
				new InfoMessage(L, 1, ME, "bob", 7, null, MessageType.QUERY_SYNC),
				new BlobFragmentMessage(L, 1, ME, "bob", 7, 1, bytes("fragment"), 0, true, "bob"),
				new FilePackage(L, 1, ME, "2#bob", bytes("data"), (byte) 1, "p1"),
				new FileBeginSendMessage(L, 1, ME, "bob", "/x/y.txt", "p1", 10, "comment"),
				new FileRejectOrAcceptMessage(L, 1, ME, "bob", (byte) 1, "p1", 0, "cause"),
				new ErrorMessage(L, 1, ME, "bob", MessageType.FILE_CANCEL_SEND, "why", (byte) 0, "p1"),
				new BroadcastMessage(L, 1, ME, ActionTypeOnChannelIsBusy.CONTINUE, bytes("b"), "g1", 3),
				new GroupActionMessage(L, 1, MessageType.CONTACT_BroadcastByServer.getType(), ME,
						ActionTypeOnChannelIsBusy.DISCARD, null, "g1", 3, "t", "_g1"),
				new KickOutRequest(L, 1, ME, "bob"), new UserOnlineRequest(L, 1, ME, "bob"),
				new FriendsRequestMessage(L, 1, ME, "carol"), new ContactReqRespMessage(L, 1, ME, true),
				new GroupMembersRequestMessage(L, 1, ME, "g1"), new ContactMateRequest(L, 1, ME, "g1", "_g1"),
				new PingMessage(L, 1, ME), new AckResponseMessage(request)));
		for (OutgoingMessage m : messages) {
			ByteBuf frame = m.serialize();
			// The bytes after the header must equal the header's body length; the class name in
			// the message points to a failing message.
			assertEquals(m.getClass().getSimpleName(), frame.readableBytes() - m.getHeader().getMessageHeaderLength(),
					m.getHeader().getMessageBodyLen());
		}
		// The length is read from the serialized BinaryInfo: 3 data bytes give a body length of
		// 11.
		assertEquals(11, new BinaryInfo(new BinaryInfo(bytes("abc"), 7).serialize()).getBodyLen());
	}

	/** Bodies read from a pooled buffer, as a channel may hand them, keep exactly their bytes. */
	@Test
	public void bodiesReadFromPooledBuffersKeepTheirBytes() throws Exception {
		OutgoingMessage[] sent = { new FilePackage(L, 1, ME, "2#bob", bytes("data"), (byte) 1, "p1"),
				new BlobFragmentMessage(L, 1, ME, "bob", 7, 1, bytes("data"), 0, true, "bob"),
				new BroadcastMessage(L, 1, ME, ActionTypeOnChannelIsBusy.CONTINUE, bytes("data"), "g1", 3) };
		FilePackage file = new FilePackage();
		BlobFragmentMessage blob = new BlobFragmentMessage();
		BroadcastMessage broadcast = new BroadcastMessage();
		IncomingMessage[] read = { file, blob, broadcast };
		for (int i = 0; i < sent.length; i++) {
			// A pooled buffer's backing array is larger than its content and may start at an
			// offset. A reader that copied the raw array instead of the readable bytes would get
			// extra bytes. The buffer is little-endian to match the frames.
			ByteBuf pooled = PooledByteBufAllocator.DEFAULT.heapBuffer().order(ByteOrder.LITTLE_ENDIAN);
			read[i].deserialize(body(pooled.writeBytes(sent[i].serialize()), L));
		}
		assertArrayEquals(bytes("data"), file.getData());
		assertArrayEquals(bytes("data"), blob.getFragment());
		assertArrayEquals(bytes("data"), broadcast.getContent());
	}

	/** Null and empty values take their own encodings and read back as null. */
	@Test
	public void missingValuesReadBackAsNull() throws Exception {
		InfoMessage info = new InfoMessage();
		// The null content comes back as null, and the information type 7 after it is still read
		// correctly.
		info.deserialize(body(new InfoMessage(L, 1, ME, "bob", 7, null).serialize(), L));
		assertNull(info.getContent());
		assertEquals(7, info.getInformationType());
		TaggedBytes tagged = new TaggedBytes();
		tagged.deserialize(new TaggedBytes(null, null).serialize());
		assertNull(tagged.getMsg());
		assertNull(tagged.getTag());
		GroupActionMessage action = new GroupActionMessage();
		action.deserialize(body(new GroupActionMessage(L, 1, (short) 704, ME, ActionTypeOnChannelIsBusy.DISCARD, null,
				"g1", 3, null, "_g1").serialize(), L));
		assertNull(action.getContent());
		assertEquals(ActionTypeOnChannelIsBusy.DISCARD, action.getAction());
		// A null tag on GroupActionMessage reads back as an empty string, while GroupMessage's
		// null tag reads back as null.
		assertEquals("", action.getTag());
		GroupMessage group = new GroupMessage("d1", 3, bytes("x"), null);
		group.setHeader(L, 1, ME, "_d1");
		GroupMessage read = new GroupMessage();
		read.deserialize(body(group.serialize(), L));
		assertArrayEquals(bytes("x"), read.info);
		assertNull(read.tag);
	}

	/** Bodies with lengths or client types that cannot be right are refused, not misread. */
	@Test
	public void malformedBodiesAreRefused() throws Exception {
		ByteBuf[] bodies = new ByteBuf[5];
		for (int i = 0; i < bodies.length; i++)
			bodies[i] = BufferFactory.newBuffer();
		bodies[0].writeInt(0).writeInt(1).writeInt(42); // ClientTypesMessage: one client type, out of range
		bodies[1].writeInt(0).writeInt(100).writeInt(1); // ContactListMessage: 100 entries in 4 bytes
		bodies[2].writeInt(0).writeInt(0).writeInt(-5); // BroadcastMessage: negative content length
		bodies[3].writeInt(0).writeInt(50).writeInt(1); // InfoMessage: content beyond the body
		bodies[4].writeInt(0).writeByte(1).writeInt(99); // FileRejectOrAcceptMessage: client type 99
		IncomingMessage[] readers = { new ClientTypesMessage(), new ContactListMessage(), new BroadcastMessage(),
				new InfoMessage(), new FileRejectOrAcceptMessage() };
		// Either exception counts as a refusal, and fail is reached only if deserialize returns
		// normally.
		for (int i = 0; i < readers.length; i++) {
			try {
				readers[i].deserialize(bodies[i]);
				fail(readers[i].getClass().getSimpleName() + " read a malformed body");
			} catch (IOException | IndexOutOfBoundsException expected) {
			}
		}
	}

	/** A login ID is the client type's number and the user ID; the server is "_0" either way. */
	@Test
	public void loginIdsAndServerTokens() {
		assertEquals("2#alice", LoginIdUtils.ConstructLoginID("alice", ClientType.ANDROID));
		assertEquals("alice", LoginIdUtils.GetUserID("2#alice"));
		assertEquals("_0", LoginIdUtils.ConstructLoginID("_0", ClientType.IOS));
		// A null login ID yields the server's "_0".
		assertEquals("_0", LoginIdUtils.GetUserID(null));
		assertEquals("_g1", ServerTokens.GetServerTokenFromGroupID("g1"));
	}

	/** The connection's decoder cuts frames at the configured user-ID length, whatever the chunks. */
	@Test
	public void theDecoderCutsFramesForTheConfiguredUserIdLength() throws Exception {
		// The configuration is a shared singleton, so its user-ID length is saved here and put
		// back in finally.
		ClientConfig config = ClientConfig.getSingleton();
		byte configured = config.getMaxLengthOfUserId();
		for (byte maxLen : new byte[] { 13, 22 }) {
			config.setMaxLengthOfUserId(maxLen);
			final List<ByteBuf> received = Collections.synchronizedList(new ArrayList<ByteBuf>());
			// This bus only collects the frames the connection hands to receiveMessage, so the
			// decoder's cuts can be checked unchanged.
			MessageBus bus = new MessageBus() {
				protected void dispatcherMessage(MessageHeader header, ByteBuf byteBuf) {
				}

				public void postAction(int action) {
				}

				public void receiveMessage(ByteBuf frame) {
					received.add(frame);
				}
			};
			ClientConnection connection = new ClientConnection(config, bus);
			// Port 0 takes a free port, and the backlog of 1 suffices for the single connection.
			ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			try {
				// The status is set directly, so no logon exchange takes place on this socket.
				connection.setConnectionStatus(ClientConnection.STATUS_LOGGED_IN);
				((Bootstrap) BehindTrialCheck.get(connection, "bootstrap")).connect("127.0.0.1", server.getLocalPort()).sync();
				OutputStream out = server.accept().getOutputStream();
				ByteBuf stream = new InfoMessage(maxLen, 1, ME, "bob", 7, bytes("first")).serialize();
				// Two frames are joined into one stream, so the decoder must find where the first
				// ends.
				stream.writeBytes(new InfoMessage(maxLen, 2, ME, "bob", 8, bytes("second frame")).serialize());
				while (stream.isReadable()) {
					// Chunks of 7 bytes with 5 ms pauses split headers and bodies across reads; a
					// 40-byte header (maxLen 13) never ends on a chunk boundary.
					byte[] chunk = new byte[Math.min(7, stream.readableBytes())];
					stream.readBytes(chunk);
					out.write(chunk);
					out.flush();
					Thread.sleep(5);
				}
				JobTest.eventually(() -> received.size() == 2);
				for (int i = 0; i < 2; i++) {
					InfoMessage info = new InfoMessage();
					// Each received buffer must be a whole frame, with its header first, for the
					// body to parse.
					info.deserialize(body(received.get(i), maxLen));
					assertEquals(7 + i, info.getInformationType());
					assertEquals(i == 0 ? "first" : "second frame", new String(info.getContent(), StandardCharsets.UTF_8));
				}
			} finally {
				server.close();
				config.setMaxLengthOfUserId(configured);
				((EventLoopGroup) BehindTrialCheck.get(connection, "eventLoopGroup")).shutdownGracefully();
			}
		}
	}
}
