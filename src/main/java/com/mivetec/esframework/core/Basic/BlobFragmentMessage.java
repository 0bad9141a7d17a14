/*
 * Carries one fragment of a larger blob in both directions. For sending, the first constructor
 * fills the header and the fragment fields, and serialize writes a length-prefixed body behind the
 * serialized header. For receiving, the no-argument constructor and deserialize rebuild the fields
 * from a body whose header was read elsewhere. The body order is bodyLen, blobID, fragment length,
 * fragment bytes, fragmentIndex, informationType and the isLast byte, and serialize and
 * deserialize must keep that order in step.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class BlobFragmentMessage implements IncomingMessage, OutgoingMessage {
    private MessageHeader header;
    private int bodyLen;
    private int blobID;
    private byte[] fragment;
    private int fragmentIndex;
    private int informationType;
    /**
     * Stored as a byte, 1 for the final fragment and 0 otherwise, because it goes onto the wire as
     * a single byte; readers compare it with 1.
     */
    private byte isLast;

    /**
     * The header is marked as an Android client sending a BlobInformation message addressed to
     * serverToken; callers such as broadcastBlob may overwrite the message type afterwards.
     */
    public BlobFragmentMessage(byte uidMaxLen, int msgId, String fromUID, String destUID, int informationType, int blobID, byte[] fragment, int fragmentIndex, boolean isLast, String serverToken) {
        this.header = new MessageHeader(uidMaxLen);
        this.header.setClientType(ClientType.ANDROID.getType());
        this.header.setStartToken(MessageHeader.START_TOKEN);
        this.header.setUserID(fromUID);
        this.header.setDestUserID(serverToken);
        this.header.setMessageID(msgId);
        this.header.setMessageType(MessageType.BlobInformation.getType());
        this.blobID = blobID;
        this.fragment = fragment;
        this.fragmentIndex = fragmentIndex;
        this.informationType = informationType;
        if (isLast) {
            this.isLast = (byte) 1;
        } else {
            this.isLast = (byte) 0;
        }
    }

    public BlobFragmentMessage() {
    }

    @Override
    public ByteBuf serialize() throws Exception {
        ByteBuf body = BufferFactory.newBuffer();
        // 8为 blobID fragmentIndex 类型为int 均占用四个字节 各占 4个字节, 共占8个字节
        // fragment.length 字段占用4个字节
        // isLast 字段长度 为1个字节
        // informationType 字段长度 4个字节
        int bodyLen = 8 + this.fragment.length + 4 + 4 + 1;
        // Example: a 100-byte fragment gives bodyLen 8 + 100 + 4 + 4 + 1 = 117, which covers every
        // body field after this int itself.
        body.writeInt(bodyLen);
        body.writeInt(this.blobID);
        body.writeInt(this.fragment.length);
        body.writeBytes(this.fragment);
        body.writeInt(this.fragmentIndex);
        body.writeInt(this.informationType);
        body.writeByte(this.isLast);
        // The header's body length adds 4 for the bodyLen int, so the 100-byte example gives 121.
        this.header.setMessageBodyLen(4 + bodyLen);
        ByteBuf full = this.header.serialize();
        full.writeBytes(body);
        return full;
    }

    @Override
    public void deserialize(ByteBuf buffer) throws IOException {
        // The buffer must already sit just past the header. The reads mirror serialize, and the
        // fragment array is sized from the length int read just before it.
        this.bodyLen = buffer.readInt();
        this.blobID = buffer.readInt();
        int fragmentLen = buffer.readInt();
        this.fragment = new byte[fragmentLen];
        buffer.readBytes(this.fragment);
        this.fragmentIndex = buffer.readInt();
        this.informationType = buffer.readInt();
        this.isLast = buffer.readByte();
    }

    @Override
    public MessageHeader getHeader() {
        return this.header;
    }

    @Override
    public void setHeader(MessageHeader header) {
        this.header = header;
    }

    public int getBodyLen() {
        return this.bodyLen;
    }

    public void setBodyLen(int bodyLen) {
        this.bodyLen = bodyLen;
    }

    public int getBlobID() {
        return this.blobID;
    }

    public void setBlobID(int blobID) {
        this.blobID = blobID;
    }

    public byte[] getFragment() {
        return this.fragment;
    }

    public void setFragment(byte[] fragment) {
        this.fragment = fragment;
    }

    public int getFragmentIndex() {
        return this.fragmentIndex;
    }

    public void setFragmentIndex(int fragmentIndex) {
        this.fragmentIndex = fragmentIndex;
    }

    public int getInformationType() {
        return this.informationType;
    }

    public void setInformationType(int informationType) {
        this.informationType = informationType;
    }

    public byte getIsLast() {
        return this.isLast;
    }

    public void setIsLast(byte isLast) {
        this.isLast = isLast;
    }
}
