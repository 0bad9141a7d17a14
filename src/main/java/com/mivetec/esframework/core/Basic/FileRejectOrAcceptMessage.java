/*
 * Encodes and decodes the receiver's answer to a file offer. It holds an accept flag, the
 * answering client type, resume data for a partly received file, a project ID, a count and a
 * reject reason. Serialize computes the body length, writes the fields in the order deserialize
 * reads them, then puts the header in front. The sending constructors prefill that header, while
 * the no-arg form suits decoding.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/**
 * 接收方选择接收或拒绝文件时的应答消息。
 *
 * <pre>
 * bodyLen              		4byte
 * agree                		1byte
 * answerClientType     		4byte
 * disrupttedFileReceivedCount 8byte
 * disrupttedFileRelativePath 	4byte+L
 * disrupttedFileSize   		8byte
 * projectID                    4byte+M
 * receivedCount  				8byte
 * rejectCause     				4byte+N
 * 总共: 45+L+M+N
 * </pre>
 *
 */
class FileRejectOrAcceptMessage implements OutgoingMessage, IncomingMessage {
    private MessageHeader header;
    private int bodyLen;
    /**
     * Sent as its enum ordinal. Decoding replaces this default, and both sending constructors set
     * ANDROID.
     */
    private ClientType answerClientType = ClientType.DOT_NET;
    // 是否接受，这是作为对命令的应答信息。
    private byte agree;
    /**
     * 断点续传需要用到，此为接收方本地已存在文件的大小。
     */
    private long disrupttedFileReceivedCount = 0;
    /**
     * 断点续传需要用到，标记该文件真实的相对路径，这是由接收方在判定真实路径不存在，而其对应的.part文件存在时，指定的路境。
     */
    private String disrupttedFileRelativePath = "";

    /**
     * 断点续传需要用到，此为接收方确定的文件的本地大小。
     */
    private long disrupttedFileSize = 0;

    // 本地生成的项目ID，以确定唯一性。
    private String projectID;
    /**
     * 当对应情况的下小于0时，标示是整个目录或文件被拒绝接收，否则指出与该字节参数相同的文件或文件夹被拒绝接收（文件夹通过'/'末尾来标示）。
     */
    private long receivedCount;

    // 拒绝接收的原因。
    private String rejectCause;

    /**
     * Leaves header, projectID and rejectCause null, so serialize needs them set first;
     * deserialize fills every field.
     */
    public FileRejectOrAcceptMessage() {
    }

    public byte getAgree() {
        return agree;
    }

    public long getDisrupttedFileReceivedCount() {
        return disrupttedFileReceivedCount;
    }

    public String getDisrupttedFileRelativePath() {
        return disrupttedFileRelativePath;
    }

    public long getDisrupttedFileSize() {
        return disrupttedFileSize;
    }

    public MessageHeader getHeader() {
        return header;
    }

    public String getProjectID() {
        return projectID;
    }

    public long getReceivedCount() {
        return receivedCount;
    }

    public String getRejectCause() {
        return rejectCause;
    }

    public void setAgree(byte agree) {
        this.agree = agree;
    }

    public void setDisrupttedFileReceivedCount(long disrupttedFileReceivedCount) {
        this.disrupttedFileReceivedCount = disrupttedFileReceivedCount;
    }

    public void setDisrupttedFileRelativePath(String disrupttedFileRelativePath) {
        this.disrupttedFileRelativePath = disrupttedFileRelativePath;
    }

    public void setDisrupttedFileSize(long disrupttedFileSize) {
        this.disrupttedFileSize = disrupttedFileSize;
    }

    public void setHeader(MessageHeader header) {
        this.header = header;
    }

    public void setProjectID(String projectID) {
        this.projectID = projectID;
    }

    public void setReceivedCount(long receivedCount) {
        this.receivedCount = receivedCount;
    }

    public void setRejectCause(String rejectCause) {
        this.rejectCause = rejectCause;
    }

    @Override
    public void deserialize(ByteBuf buffer) throws IOException {

        bodyLen = buffer.readInt();
        agree = buffer.readByte();
        // Serialize writes the ordinal, so the value read must index ClientType.values(). A value
        // such as -1, or one equal to the number of constants, ends decoding with an IOException
        // instead of an array error.
        int clientTypeIndex = buffer.readInt();
        ClientType[] clientTypes = ClientType.values();
        if (clientTypeIndex < 0 || clientTypeIndex >= clientTypes.length) {
            throw new IOException("invalid client type " + clientTypeIndex);
        }
        answerClientType = clientTypes[clientTypeIndex];
        disrupttedFileReceivedCount = buffer.readLong();

        // Every value is read by position, with no tags, so this order must match serialize
        // exactly.
        disrupttedFileRelativePath = IoUtils.readStrIntLen(buffer);
        disrupttedFileSize = buffer.readLong();
        projectID = IoUtils.readStrIntLen(buffer);
        receivedCount = buffer.readLong();
        rejectCause = IoUtils.readStrIntLen(buffer);

    }

    @Override
    public ByteBuf serialize() throws IOException, Exception {

        ByteBuf body = BufferFactory.newBuffer();

        // The strings are encoded up front because their byte lengths, not their character counts,
        // feed bodyLen. A null projectID or rejectCause throws a NullPointerException here.
        byte[] projectIDData = projectID.getBytes("utf-8");
        byte[] rejectCauseData = rejectCause.getBytes("utf-8");
        byte[] relativePathData = disrupttedFileRelativePath.getBytes("utf-8");

        // 25 = agree 1 + client type 4 + received count 8 + path prefix 4 + file size 8. The extra
        // 8 is receivedCount, and the two 4s are the prefixes of rejectCause and projectID. For
        // projectID "p1", an empty path and an empty rejectCause: 25 + 0 + 2 + 8 + 4 + 0 + 4 = 43.
        bodyLen = 25 + relativePathData.length + projectIDData.length + 8 + 4 + rejectCauseData.length + 4;
        body.writeInt(bodyLen);
        body.writeByte(agree);
        // Using the ordinal ties the wire value to the declaration order of ClientType, so
        // reordering its constants changes what is sent and decoded.
        body.writeInt(answerClientType.ordinal());
        body.writeLong(disrupttedFileReceivedCount);
        IoUtils.writeDataWithIntLen(body, relativePathData);
        body.writeLong(disrupttedFileSize);
        IoUtils.writeDataWithIntLen(body, projectIDData);
        body.writeLong(receivedCount);
        IoUtils.writeDataWithIntLen(body, rejectCauseData);
        // bodyLen covers only the fields after the length word, so the header gets 4 more for that
        // word. In the 43-byte example the header records 47, which matches the 45+L+M+N of the
        // layout.
        header.setMessageBodyLen(bodyLen + 4);
        // The header's buffer becomes the package and the body is appended after it.
        ByteBuf packageBuffer = header.serialize();
        packageBuffer.writeBytes(body);
        return packageBuffer;
    }

    /**
     * Prepares an answer ready to send, addressed to Consts.SYSTEM_ID with type
     * FILE_REJECT_OR_ACCEPT_REQ. The resume fields keep their defaults of 0 and an empty path
     * unless their setters are called.
     */
    public FileRejectOrAcceptMessage(byte uidLen, int messageId, String sendUser, byte agree, String projectID,
                                     long receivedCount, String rejectCause) {
        header = new MessageHeader(uidLen);
        header.setClientType(ClientType.ANDROID.getType());
        header.setStartToken(MessageHeader.START_TOKEN);
        header.setUserID(sendUser);
        header.setDestUserID(Consts.SYSTEM_ID);
        header.setMessageID(messageId);
        header.setMessageType(MessageType.FILE_REJECT_OR_ACCEPT_REQ.getType());

        this.agree = agree;
        this.answerClientType = ClientType.ANDROID;
        this.projectID = projectID;
        this.receivedCount = receivedCount;
        this.rejectCause = rejectCause;
    }

    public FileRejectOrAcceptMessage(byte uidLen, int messageId, String sendUser, String destUser, byte agree,
                                     String projectID, long receivedCount, String rejectCause) {
        // Builds everything through the shorter constructor, then overrides only the destination
        // it set.
        this(uidLen, messageId, sendUser, agree, projectID, receivedCount, rejectCause);
        header.setDestUserID(destUser);
    }

    public ClientType getAnswerClientType() {
        return answerClientType;
    }

    public void setAnswerClientType(ClientType answerClientType) {
        this.answerClientType = answerClientType;
    }
}
