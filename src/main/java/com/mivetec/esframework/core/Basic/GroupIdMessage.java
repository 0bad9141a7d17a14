/*
 * Carries a single group ID: serialize writes the inherited header, then a leading int and the
 * length-prefixed UTF-8 group ID, and deserialize reads that layout back.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class GroupIdMessage extends HeaderMessage {

    public GroupIdMessage() {
    }

    public GroupIdMessage(String _groupID) {
        this.groupId = _groupID;
    }

    /**
     * Empty by default, so serialize still works when no group was given.
     */
    public String groupId = "";

    public void deserialize(ByteBuf buffer) throws IOException {
        // bodyLength
        buffer.readInt();
        // groupId
        this.groupId = IoUtils.readStrIntLen(buffer);

    }

    @Override
    public ByteBuf serialize() throws IOException, Exception {
        ByteBuf body = BufferFactory.newBuffer();
        int bodyLen = 0;
        // reserve length
        body.writeInt(bodyLen);
        bodyLen += 4;

        byte[] groupIDData = groupId.getBytes("utf-8");
        IoUtils.writeDataWithIntLen(body, groupIDData);
        bodyLen += 4 + groupIDData.length;

        // For group "g1" the body length is 4 + 4 + 2 = 10, counting the leading int slot.
        this.header.setMessageBodyLen(bodyLen);
        ByteBuf full = this.header.serialize();
        full.writeBytes(body);
        return full;
    }
}
