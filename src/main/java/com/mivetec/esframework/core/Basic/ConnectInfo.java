/*
 * Carries connection details read from a ByteBuf: deserialize reads a body length int, an IP
 * string and a port int in that order, while the MessageHeader is set and read only through its
 * accessors.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/**
 * 连接信息：消息体长度、IP与端口。
 */
class ConnectInfo implements IncomingMessage {
    private MessageHeader header;
    private int bodyLen;
    private String ip;
    private int port;

    public void deserialize(ByteBuf byteBuf) throws IOException {
        // These reads must follow the sender's field order exactly; swapping any two would misread
        // every field after them.
        bodyLen = byteBuf.readInt();
        ip = IoUtils.readStrIntLen(byteBuf);
        port = byteBuf.readInt();
    }

    public int getBodyLen() {
        return bodyLen;
    }

    public void setBodyLen(int bodyLen) {
        this.bodyLen = bodyLen;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public MessageHeader getHeader() {
        return header;
    }

    public void setHeader(MessageHeader header) {
        this.header = header;
    }
}
