/*
 * Incoming payload carrying one user ID: deserialize skips the body length, then reads a
 * length-prefixed string.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class UserIdContract {

    public UserIdContract() {
    }

    public UserIdContract(String _userID) {
        userID = _userID;
    }

    public String userID;

    public void deserialize(ByteBuf buffer) throws IOException {
        buffer.readInt(); // 跳过消息体长度
        userID = IoUtils.readStrIntLen(buffer);
    }
}
