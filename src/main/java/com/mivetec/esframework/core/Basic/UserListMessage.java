/*
 * Decodes a list of user IDs sent as a body-length int, a count, and that many int-length-prefixed
 * strings; the header is attached separately.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class UserListMessage implements IncomingMessage {
    private MessageHeader header;
    private int bodyLength;
    private List<String> userList;

    @Override
    public void deserialize(ByteBuf buffer) throws IOException {
        this.bodyLength = buffer.readInt();
        int listCount = buffer.readInt();
        // Each call starts a fresh list, so earlier results are replaced; a count of zero or less
        // leaves the list empty.
        this.userList = new ArrayList<String>();
        for (int i = 0; i < listCount; i++) {
            String memberID = IoUtils.readStrIntLen(buffer);
            this.userList.add(memberID);
        }
    }

    public int getBodyLen() {
        return bodyLength;
    }

    public void setBodyLen(int bodyLen) {
        this.bodyLength = bodyLen;
    }

    public List<String> getUserList() {
        // Null until deserialize or setUserList runs.
        return userList;
    }

    public void setUserList(List<String> userList) {
        this.userList = userList;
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
