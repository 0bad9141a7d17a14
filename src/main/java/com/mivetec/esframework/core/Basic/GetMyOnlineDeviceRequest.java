/*
 * Header-only request to Consts.SYSTEM_ID asking which client types of the given user are online.
 * It has no body, so serialize returns the header bytes alone, and the caller's PendingPacket
 * supplies a ClientTypesMessage to hold the reply.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

class GetMyOnlineDeviceRequest implements OutgoingMessage {
    private MessageHeader header;

    public GetMyOnlineDeviceRequest(byte uidLen, int messageID, String userID) {
        header = new MessageHeader(uidLen);
        header.setClientType(ClientType.ANDROID.getType());

        header.setStartToken(MessageHeader.START_TOKEN);
        header.setUserID(userID);
        header.setDestUserID(Consts.SYSTEM_ID);
        header.setMessageID(messageID);
        header.setMessageType(MessageType.GetMyOnlineDevice.getType());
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
