/*
 * Keeps only the header given through setHeader. Deserialize reads no bytes, so decoding this type
 * leaves the buffer where it was.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class ReadyMessage implements IncomingMessage {

	private MessageHeader header;

	public ReadyMessage() {
	}

	@Override
	public MessageHeader getHeader() {
		return header;
	}

	@Override
	public void setHeader(MessageHeader header) {
		this.header = header;
	}

	@Override
	public void deserialize(ByteBuf buffer) throws IOException {
	}
}
