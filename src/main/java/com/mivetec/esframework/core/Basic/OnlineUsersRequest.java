/*
 * Requests the list of online users with a header-only message. The constructor sets an Android
 * client type, the system ID as destination and type REQ_OR_RESP_ONLINE_USERS, and serialize
 * returns just the serialized header.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

/// <summary>
/// 在线联系人列表请求
/// </summary>
class OnlineUsersRequest implements OutgoingMessage {
    
    /// <summary>
    /// 消息头
    /// </summary>
    private MessageHeader header;

    public OnlineUsersRequest(byte uidLen, int msgId, String uid) {
        this.header = new MessageHeader(uidLen);
        this.header.setClientType(ClientType.ANDROID.getType());
        this.header.setStartToken(MessageHeader.START_TOKEN);
        this.header.setUserID(uid);
        this.header.setDestUserID(Consts.SYSTEM_ID);
        this.header.setMessageID(msgId);
        this.header.setMessageType(MessageType.REQ_OR_RESP_ONLINE_USERS.getType());
    }

    @Override
    public ByteBuf serialize() throws Exception {
        // No body is written and no body length is set here; the message consists of the header
        // alone.
        return this.header.serialize();
    }

    @Override
    public MessageHeader getHeader() {
        return header;
    }

    public void setHeader(MessageHeader header) {
        this.header = header;
    }
}
