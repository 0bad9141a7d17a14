/*
 * Frames the bus can send: serialize returns the header and body in one buffer.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

interface OutgoingMessage {

    public ByteBuf serialize() throws IOException, Exception;

    public MessageHeader getHeader();
}
