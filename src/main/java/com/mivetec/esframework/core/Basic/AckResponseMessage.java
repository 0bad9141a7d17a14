/*
 * Builds a body-less acknowledgement that answers a received header: sender and receiver are
 * swapped, and the request's user-ID length and message ID carry over, so serialize writes the
 * header alone.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class AckResponseMessage implements OutgoingMessage {
    MessageHeader header;

    public AckResponseMessage(MessageHeader request) {
        this.header = new MessageHeader(request.getMaxLengthOfUserID());
        this.header.setMessageType(MessageType.ACK_RESP.getType());
        this.header.setUserID(request.getDestUserID());
        this.header.setDestUserID(request.getUserID());
        // Reusing the request's message ID lets the original sender match this ack to its request.
        this.header.setMessageID(request.getMessageID());
    }

    @Override
    public MessageHeader getHeader() {
        return header;
    }

    @Override
    public ByteBuf serialize() throws IOException, Exception {
        return this.header.serialize();
    }

}
