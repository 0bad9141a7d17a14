/*
 * Decodes a friend connection status body: a body-length int, one status byte, and the friend's
 * user ID read by IoUtils.readStrIntLen. The header is not read here and is attached through
 * setHeader.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/// <summary>
/// 我的好友状态
/// </summary>
class FriendConnectionStatus implements IncomingMessage {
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
    /// 状态
    /// </summary>
    private byte connected;

    public byte getConnected() {
        return connected;
    }

    public void setConnected(byte state) {
        this.connected = state;
    }

    
    /// <summary>
    /// 该好友ID
    /// </summary>
    private String friendUserID;

    public String getFriendUserID() {
        return friendUserID;
    }

    public void setFriendUserID(String val) {
        this.friendUserID = val;
    }

    @Override
    public void deserialize(ByteBuf buffer) throws IOException {
        // Reads must follow the wire order exactly, and the buffer is expected to sit just past
        // the header.
        this.bodyLen = buffer.readInt();
        this.connected = buffer.readByte();
        this.friendUserID =  IoUtils.readStrIntLen(buffer);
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
