/*
 * Checks that a sending TransferingProject hands out its 5000-byte file in packages and counts
 * them, and that a receiving one takes its file name from a backslash path and reports the other
 * user as destination.
 */
package com.mivetec.esframework.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TransferingProjectTest {

	/** Packages cover the file once, cut at the package size; then the project is finished. */
	@Test
	public void packagesCoverTheFileOnce() throws Exception {
		File file = File.createTempFile("project", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), new byte[5000]);
		TransferingProject sending = new TransferingProject("p1", file.getPath(), "alice", "bob", 5000, "", true);
		assertEquals(2048, sending.getNextData().length);
		assertEquals(2048, sending.getNextData().length);
		// After two 2048-byte packages, 5000 - 4096 = 904 bytes remain; only the following empty
		// read marks the project finished.
		assertEquals(904, sending.getNextData().length);
		assertFalse(sending.isFinish());
		assertEquals(0, sending.getNextData().length);
		assertTrue(sending.isFinish());
		assertEquals(5000, sending.getTransferSize());
		assertEquals(3, sending.getIndex());
		assertEquals("bob", sending.getDestUserID());

		// With the last argument false the destination reported is alice, not bob, and the name is
		// cut after the last backslash.
		TransferingProject receiving = new TransferingProject("p2", "C:\\d\\a.txt", "alice", "bob", 1, "", false);
		assertEquals("a.txt", receiving.getFileName());
		assertEquals("alice", receiving.getDestUserID());
	}
}
