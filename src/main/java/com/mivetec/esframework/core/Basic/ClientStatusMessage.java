/*
 * Decodes a client-status message body from a Netty buffer, reading a body length, a client type
 * and an enabled flag; the header is kept separately through setHeader.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class ClientStatusMessage implements IncomingMessage {

	private MessageHeader header;
	private int bodyLen;
	public ClientType clientType;

	public boolean enabled;

	@Override
	public void deserialize(ByteBuf byteBuf) throws IOException {

		this.bodyLen = byteBuf.readInt();
		// The int is an index into ClientType.values(), so a negative or too-large value throws
		// ArrayIndexOutOfBoundsException.
		this.clientType = ClientType.values()[byteBuf.readInt()];
		// Only the byte 1 means enabled.
		this.enabled = byteBuf.readByte()==1;

	}

	public int getBodyLen() {
		return bodyLen;
	}

	public void setBodyLen(int bodyLen) {
		this.bodyLen = bodyLen;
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
