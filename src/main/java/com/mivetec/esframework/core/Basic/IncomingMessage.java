/*
 * Lets decoders attach a parsed header with setHeader and then read the message body from a buffer
 * with deserialize.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

interface IncomingMessage {
    public MessageHeader getHeader();

    public void setHeader(MessageHeader header);

    public void deserialize(ByteBuf buffer) throws IOException;
}
