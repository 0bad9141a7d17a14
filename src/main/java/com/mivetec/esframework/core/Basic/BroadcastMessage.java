/*
 * Encodes and decodes a broadcast to a group, made of an action code for a busy channel, an opaque
 * content payload, the group ID and an information-type int. For outgoing use, the constructor
 * fills an Android header whose destination is the group ID, then serialize writes that header
 * followed by the body. For incoming use, a header is attached with setHeader and deserialize
 * reads the body in the same field order that serialize writes it.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.ActionTypeOnChannelIsBusy;
import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class BroadcastMessage implements IncomingMessage, OutgoingMessage {

    private MessageHeader header;

    private int bodyLength;
    private ActionTypeOnChannelIsBusy action;
    private byte[] content;
    private String groupId;
    private int informationType;

    /**
     * uidLen sets the user-ID length of the header; content and groupID must be non-null before
     * serialize runs.
     */
    public BroadcastMessage(byte uidLen, int messageID, String userID, ActionTypeOnChannelIsBusy action, byte[] content,
                            String groupID, int informationType) {
        this.header = new MessageHeader(uidLen);
        this.header.setClientType(ClientType.ANDROID.getType());
        this.header.setStartToken(MessageHeader.START_TOKEN);
        this.header.setUserID(userID);
        this.header.setDestUserID(groupID);
        this.header.setMessageID(messageID);
        this.header.setMessageType(MessageType.REQ_OR_NOTIFY_BROADCAST.getType());

        this.action = action;
        this.content = content;
        this.groupId = groupID;
        this.informationType = informationType;
    }

    /**
     * Used for incoming messages, where the header comes from setHeader and the fields come from
     * deserialize.
     */
    public BroadcastMessage() {
    }

    @Override
    public ByteBuf serialize() throws Exception {
        ByteBuf body = BufferFactory.newBuffer();

        byte[] groupIDData = groupId.getBytes("utf-8");

        // action + content length + content + group length + group + informationType
        int bodyLen = 4 + content.length + groupIDData.length + 4 + 4 + 4;
        // Worked example: 10 content bytes and group "g1" (2 bytes) give 16 + 10 + 2 = 28, the
        // value written here.
        body.writeInt(bodyLen);
        body.writeInt(this.action.getValue());
        IoUtils.writeDataWithIntLen(body, content);
        IoUtils.writeDataWithIntLen(body, groupIDData);
        body.writeInt(this.informationType);

        // The header also counts the leading length int, so in that example it gets 32.
        this.header.setMessageBodyLen(bodyLen + 4);
        ByteBuf full = this.header.serialize();

        full.writeBytes(body);

        return full;
    }

    @Override
    public void deserialize(ByteBuf buffer) throws IOException {
        this.bodyLength = buffer.readInt();
        this.action = ActionTypeOnChannelIsBusy.getActionTypeByCode(buffer.readInt());
        int contentLen = buffer.readInt();
        // Rejects a negative length, or one larger than the bytes left, before allocating, so a
        // corrupt length throws IOException instead of creating a huge array.
        if (contentLen < 0 || contentLen > buffer.readableBytes()) {
            throw new IOException("Invalid content length: " + contentLen);
        }
        this.content = new byte[contentLen];
        buffer.readBytes(this.content);
        this.groupId = IoUtils.readStrIntLen(buffer);
        this.informationType = buffer.readInt();

    }

    public int getBodyLen() {
        return bodyLength;
    }

    public void setBodyLen(int bodyLen) {
        this.bodyLength = bodyLen;
    }

    public ActionTypeOnChannelIsBusy getAction() {
        return action;
    }

    public void setAction(ActionTypeOnChannelIsBusy action) {
        this.action = action;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public String getGroupID() {
        return groupId;
    }

    public void setGroupID(String groupID) {
        this.groupId = groupID;
    }

    public int getInformationType() {
        return informationType;
    }

    public void setInformationType(int informationType) {
        this.informationType = informationType;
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
