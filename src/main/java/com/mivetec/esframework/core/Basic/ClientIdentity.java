/*
 * Holds a client identity (a user ID, a client type that starts as ANDROID, and a flag for all
 * client types) and fills it from a ByteBuf in deserialize, whose read order fixes the wire
 * layout.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/**
 * 客户端身份：用户ID、客户端类型，以及是否针对所有客户端类型。
 */
class ClientIdentity {
    private String userID;
    private ClientType clientType = ClientType.ANDROID;
    private boolean allClientType = false;

    public void deserialize(ByteBuf byteBuf) throws IOException {
        // The leading int is read only to skip past it; after it come one flag byte (1 means
        // true), a ClientType ordinal and a string read by IoUtils.readStrIntLen.
        byteBuf.readInt();
        this.allClientType = byteBuf.readByte() == 1;
        // An ordinal outside ClientType.values() throws ArrayIndexOutOfBoundsException, and the
        // fields set above stay changed.
        this.clientType = ClientType.values()[byteBuf.readInt()];
        this.userID = IoUtils.readStrIntLen(byteBuf);
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public ClientType getClientType() {
        return clientType;
    }

    public void setClientType(ClientType customClientType) {
        this.clientType = customClientType;
    }

    public boolean isAllClientType() {
        return allClientType;
    }

    public void setAllClientType(boolean allClientType) {
        this.allClientType = allClientType;
    }
}
