/*
 * Error frame used in both directions. The constructors fill a header and the fields for sending,
 * while deserialize reads the same body layout from an incoming buffer after the bus has set the
 * header. The body is a 4-byte body length, the length-prefixed UTF-8 cause, one inner-error byte
 * and the length-prefixed UTF-8 project ID.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class ErrorMessage implements OutgoingMessage, IncomingMessage {

    private MessageHeader header;
    private int bodyLength;
    private String cause;
    private byte innerError;
    private String projectID;

    /**
     * Used for incoming frames; header stays null until setHeader is called.
     */
    public ErrorMessage() {
    }

    /**
     * Addresses the error to Consts.SYSTEM_ID.
     */
    public ErrorMessage(byte uidLen, int messageId, String sendUser, MessageType messageType, String cause, byte innerError, String projectId) {
        this(uidLen, messageId, sendUser, Consts.SYSTEM_ID, messageType, cause, innerError, projectId);
    }

    public ErrorMessage(byte uidLen, int messageId, String sendUser, String destUser, MessageType messageType, String cause, byte innerError, String projectId) {
        header = new MessageHeader(uidLen);
        header.setClientType(ClientType.ANDROID.getType());

        header.setStartToken(MessageHeader.START_TOKEN);
        header.setUserID(sendUser);
        header.setDestUserID(destUser);
        header.setMessageID(messageId);
        header.setMessageType(messageType.getType());

        this.cause = cause;
        this.innerError = innerError;
        this.projectID = projectId;
    }

    @Override
    public void deserialize(ByteBuf buffer) throws IOException {
        // Fields are read in the same order serialize writes them; the stored bodyLength is not
        // checked against what follows.
        bodyLength = buffer.readInt();
        cause = IoUtils.readStrIntLen(buffer);
        innerError = buffer.readByte();
        projectID = IoUtils.readStrIntLen(buffer);
    }

    public String getCause() {
        return cause;
    }

    @Override
    public MessageHeader getHeader() {
        return header;
    }

    public byte getInnerError() {
        return innerError;
    }

    public String getProjectID() {
        return projectID;
    }

    @Override
    public ByteBuf serialize() throws IOException, Exception {
        ByteBuf body = BufferFactory.newBuffer();

        // cause and projectID must be non-null here, or getBytes throws.
        byte[] causeData = cause.getBytes("utf-8");
        byte[] projectIdData = projectID.getBytes("utf-8");
        // Example: cause "abc" and project "p1" give 4+3+1+4+2 = 14, and the header length of 18
        // also counts the leading length field.
        bodyLength = 4 + causeData.length + 1 + 4 + projectIdData.length;

        body.writeInt(bodyLength);
        IoUtils.writeDataWithIntLen(body, causeData);
        body.writeByte(innerError);
        IoUtils.writeDataWithIntLen(body, projectIdData);

        header.setMessageBodyLen(4 + bodyLength);
        ByteBuf packageBuffer = header.serialize();
        packageBuffer.writeBytes(body);
        return packageBuffer;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    @Override
    public void setHeader(MessageHeader header) {
        this.header = header;
    }

    public void setInnerError(byte innerError) {
        this.innerError = innerError;
    }

    public void setProjectID(String projectId) {
        this.projectID = projectId;
    }
}
