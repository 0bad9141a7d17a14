/*
 * Body-less incoming message: deserialize leaves the buffer's reader index untouched, and only the
 * assigned header is kept.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class PingMessage2 implements IncomingMessage {

	private MessageHeader header;

	public PingMessage2() {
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
