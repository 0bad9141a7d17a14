/*
 * Converts between an encoded byte array and a content block with an integer type code. One
 * constructor parses the layout above, the other builds from raw content, and serialize writes the
 * same layout back.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

/**
 * 用来存储二进制信息。
 *
 * <pre>
 * binarInfoLen 			4 byte
 * 	binaryInfo.length	4 byte
 * 	binaryInfo.data
 *
 * informationType          4 byte
 * 总共: 12+M
 * </pre>
 *
 */
class BinaryInfo {

	/**
	 * Counts the bytes after this field: 4 for the content length, the content itself, and 4 for
	 * the type. It excludes its own 4 bytes.
	 */
	private int bodyLen;
	private int contentLength;
	private byte[] content;
	private int informationType;

	public BinaryInfo(byte[] binInfo) {
		ByteBuf buf = BufferFactory.wrappedBuffer(binInfo);
		bodyLen = buf.readInt();
		contentLength = buf.readInt();
		// A zero or negative length leaves content null, and the type is read straight after the
		// prefix.
		if (contentLength > 0) {
			if (contentLength > buf.readableBytes()) {
				throw new IndexOutOfBoundsException("content length " + contentLength + " exceeds readable bytes " + buf.readableBytes());
			}
			content = new byte[contentLength];
			buf.readBytes(content);
		}
		informationType = buf.readInt();
	}

	public BinaryInfo(byte[] contentBody, int informationType) {
		this.informationType = informationType;
		if (contentBody == null) {
			// Null content encodes as an empty block, so the prefix 0 plus the type gives 8. With
			// 3 bytes of content, bodyLen is 11 and serialize writes 15 bytes.
			bodyLen = 8;
			contentLength = 0;
		} else {
			this.content = contentBody;
			contentLength = content.length;
			bodyLen = 8 + contentLength;
		}
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public int getInformationType() {
		return informationType;
	}

	public void setInformationType(int informationType) {
		this.informationType = informationType;
	}

	public int getBodyLen() {
		return bodyLen;
	}

	public void setBodyLen(int bodyLen) {
		this.bodyLen = bodyLen;
	}

	public byte[] serialize() {
		ByteBuf buf = BufferFactory.newBuffer();
		buf.writeInt(bodyLen).writeInt(contentLength);
		if (content != null) {
			buf.writeBytes(content);
		}
		buf.writeInt(informationType);
		// Capacity is cut to the written length before array() is taken, so the array length
		// matches the encoded bytes.
		buf.capacity(buf.writerIndex());
		return buf.array();
	}
}
