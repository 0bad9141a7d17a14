/*
 * Writes and reads length-prefixed byte fields in a ByteBuf, either a one-byte length padded to a
 * fixed width or a four-byte int length followed by the data, decoded as UTF-8.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/**
 * 读写消息中的长度前缀字段。
 */
class IoUtils {

	/**
	 * 写入一个字节的长度、数据，再补零到 maxLen 个字节。
	 */
	public static void writeDataWithByteLenFillZeo(ByteBuf buffer, byte[] data, byte maxLen) {
		buffer.writeByte(data.length);
		buffer.writeBytes(data);
		// Padding keeps the field at 1 + maxLen bytes: a 3-byte ID with maxLen 20 takes 1 + 3 + 17
		// = 21 bytes.
		buffer.writeZero(maxLen - data.length);
	}

	/**
	 * 读取 writeDataWithByteLenFillZeo 写入的字段。
	 */
	public static String readStrByteLenFixLen(ByteBuf buffer, byte maxLen) throws IOException {
		int len = buffer.readUnsignedByte();
		byte[] data = new byte[maxLen];
		buffer.readBytes(data);
		// All maxLen bytes are consumed, but only the first len are decoded, which drops the
		// padding.
		return new String(data, 0, len, "utf-8");
	}

	/**
	 * 写入一个int的长度和数据。
	 */
	public static void writeDataWithIntLen(ByteBuf buffer, byte[] data) {
		buffer.writeInt(data.length);
		buffer.writeBytes(data);
	}

	/**
	 * 读取一个int长度的字符串，长度为负时返回null。
	 */
	public static String readStrIntLen(ByteBuf buffer) throws IOException {
		int len = buffer.readInt();
		if (len < 0)
			return null;
		byte[] data = new byte[len];
		buffer.readBytes(data);
		return new String(data, "utf-8");
	}
}
