/*
 * Group membership payload made of a group ID, a member list and an operator ID. These are written
 * after the header inherited from HeaderMessage and read back in the same order by deserialize.
 * Each string is UTF-8 with an int length prefix, and the list is preceded by its count.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class GroupMembersContract extends HeaderMessage {

    public GroupMembersContract() {
    }

    public GroupMembersContract(String _groupID, List<String> _members, String _operatorID) {
        this.groupID = _groupID;
        this.members = _members;
        this.operatorID = _operatorID;
    }

    public String groupID;
    public List<String> members;
    /**
     * Empty by default, which serializes as a zero-length string.
     */
    public String operatorID = "";

    public void deserialize(ByteBuf buffer) throws IOException {
        buffer.readInt(); // 跳过消息体长度
        groupID = IoUtils.readStrIntLen(buffer);
        this.members = new ArrayList<>();
        int membersCount = buffer.readInt();

        for (int i = 0; i < membersCount; i++) {
            members.add(IoUtils.readStrIntLen(buffer));
        }

        operatorID = IoUtils.readStrIntLen(buffer);
    }

    @Override
    public ByteBuf serialize() throws Exception {

        ByteBuf body = BufferFactory.newBuffer();
        int bodyLen = 0;
        // The leading int is written as 0 and counted in bodyLen. Example: group "g", members "a"
        // and "bc", and operator "" give 4 + 5 + 4 + 5 + 6 + 4 = 28.
        body.writeInt(0);
        bodyLen += 4;

        byte[] groupIDData = groupID.getBytes("utf-8");
        IoUtils.writeDataWithIntLen(body, groupIDData);
        bodyLen += 4 + groupIDData.length;

        body.writeInt(members.size());
        bodyLen += 4;

        for (int i = 0; i < members.size(); i++) {
            byte[] itemData = members.get(i).getBytes("utf-8");
            IoUtils.writeDataWithIntLen(body, itemData);
            bodyLen += 4 + itemData.length;
        }

        byte[] operatorIDData = this.operatorID.getBytes("utf-8");
        IoUtils.writeDataWithIntLen(body, operatorIDData);
        bodyLen += 4 + operatorIDData.length;
        header.setMessageBodyLen(bodyLen);
        ByteBuf full = header.serialize();
        full.writeBytes(body);
        return full;
    }
}
