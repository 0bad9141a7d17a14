/*
 * Header-only heartbeat addressed to Consts.SYSTEM_ID, with no body. BasicOutterImpl sends it
 * without waiting and with no response object, so it is dropped whenever the send queue already
 * holds a packet.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

class HeartBeatRequest implements OutgoingMessage {
    private MessageHeader header;

    public HeartBeatRequest(byte uidLen, int messageID, String userID) {
        header = new MessageHeader(uidLen);
        header.setClientType(ClientType.ANDROID.getType());

        header.setStartToken(MessageHeader.START_TOKEN);
        header.setUserID(userID);
        header.setDestUserID(Consts.SYSTEM_ID);
        header.setMessageID(messageID);
        header.setMessageType(MessageType.REQ_HEART_BEAT.getType());
    }

    @Override
    public ByteBuf serialize() throws Exception {
        return header.serialize();
    }

    @Override
    public MessageHeader getHeader() {
        return header;
    }

    public void setHeader(MessageHeader header) {
        this.header = header;
    }

}
