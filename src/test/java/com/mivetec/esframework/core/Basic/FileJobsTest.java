/*
 * Exercises alice's file transfers through the engine's file outputter against peers logged on to
 * the StandIn server. Each peer sends raw file protocol messages and reads the frames alice's
 * engine produces. Alice's file events go to the Recorder, and each test checks them with
 * app.expect. JUnit runs JobTest's logOn before setUp, so the engine is already logged on when the
 * outputter is fetched. Each test gets a fresh temporary directory holding source, a file of 1000
 * numbered lines.
 */
package com.mivetec.esframework.core.Basic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivetec.esframework.common.SendingFileParas;
import com.mivetec.esframework.common.TransferingProject;
import com.mivetec.esframework.core.ClientType;
import com.mivetec.esframework.core.IFileOutter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

public class FileJobsTest extends JobTest {
	private IFileOutter files;
	private File dir;
	private File source;
	private byte[] content;

	@Before
	public void setUp() throws Exception {
		files = engine.getFileOutter();
		// Without this listener, none of the file events the tests expect (request, response,
		// progress, completion, disruption) would reach the Recorder.
		files.setFileEventListener(app);
		dir = Files.createTempDirectory("files").toFile();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 1000; i++)
			text.append("line ").append(i).append('\n');
		content = text.toString().getBytes(StandardCharsets.UTF_8);
		source = new File(dir, "source.txt");
		Files.write(source.toPath(), content);
	}

	/** bob asks to send alice a file of that size. */
	private void offer(Peer from, String projectId, int size) throws Exception {
		// The path is "/sent/by/<projectId>.txt", and the event alice's side raises names only the
		// file name "<projectId>.txt", together with the size and the comment "from <loginId>".
		from.send(new FileBeginSendMessage(from.maxLen, IdGenerator.generateMessageId(), from.loginId, "alice",
				"/sent/by/" + projectId + ".txt", projectId, size, "from " + from.loginId));
		app.expect("fileRequestReceived " + projectId + ".txt " + size + " from " + from.loginId);
	}

	/**
	 * An agree of 1 accepts the project and 0 refuses it, and the cause travels with the answer.
	 */
	private void answer(Peer peer, String to, String projectId, int agree, String cause) throws Exception {
		peer.send(new FileRejectOrAcceptMessage(peer.maxLen, IdGenerator.generateMessageId(), peer.loginId, to,
				(byte) agree, projectId, 0, cause));
	}

	/**
	 * Reads the next frame of the given type as an ErrorMessage, which is how the cancel frames in
	 * cancelTransfers are read.
	 */
	private String projectOf(Peer peer, MessageType type) throws Exception {
		return peer.read(type, new ErrorMessage()).getProjectID();
	}

	/**
	 * J16: alice sends a file to bob, with and without sending parameters, and receives files from
	 * him (an empty one too), overwriting or not, with events on her side.
	 */
	@Test
	public void sendAndReceiveAFile() throws Exception {
		Peer bob = peer("bob");
		// The returned project ID is the key that bob's begin-send frame, the answer and every
		// later event and package carry.
		String id = files.beginSendFile("bob", source.getPath(), "a comment");
		FileBeginSendMessage begin = bob.read(MessageType.FILE_BeginSendFile, new FileBeginSendMessage());
		assertEquals(id, begin.getProjectID());
		assertEquals(content.length, begin.getTotalSize());
		assertEquals("a comment", begin.getComment());
		// No package is sent before this acceptance; the expected events then follow in the order
		// response, then start.
		answer(bob, "alice", id, 1, "");
		app.expect("fileResponseReceived " + id + " true");
		app.expect("fileTransStarted " + id);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// The loop gathers packages until all 8890 bytes are in, so the test does not depend on
		// how many packages the default sending produces.
		while (got.size() < content.length) {
			FilePackage p = bob.read(MessageType.FILE_PACKAGE, new FilePackage());
			assertEquals(id, p.getProjectID());
			got.write(p.getData());
		}
		assertArrayEquals(content, got.toByteArray());
		// The test expects a progress event at 2048 of the 8890 bytes.
		app.expect("fileSendedProgress " + id + " 2048 " + content.length);
		app.expect("fileTransCompleted " + id);
		// Removal of the project may come after the completion event, so it is polled rather than
		// asserted at once.
		eventually(() -> files.getTransferingProject(id) == null);

		// With these parameters the packages are 4096 bytes and 300 ms apart, so 8890 bytes go as
		// 4096, 4096 and 698.
		String paced = files.beginSendFile("bob", source.getPath(), new SendingFileParas(4096, 300), "");
		bob.next(MessageType.FILE_BeginSendFile);
		// The clock starts before the acceptance so that the measured time spans every package
		// that follows it.
		long start = System.currentTimeMillis();
		answer(bob, "alice", paced, 1, "");
		got.reset();
		while (got.size() < content.length) {
			byte[] data = bob.read(MessageType.FILE_PACKAGE, new FilePackage()).getData();
			// The last package is 8890 - 8192 = 698 bytes, which the Math.min term yields.
			assertEquals(Math.min(4096, content.length - got.size()), data.length);
			got.write(data);
		}
		// Three packages have two gaps between them, so at least 2 × 300 = 600 ms must pass.
		assertTrue("three packages 300 ms apart", System.currentTimeMillis() - start >= 600);
		app.expect("fileTransCompleted " + paced);

		offer(bob, "incoming", content.length);
		File target = new File(dir, "received/incoming.txt");
		target.getParentFile().mkdirs();
		// The target is pre-filled so that the check after the transfer shows the two-argument
		// beginReceiveFile overwrote it.
		Files.write(target.toPath(), "old content".getBytes(StandardCharsets.UTF_8));
		// Accepting starts the transfer on alice's side and sends bob a FILE_REJECT_OR_ACCEPT_REQ
		// with agree 1.
		files.beginReceiveFile("incoming", target.getPath());
		app.expect("fileTransStarted incoming");
		FileRejectOrAcceptMessage accepted = bob.read(MessageType.FILE_REJECT_OR_ACCEPT_REQ, new FileRejectOrAcceptMessage());
		assertEquals(1, accepted.getAgree());
		assertEquals("incoming", accepted.getProjectID());
		// The parts start at offsets 0, 3000 and 6000, giving sizes 3000, 3000 and 2890.
		for (int i = 0; i * 3000 < content.length; i++) {
			// Sleeping before part 1 makes more than a second pass before 6000 bytes are in, so
			// the expected progress event reports 6000.
			if (i == 1)
				Thread.sleep(1100); // progress is reported at most once a second
			byte[] part = Arrays.copyOfRange(content, i * 3000, Math.min(content.length, (i + 1) * 3000));
			// The package is addressed to alice's login ID, and the loop index serves as the
			// package's byte index.
			bob.send(new FilePackage(bob.maxLen, IdGenerator.generateMessageId(), bob.loginId, "2#alice", part,
					(byte) i, "incoming"));
		}
		app.expect("fileSendedProgress incoming 6000 " + content.length);
		app.expect("fileTransCompleted incoming");
		assertArrayEquals(content, Files.readAllBytes(target.toPath()));

		// A zero-size project completes as soon as it is accepted, with no package sent, and it
		// leaves an empty file behind.
		offer(bob, "empty", 0);
		File empty = new File(dir, "received/empty.txt");
		files.beginReceiveFile("empty", empty.getPath(), true);
		app.expect("fileTransCompleted empty");
		assertEquals(0, Files.readAllBytes(empty.toPath()).length);
		assertNull(files.getTransferingProject("empty"));
		offer(bob, "kept", 0);
		// With overwrite false and an existing target, the completion event still fires while the
		// earlier content stays.
		files.beginReceiveFile("kept", target.getPath(), false);
		app.expect("fileTransCompleted kept");
		assertArrayEquals(content, Files.readAllBytes(target.toPath()));
	}

	/** J17: bob refuses alice's file; alice refuses bob's, with and without a cause. */
	@Test
	public void refuseAFile() throws Exception {
		Peer bob = peer("bob");
		String id = files.beginSendFile("bob", source.getPath(), "");
		bob.next(MessageType.FILE_BeginSendFile);
		answer(bob, "alice", id, 0, "no thanks");
		app.expect("fileResponseReceived " + id + " false");
		// After a refusal no package may arrive, and 300 ms is the window allowed for one to show
		// up.
		assertNull(bob.poll(MessageType.FILE_PACKAGE.getType(), 300));

		offer(bob, "refused", 10);
		// rejectFile without a cause still sends bob a refusal carrying agree 0.
		files.rejectFile("refused");
		FileRejectOrAcceptMessage refusal = bob.read(MessageType.FILE_REJECT_OR_ACCEPT_REQ, new FileRejectOrAcceptMessage());
		assertEquals(0, refusal.getAgree());
		assertEquals("refused", refusal.getProjectID());
		offer(bob, "refused-with-cause", 10);
		files.rejectFile("refused-with-cause", "too big");
		refusal = bob.read(MessageType.FILE_REJECT_OR_ACCEPT_REQ, new FileRejectOrAcceptMessage());
		assertEquals("refused-with-cause", refusal.getProjectID());
		assertEquals("too big", refusal.getRejectCause());
		// Refused offers do not stay among the live projects with bob.
		assertEquals(Collections.emptyList(), files.getTransferingAbout("bob"));
	}

	/** J18: transfers cancelled one by one, by user and all at once; both sides see it. */
	@Test
	public void cancelTransfers() throws Exception {
		Peer bob = peer("bob");
		offer(bob, "cancelled-here", 100000);
		files.beginReceiveFile("cancelled-here", new File(dir, "c.txt").getPath());
		// A local cancel raises ActiveCancel here and sends bob FILE_CANCEL_RECEIVE, since alice
		// was the receiver, carrying the cause.
		files.cancelTransfering("cancelled-here", "changed my mind");
		app.expect("fileTransDisruptted cancelled-here ActiveCancel");
		ErrorMessage cancel = bob.read(MessageType.FILE_CANCEL_RECEIVE, new ErrorMessage());
		assertEquals("cancelled-here", cancel.getProjectID());
		assertEquals("changed my mind", cancel.getCause());

		offer(bob, "cancelled-by-bob", 100000);
		// The byte after the cause picks the reason: 0 is reported as DestCancel and 1 (below) as
		// DestInnerError, each with the cause text.
		bob.send(new ErrorMessage(bob.maxLen, IdGenerator.generateMessageId(), bob.loginId, "alice",
				MessageType.FILE_CANCEL_SEND, "stopped", (byte) 0, "cancelled-by-bob"));
		app.expect("fileTransDisruptted cancelled-by-bob DestCancel stopped");
		eventually(() -> files.getTransferingProject("cancelled-by-bob") == null);
		offer(bob, "failed-at-bob", 100000);
		bob.send(new ErrorMessage(bob.maxLen, IdGenerator.generateMessageId(), bob.loginId, "alice",
				MessageType.FILE_CANCEL_SEND, "disk full", (byte) 1, "failed-at-bob"));
		app.expect("fileTransDisruptted failed-at-bob DestInnerError disk full");
		eventually(() -> files.getTransferingProject("failed-at-bob") == null);

		String sending = files.beginSendFile("bob", source.getPath(), "");
		// cancelTransferingAbout cancels every project with bob; for alice's send, bob gets
		// FILE_CANCEL_SEND.
		files.cancelTransferingAbout("bob");
		assertEquals(sending, projectOf(bob, MessageType.FILE_CANCEL_SEND));
		app.expect("fileTransDisruptted " + sending + " ActiveCancel");

		sending = files.beginSendFile("bob", source.getPath(), "");
		offer(bob, "receiving", 100000);
		// One project in each direction is open, so the cancel frame's type follows the direction:
		// FILE_CANCEL_SEND for alice's send and FILE_CANCEL_RECEIVE for bob's offer.
		files.cancelAllTransfering();
		assertEquals(sending, projectOf(bob, MessageType.FILE_CANCEL_SEND));
		assertEquals("receiving", projectOf(bob, MessageType.FILE_CANCEL_RECEIVE));
		app.expect("fileTransDisruptted " + sending + " ActiveCancel");
		app.expect("fileTransDisruptted receiving ActiveCancel");
		assertTrue(files.getTransferingAbout("bob").isEmpty());
	}

	/** J19: the live projects, looked up by peer and by ID. */
	@Test
	public void lookTransfersUp() throws Exception {
		Peer bob = peer("bob");
		String sending = files.beginSendFile("bob", source.getPath(), "");
		offer(bob, "offered", 10);
		// The lists are compared as sets, since the test does not rely on the order of
		// getTransferingAbout.
		assertEquals(new HashSet<String>(Arrays.asList(sending, "offered")), new HashSet<String>(files.getTransferingAbout("bob")));
		assertEquals(Collections.emptyList(), files.getTransferingAbout("carol"));
		TransferingProject project = files.getTransferingProject(sending);
		assertTrue(project.isSend());
		assertEquals(source.getPath(), project.getFilePath());
		assertEquals(content.length, project.getFileSize());
		// A received offer is not a send, and its destination is bob's user ID, not his login ID.
		assertFalse(files.getTransferingProject("offered").isSend());
		assertEquals("bob", files.getTransferingProject("offered").getDestUserID());
	}

	/** J20: transfers end when bob goes offline, and when alice answers on her other device. */
	@Test
	public void transfersEndWhenThePeerLeavesOrAnswersElsewhere() throws Exception {
		Peer bob = peer("bob");
		String id = files.beginSendFile("bob", source.getPath(), "");
		bob.next(MessageType.FILE_BeginSendFile);
		// Closing bob's connection ends alice's send with DestOffline, and the project is removed.
		bob.close();
		app.expect("fileTransDisruptted " + id + " DestOffline");
		assertNull(files.getTransferingProject(id));

		// A second device logged on as alice, of type DOT_NET, receives carol's offer too.
		Peer desktop = peer("alice", ClientType.DOT_NET);
		Peer carol = peer("carol");
		offer(carol, "answered-elsewhere", 10);
		desktop.next(MessageType.FILE_BeginSendFile);
		// The desktop's answer ends the project on the Android engine with
		// AnswerFileRequestOnOtherDevice, while carol still receives that answer.
		answer(desktop, "carol", "answered-elsewhere", 1, "");
		app.expect("fileTransDisruptted answered-elsewhere AnswerFileRequestOnOtherDevice");
		assertNull(files.getTransferingProject("answered-elsewhere"));
		assertEquals("answered-elsewhere", carol.read(MessageType.FILE_REJECT_OR_ACCEPT_REQ, new FileRejectOrAcceptMessage()).getProjectID());
	}
}
