/*
 * Decodes a list of user IDs from a response body and keeps it alongside a separately attached
 * header.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/// <summary>
/// 用户列表响应
/// </summary>
class UserListResponse implements IncomingMessage {
    private MessageHeader header;


    /// <summary>
    /// 包体长度 int类型 占用4个字节
    /// </summary>
    private int bodyLength;


    /// <summary>
    /// 返回的列表内容
    /// </summary>
    private List<String> userList;



    public UserListResponse() {
    }

    @Override
    public void deserialize(ByteBuf buffer) throws IOException {

        // The first int is taken as the number of entries, not as a body length. A count of zero
        // or less yields an empty list, and each entry is a length-prefixed string.
        int listCount = buffer.readInt();
        this.userList = new ArrayList<String>();
        for (int i = 0; i < listCount; i++) {
            this.userList.add(IoUtils.readStrIntLen(buffer));
        }
    }


    /**
     * Returns null until deserialize or setUserList has run.
     */
    public List<String> getUserList() {
        return userList;
    }

    public void setUserList(java.util.List<String> value) {
        this.userList = value;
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
