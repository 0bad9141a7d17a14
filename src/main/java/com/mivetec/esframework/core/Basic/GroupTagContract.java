/*
 * Incoming group-tag payload. After skipping the body length it reads the group ID, then the
 * operator ID, then the tag, which is not the constructor's argument order.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class GroupTagContract {

    public GroupTagContract() {
    }

    public GroupTagContract(String grID, String _tag, String _operatorID) {
        groupID = grID;
        tag = _tag;
        operatorID = _operatorID;
    }

    public String groupID = "";
    public String tag = "";
    public String operatorID = "";

    public void deserialize(ByteBuf buffer) throws IOException {
        buffer.readInt(); // 跳过消息体长度
        groupID = IoUtils.readStrIntLen(buffer);
        operatorID = IoUtils.readStrIntLen(buffer);
        tag = IoUtils.readStrIntLen(buffer);
    }
}
