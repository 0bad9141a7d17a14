/*
 * Encodes and decodes a byte payload and a string tag as two length-prefixed blocks after a body
 * length.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/**
 * <pre>
 * bodyLen 4 byte
 * Msg
 * 	Msg.Len 4 byte
 * 	Content
 * Tag
 * 	Tag.Length 4 byte
 * 	Tag.Data
 * 总共: 12+M+L
 * </pre>
 * 
 */
class TaggedBytes {
	private byte[] msg;

	public byte[] getMsg() {
		return msg;
	}

	public void setMsg(byte[] msg) {
		this.msg = msg;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * 唯一的标识。
	 */
	private String tag;

	/**
	 * 实例化一个TaggedBytes，目前未对传入数据做任何验证。
	 *
	 * @param info 消息
	 * @param tag 唯一标记
	 */
	public TaggedBytes(byte[] info, String tag) {
		this.msg = info;
		this.tag = tag;
	}

	public TaggedBytes() {
	}

	public ByteBuf serialize() {
		ByteBuf body = BufferFactory.newBuffer();
		// Here bodyLen counts all three 4-byte words, its own included. A 3-byte msg with tag "ab"
		// gives 12 + 2 + 3 = 17, the full size written.
		int bodyLen = 12;
		byte[] bTag = null;
		if (tag != null) {
			try {
				bTag = tag.getBytes("UTF8");
			} catch (Exception excp) {
			}
			bodyLen += bTag.length;
		}
		if (msg != null) {
			bodyLen += msg.length;
		}
		body.writeInt(bodyLen);

		if (msg == null) {
			// A null payload or tag is written as length -1 with no bytes after it.
			body.writeInt(-1);
		} else {
			body.writeInt(msg.length);
			body.writeBytes(msg);
		}

		if (tag == null) {
			body.writeInt(-1);
		} else {
			body.writeInt(bTag.length);
			body.writeBytes(bTag);
		}
		return body;
	}

	public void deserialize(ByteBuf buffer) throws IOException {
		buffer.readInt(); // bodyLen
		int msgLen = buffer.readInt();
		// A zero or negative length reads no bytes and keeps the current msg, which is null on a
		// fresh instance.
		if (msgLen > 0) {
			if (msgLen > buffer.readableBytes()) {
				throw new IOException("message length " + msgLen + " exceeds readable bytes " + buffer.readableBytes());
			}
			msg = new byte[msgLen];
			buffer.readBytes(msg);
		}
		tag = IoUtils.readStrIntLen(buffer);
	}
}
