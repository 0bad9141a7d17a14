/*
 * Decodes a message whose body is one member ID: a body-length int followed by an
 * int-length-prefixed string. The header is attached separately through setHeader.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class MemberIdMessage implements IncomingMessage {
    private MessageHeader header;
    private int bodyLength;
    private String memberId;

    @Override
    public void deserialize(ByteBuf buffer) throws IOException {
        // The length int is kept only for getBodyLen; the member ID is read right after it.
        this.bodyLength = buffer.readInt();
        this.memberId = IoUtils.readStrIntLen(buffer);
    }

    public int getBodyLen() {
        return bodyLength;
    }

    public void setBodyLen(int bodyLen) {
        this.bodyLength = bodyLen;
    }

    public String getMemberID() {
        return memberId;
    }

    public void setMemberID(String memberID) {
        this.memberId = memberID;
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
