/*
 * Decodes two lists of member IDs, online then offline, after a leading body-length int; each list
 * is sent as a count followed by that many int-length-prefixed strings.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class MembersOnlineMessage implements IncomingMessage {
    private MessageHeader header;
    private int bodyLength;
    /**
     * Both lists are created once per instance and only appended to, so a second deserialize call
     * adds to the earlier entries instead of replacing them.
     */
    private List<String> membersOnline = new ArrayList<String>();
    private List<String> membersOffline = new ArrayList<String>();

    @Override
    public void deserialize(ByteBuf buffer) throws IOException {
        this.bodyLength = buffer.readInt();

        // A count of zero or less adds nothing; the offline count is read only after all the
        // online entries.
        int onlineCount = buffer.readInt();
        for (int i = 0; i < onlineCount; i++) {
            // memberID
            String memberID = IoUtils.readStrIntLen(buffer);
            this.membersOnline.add(memberID);
        }

        int offlineCount = buffer.readInt();
        for (int i = 0; i < offlineCount; i++) {
            String memberID = IoUtils.readStrIntLen(buffer);
            this.membersOffline.add(memberID);
        }

    }

    public int getBodyLen() {
        return bodyLength;
    }

    public void setBodyLen(int bodyLen) {
        this.bodyLength = bodyLen;
    }

    public List<String> getMembersOnline() {
        return membersOnline;
    }

    /**
     * Replaces the list that deserialize appends to.
     */
    public void setMembersOnline(List<String> membersOnline) {
        this.membersOnline = membersOnline;
    }

    public List<String> getMembersOffline() {
        return membersOffline;
    }

    public void setMembersOffline(List<String> membersOffline) {
        this.membersOffline = membersOffline;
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
