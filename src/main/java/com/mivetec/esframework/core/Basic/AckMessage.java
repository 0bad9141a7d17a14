/*
 * Incoming message that carries only its header; deserialize reads no bytes, so any body bytes
 * stay unread in the buffer.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class AckMessage implements IncomingMessage {
	private MessageHeader header;
	
	
	public AckMessage() {
	}

	@Override
	public void deserialize(ByteBuf buffer) throws IOException {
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
