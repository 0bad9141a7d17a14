/*
 * Wraps a group-information response. deserialize hands the remaining body to a new
 * GroupInformation, which does all the reading, and the header is attached separately through
 * setHeader.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class GroupInfoResponse implements IncomingMessage {

    private MessageHeader header;


    /// <summary>
    /// 包体长度 int类型 占用4个字节
    /// </summary>
    private int bodyLength;


    /// <summary>
    /// 分组信息
    /// </summary>
    private GroupInformation groupInformation;



    public GroupInfoResponse() {
    }

    @Override
    public void deserialize(ByteBuf buffer) throws IOException {

        // A new GroupInformation is built on each call, so a repeated deserialize replaces the
        // previous result.
        GroupInformation gi = new GroupInformation();
        gi.deserialize(buffer);
        this.groupInformation = gi;
    }


    public GroupInformation getGroupInformation() {
        return groupInformation;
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
