/*
 * Outgoing request naming a group, addressed to the given server token rather than the system ID.
 * Its body is a 4-byte body length followed by the length-prefixed UTF-8 group ID.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

/* 请求和服务器协商通讯伙伴 */
class ContactMateRequest implements OutgoingMessage {
    private MessageHeader header;

    public ContactMateRequest(byte uidLen, int messageID, String userID, String groupID, String serverToken) {
        header = new MessageHeader(uidLen);
        header.setClientType(ClientType.ANDROID.getType());

        header.setStartToken(MessageHeader.START_TOKEN);
        header.setUserID(userID);
        header.setDestUserID(serverToken);
        header.setMessageID(messageID);
        header.setMessageType(MessageType.REQ_RESP_CONTACTMATE.getType());

        this.groupID = groupID;
    }

    private String groupID;

    @Override
    public ByteBuf serialize() throws Exception {
        ByteBuf body = BufferFactory.newBuffer();
        byte[] data = groupID.getBytes("utf-8");
        // bodyLen counts the group ID's length prefix and bytes, and the header length adds the
        // leading 4-byte field itself: group "g1" gives bodyLen 6 and a header length of 10.
        int bodyLen = 4 + data.length;
        body.writeInt(bodyLen);
        IoUtils.writeDataWithIntLen(body, data);

        header.setMessageBodyLen(4 + bodyLen);
        ByteBuf full = header.serialize();
        full.writeBytes(body);
        return full;
    }

    @Override
    public MessageHeader getHeader() {
        return header;
    }

    public void setHeader(MessageHeader header) {
        this.header = header;
    }

}
