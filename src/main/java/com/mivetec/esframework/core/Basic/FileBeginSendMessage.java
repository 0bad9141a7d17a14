/*
 * Carries the announcement that starts a file transfer: comment, folder flag, last-modified time,
 * source path, project ID, client type and total size. The constructors build an outgoing Android
 * header addressed to the system ID or to a given user, and serialize writes that header followed
 * by a length-prefixed body. For incoming use, the no-argument constructor plus setHeader and
 * deserialize fill the same fields, read in the exact order serialize writes them.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

import java.io.File;
import java.io.IOException;

class FileBeginSendMessage implements OutgoingMessage, IncomingMessage {

    private MessageHeader header;

    private int bodyLength;
    /**
     * 描述消息
     */
    private String comment;
    /**
     * 是否目录，0为文件，1为目录
     */
    private byte isFolder = 0;
    /**
     * 最后修改时间
     */
    private long lastUpdateTime;
    /**
     * 原始路径
     */
    private String originPath;
    /**
     * 项目id
     */
    private String projectId;
    /**
     * 总大小
     */
    private long totalSize;

    /**
     * Sent as its ordinal, so the enum order must match on both ends.
     */
    public ClientType clientType = ClientType.ANDROID;

    /**
     * isFolder is left at 0 by both constructors and no setter changes it, so outgoing messages
     * describe a file.
     */
    public FileBeginSendMessage(byte uidLen, int messageId, String sendUser, String originPath, String projectID,
                                long totalSize, String comment) {
        this.header = new MessageHeader(uidLen);
        this.header.setClientType(ClientType.ANDROID.getType());
        this.header.setStartToken(MessageHeader.START_TOKEN);
        this.header.setUserID(sendUser);
        this.header.setDestUserID(Consts.SYSTEM_ID);
        this.header.setMessageID(messageId);
        this.header.setMessageType(MessageType.FILE_BeginSendFile.getType());

        this.comment = comment;
        this.originPath = originPath;
        this.projectId = projectID;
        this.clientType = ClientType.ANDROID;
        this.totalSize = totalSize;
        // File.lastModified returns 0 when the path does not exist or cannot be read, so a missing
        // file yields a zero time rather than an error; totalSize is taken as given and not
        // checked against the file.
        this.lastUpdateTime = new File(originPath).lastModified();

    }

    public FileBeginSendMessage(byte uidLen, int messageId, String sendUser, String destUser, String originPath,
                                String projectID, long length, String desc) {
        this(uidLen, messageId, sendUser, originPath, projectID, length, desc);
        // Delegates for the shared setup, then replaces the system destination with destUser.
        this.header.setDestUserID(destUser);
    }

    public FileBeginSendMessage() {
    }

    public String getComment() {
        return comment;
    }

    @Override
    public MessageHeader getHeader() {
        return header;
    }

    public byte getIsFolder() {
        return isFolder;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public String getOriginPath() {
        return originPath;
    }

    public String getProjectID() {
        return projectId;
    }

    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public void deserialize(ByteBuf buffer) throws IOException {
        // bodyLength
        this.bodyLength = buffer.readInt();

        // comment
        this.comment = IoUtils.readStrIntLen(buffer);
        // isfolder
        this.isFolder = buffer.readByte();
        // lastUpdateTime
        this.lastUpdateTime = buffer.readLong();
        // originPath
        this.originPath = IoUtils.readStrIntLen(buffer);
        // projectId
        this.projectId = IoUtils.readStrIntLen(buffer);

        // clientType;
        this.clientType = readClientType(buffer);

        // totalSize
        this.totalSize = buffer.readLong();

    }

    /**
     * Reverses the ordinal write in serialize; an int outside the ClientType range throws
     * IOException.
     */
    private static ClientType readClientType(ByteBuf buffer) throws IOException {
        int index = buffer.readInt();
        ClientType[] types = ClientType.values();
        if (index < 0 || index >= types.length) {
            throw new IOException("Invalid client type: " + index);
        }
        return types[index];
    }

    @Override
    public ByteBuf serialize() throws IOException, Exception {
        ByteBuf body = BufferFactory.newBuffer();
        // comment, originPath and projectId must be non-null here, or getBytes throws
        // NullPointerException.
        byte[] commentData = comment.getBytes("UTF-8");
        byte[] originPathData = originPath.getBytes("UTF-8");
        byte[] projectIdData = projectId.getBytes("UTF-8");
        // Worked example: comment "hi", originPath "/a/b" and projectId "p" give 4+2 + 1 + 8 + 4+4
        // + 4+1 + 4 + 8 = 40.
        bodyLength = 4 + commentData.length + 1 + 8 + 4 + originPathData.length + 4 + projectIdData.length + 4 + 8;

        body.writeInt(bodyLength);
        IoUtils.writeDataWithIntLen(body, commentData);
        body.writeByte(isFolder);
        body.writeLong(lastUpdateTime);
        IoUtils.writeDataWithIntLen(body, originPathData);
        IoUtils.writeDataWithIntLen(body, projectIdData);
        body.writeInt(clientType.ordinal());
        body.writeLong(totalSize);

        // Adds the 4-byte length field itself, so in the example the header holds 44.
        this.header.setMessageBodyLen(bodyLength + 4);
        ByteBuf packageBuffer = this.header.serialize();
        packageBuffer.writeBytes(body);
        return packageBuffer;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public void setHeader(MessageHeader header) {
        this.header = header;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setOriginPath(String originPath) {
        this.originPath = originPath;
    }

    public void setProjectID(String projectID) {
        this.projectId = projectID;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

}
