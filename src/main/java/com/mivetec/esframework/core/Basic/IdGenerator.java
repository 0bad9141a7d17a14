/*
 * Hands out message and blob IDs from two independent static counters that increment atomically;
 * each sequence starts at 1 and wraps past Integer.MAX_VALUE.
 */
package com.mivetec.esframework.core.Basic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 生成消息ID和BLOB ID，可在多个线程中使用。
 */
class IdGenerator {
	private static AtomicInteger messageId = new AtomicInteger();
	private static AtomicInteger blobId = new AtomicInteger();

	public static int generateMessageId() {
		return messageId.incrementAndGet();
	}

	public static int generateBlobId() {
		return blobId.incrementAndGet();
	}
}
