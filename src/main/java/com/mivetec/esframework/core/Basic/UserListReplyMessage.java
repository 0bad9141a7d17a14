/*
 * Decodes a reply holding user IDs, in the same layout UserListMessage reads: a body-length int, a
 * count, then that many int-length-prefixed strings.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class UserListReplyMessage implements IncomingMessage {
    private MessageHeader header;
    private int bodyLength;
    private List<String> userList;

    @Override
    public void deserialize(ByteBuf buffer) throws IOException {
        this.bodyLength = buffer.readInt();
        int listCount = buffer.readInt();
        // Every call creates a new list that replaces the previous one; a count of zero or less
        // yields an empty list.
        this.userList = new ArrayList<String>();
        for (int i = 0; i < listCount; i++) {
            // memberID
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
        // Null until deserialize or setUserList has run.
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
