package com.mivetec.esframework.core.Basic;

import static org.junit.Assert.assertEquals;

import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Another client in a test: a plain socket that logs on to the stand-in server and speaks through
 * the library's own message classes.
 */
class Peer {
	/**
	 * A parsed header plus its undecoded body; read decodes the body later into a message object
	 * the caller chooses.
	 */
	static class Frame {
		MessageHeader header;
		ByteBuf body;
	}

	final String loginId;
	/**
	 * Taken from the client config so that both the headers built here and the headers parsed here
	 * have the engine's own length.
	 */
	final byte maxLen = ClientConfig.getSingleton().getMaxLengthOfUserId();
	private final Socket socket;
	private final OutputStream out;
	/**
	 * Shared by the reader thread and the test thread; its monitor guards both the list and
	 * closed, and carries the wait and notify calls on arrival and on close.
	 */
	private final List<Frame> frames = new ArrayList<Frame>();
	private boolean closed;

	Peer(int port, String userId, ClientType type) throws Exception {
		loginId = LoginIdUtils.ConstructLoginID(userId, type);
		socket = new Socket("127.0.0.1", port);
		out = socket.getOutputStream();
		Thread reader = new Thread(new Runnable() {
			public void run() {
				read();
			}
		});
		reader.setDaemon(true);
		reader.start();
		LogonRequest logon = new LogonRequest(maxLen, IdGenerator.generateMessageId(), loginId, "FreeUser", "", "pw");
		// The client type goes on the header separately, and the server side records the device
		// under that type.
		logon.getHeader().setClientType(type.getType());
		send(logon);
		// Blocks for up to 20 s; a missing response or a nonzero result makes the constructor
		// throw an AssertionError.
		assertEquals(0, read(MessageType.REQ_OR_RESP_LOGON, new LogonResponseMessage()).getLogonResult());
	}

	private void read() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] head = new byte[new MessageHeader(maxLen).getMessageHeaderLength()];
			while (true) {
				in.readFully(head);
				Frame f = new Frame();
				f.header = new MessageHeader(maxLen);
				// The clone gives each frame its own bytes, so refilling head for the next frame
				// cannot change a buffer that was already handed over.
				f.header.deserialize(BufferFactory.wrappedBuffer(head.clone()));
				// The body length comes from the header; a length of 0 gives an empty array, and
				// readFully then returns at once.
				byte[] body = new byte[f.header.getMessageBodyLen()];
				in.readFully(body);
				f.body = BufferFactory.wrappedBuffer(body);
				synchronized (frames) {
					frames.add(f);
					frames.notifyAll();
				}
			}
		} catch (Exception e) {
			// Any failure ends the loop, including the server closing the socket, because
			// readFully then throws. Waiters are woken, but poll still waits until its own
			// deadline, since it does not check closed.
			synchronized (frames) {
				closed = true;
				frames.notifyAll();
			}
		}
	}

	void send(OutgoingMessage message) throws Exception {
		ByteBuf frame = message.serialize();
		byte[] data = new byte[frame.readableBytes()];
		frame.readBytes(data);
		// Writing under out's lock keeps frames from two sending threads from interleaving.
		synchronized (out) {
			out.write(data);
			out.flush();
		}
	}

	/** The next frame of that type, waiting up to millis; null when none came. */
	Frame poll(short type, long millis) throws InterruptedException {
		// The deadline is fixed once, and each wake-up rescans the list from the start. For
		// example, with queued frames [A, B] and a request for B's type, B is removed and A stays.
		// The left <= 0 check must come before wait, because wait(0) would block with no limit.
		long end = System.currentTimeMillis() + millis;
		synchronized (frames) {
			while (true) {
				for (Iterator<Frame> it = frames.iterator(); it.hasNext();) {
					Frame f = it.next();
					if (f.header.getMessageType() == type) {
						it.remove();
						return f;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return null;
				frames.wait(left);
			}
		}
	}

	Frame next(short type) throws InterruptedException {
		Frame f = poll(type, 20000);
		if (f == null)
			throw new AssertionError(loginId + " got no frame of type " + type);
		return f;
	}

	Frame next(MessageType type) throws InterruptedException {
		return next(type.getType());
	}

	<T extends IncomingMessage> T read(MessageType type, T message) throws Exception {
		// The header is set before deserialize, so the message holds both parts.
		Frame f = next(type);
		message.setHeader(f.header);
		message.deserialize(f.body);
		return message;
	}

	boolean isOpen() {
		synchronized (frames) {
			return !closed;
		}
	}

	/** Reads the fragments of one blob of that type and joins them. */
	byte[] readBlob(MessageType type) throws Exception {
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		BlobFragmentMessage fragment;
		do {
			// Fragments are joined in the order they are taken from the list, with no check of
			// index or blob ID.
			fragment = read(type, new BlobFragmentMessage());
			whole.write(fragment.getFragment());
		} while (fragment.getIsLast() != 1);
		return whole.toByteArray();
	}

	/** Sends data in fragments of the given size as frames of that type. */
	void sendBlob(MessageType type, String to, int informationType, byte[] data, int size) throws Exception {
		int blobId = IdGenerator.generateBlobId();
		// With 10 bytes and a size of 4, the fragments are [0,4), [4,8) and [8,10); only the third
		// is last, because 12 >= 10. Empty data sends no frame at all.
		for (int i = 0; i * size < data.length; i++) {
			byte[] fragment = Arrays.copyOfRange(data, i * size, Math.min(data.length, (i + 1) * size));
			BlobFragmentMessage m = new BlobFragmentMessage(maxLen, IdGenerator.generateMessageId(), loginId, to,
					informationType, blobId, fragment, i, (i + 1) * size >= data.length, to);
			m.getHeader().setMessageType(type.getType());
			send(m);
		}
	}

	/** A message with its tag, laid out as the engine sends and reads it. */
	static byte[] tagged(String message, String tag) {
		ByteBuf b = new TaggedBytes(message.getBytes(StandardCharsets.UTF_8), tag).serialize();
		byte[] data = new byte[b.readableBytes()];
		b.readBytes(data);
		return data;
	}

	static TaggedBytes untag(byte[] data) throws Exception {
		TaggedBytes t = new TaggedBytes();
		t.deserialize(BufferFactory.wrappedBuffer(data));
		return t;
	}

	/** Waits until the server closed this connection. */
	boolean awaitClosed() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		synchronized (frames) {
			// Waits in steps of up to 1 s for 20 s in all; gives false if the connection is still
			// open then.
			while (!closed && System.currentTimeMillis() < end)
				frames.wait(1000);
			return closed;
		}
	}

	void close() throws Exception {
		synchronized (frames) {
			// closed is set before the socket closes, so isOpen turns false at once; the reader's
			// failing read sets it again.
			closed = true;
		}
		socket.close();
	}
}
