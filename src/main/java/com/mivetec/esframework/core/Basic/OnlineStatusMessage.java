/*
 * Decodes an online-status body of a length int followed by a single status byte; the header is
 * attached separately through setHeader.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class OnlineStatusMessage implements IncomingMessage {

	private MessageHeader header;
	private int bodyLen; 
	private byte online;

	@Override
	public void deserialize(ByteBuf byteBuf) throws IOException
	{
			this.bodyLen = byteBuf.readInt();
			// Kept as the raw byte; no value is checked.
			this.online = byteBuf.readByte();

	}
	public int getBodyLen() {
		return bodyLen;
	}
	public void setBodyLen(int bodyLen) {
		this.bodyLen = bodyLen;
	}
	public byte getOnline() {
		return online;
	}
	public void setOnline(byte online) {
		this.online = online;
	}
	@Override
	public MessageHeader getHeader() {
		return header;
	}
	@Override
	public void setHeader(MessageHeader header) {
		this.header = header;
	}
	
}
