/*
 * Builds Netty heap buffers that read and write multi-byte values such as readInt and writeInt
 * little-endian, so both sides of this package's messages agree on byte order.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteOrder;

/**
 * 创建小端字节序的堆缓冲区。
 */
class BufferFactory {

	public static ByteBuf newBuffer() {
		return Unpooled.buffer().order(ByteOrder.LITTLE_ENDIAN);
	}

	public static ByteBuf newBuffer(int initialCapacity) {
		return Unpooled.buffer(initialCapacity).order(ByteOrder.LITTLE_ENDIAN);
	}

	public static ByteBuf wrappedBuffer(byte[] data) {
		return Unpooled.wrappedBuffer(data).order(ByteOrder.LITTLE_ENDIAN);
	}
}
