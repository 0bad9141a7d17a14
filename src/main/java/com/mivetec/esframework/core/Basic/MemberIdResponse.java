/*
 * Decodes a member-ID response body: a body-length int followed by the member ID as a
 * length-prefixed string. The header is supplied separately through setHeader.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/// <summary>
/// 成员ID的响应
/// </summary>
class MemberIdResponse implements IncomingMessage {
    private MessageHeader header;

    
    /// <summary>
    /// BodyLen
    /// </summary>
    private int bodyLen;

    public int getBodyLen() {
        return bodyLen;
    }

    public void setBodyLen(int bodyLen) {
        this.bodyLen = bodyLen;
    }
    
    /// <summary>
    /// 成员ID
    /// </summary>
    private String memberID;

    public String getMemberID() {
        return memberID;
    }

    public void setMemberID(String memberID) {
        this.memberID = memberID;
    }

    @Override
    public void deserialize(ByteBuf buffer) throws IOException {
        // The body length is read first so that the buffer reaches the member ID string, and both
        // reads assume the buffer starts right after the header.
        this.bodyLen = buffer.readInt();
        this.memberID =  IoUtils.readStrIntLen(buffer);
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
