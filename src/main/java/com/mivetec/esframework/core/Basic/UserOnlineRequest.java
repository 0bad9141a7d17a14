/*
 * Request to Consts.SYSTEM_ID asking whether targetUserID is online; the header's user ID is the
 * asker. The body is a 4-byte body length followed by the length-prefixed UTF-8 target ID.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

class UserOnlineRequest implements OutgoingMessage {
    private MessageHeader header;

    public UserOnlineRequest(byte uidLen, int messageID, String userID, String targetUserID) {
        header = new MessageHeader(uidLen);
        header.setClientType(ClientType.ANDROID.getType());

        header.setStartToken(MessageHeader.START_TOKEN);
        header.setUserID(userID);
        header.setDestUserID(Consts.SYSTEM_ID);
        header.setMessageID(messageID);
        header.setMessageType(MessageType.REQ_OR_RESP_IF_USER_ONLINE.getType());

        this.targetUserID = targetUserID;
    }

    @Override
    public ByteBuf serialize() throws Exception {
        ByteBuf body = BufferFactory.newBuffer();
        byte[] data = targetUserID.getBytes("utf-8");
        // Example: target "bob" gives bodyLen 4 + 3 = 7 and a header body length of 11, which also
        // counts the leading length field.
        int bodyLen = 4 + data.length;
        body.writeInt(bodyLen);
        IoUtils.writeDataWithIntLen(body, data);

        header.setMessageBodyLen(4 + bodyLen);
        ByteBuf full = header.serialize();
        full.writeBytes(body);
        return full;
    }

    private String targetUserID;

    /**
     * Reads and writes the target user, not the header's sender.
     */
    public String getUserID() {
        return targetUserID;
    }

    public void setUserID(String userID) {
        this.targetUserID = userID;
    }

    @Override
    public MessageHeader getHeader() {
        return header;
    }

    public void setHeader(MessageHeader header) {
        this.header = header;
    }

}
