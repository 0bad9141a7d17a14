/*
 * Decodes the server's reply to a logon, made of a failure-cause string, a group-relation flag, a
 * 4-byte result code and two peer-to-peer flags. deserialize reads them in a fixed order after the
 * body-length int, and the getters expose them once it has run; the header is supplied separately
 * through setHeader.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class LogonResponseMessage implements IncomingMessage {
    private MessageHeader header;

    private int bodyLength;
    private String failureCause;
    private byte groupRelationEnabled;

    // 登录结果，4字节
    private int logonResult = 1;

    private byte p2p;
    private byte useAsP2PServer;

    @Override
    public void deserialize(ByteBuf buffer) throws IOException {
        this.bodyLength = buffer.readInt();
        this.failureCause = IoUtils.readStrIntLen(buffer);

        this.groupRelationEnabled = buffer.readByte();

        this.logonResult = buffer.readInt();

        this.p2p = buffer.readByte();
        this.useAsP2PServer = buffer.readByte();
    }

    public int getBodyLen() {
        return bodyLength;
    }

    public void setBodyLen(int bodyLen) {
        this.bodyLength = bodyLen;
    }

    public String getFailureCause() {
        return failureCause;
    }

    public void setFailureCause(String failureCause) {
        this.failureCause = failureCause;
    }

    public byte getGroupRelationEnabled() {
        return groupRelationEnabled;
    }

    public void setGroupRelationEnabled(byte groupRelationEnabled) {
        this.groupRelationEnabled = groupRelationEnabled;
    }

    public int getLogonResult() {
        return logonResult;
    }

    public void setLogonResult(int logonResult) {
        this.logonResult = logonResult;
    }

    public byte getP2p() {
        return p2p;
    }

    public void setP2p(byte p2p) {
        this.p2p = p2p;
    }

    public byte getUseAsP2PServer() {
        return useAsP2PServer;
    }

    public void setUseAsP2PServer(byte useAsP2PServer) {
        this.useAsP2PServer = useAsP2PServer;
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
