/*
 * Builds an outgoing ping acknowledgement: an Android header of type RESP_PING_ACK from userID to
 * targetUserID, carrying the given message ID, with no body.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

class PingAckMessage implements OutgoingMessage {

    private MessageHeader header;

    /**
     * maxLengthOfUserID sets the user-ID length of the header.
     */
    public PingAckMessage(byte maxLengthOfUserID, int messageID, String userID, String targetUserID) {
        this.header = new MessageHeader(maxLengthOfUserID);
        this.header.setClientType(ClientType.ANDROID.getType());
        this.header.setStartToken(MessageHeader.START_TOKEN);
        this.header.setUserID(userID);
        this.header.setDestUserID(targetUserID);
        this.header.setMessageID(messageID);
        this.header.setMessageType(MessageType.RESP_PING_ACK.getType());

    }


    @Override
    public MessageHeader getHeader() {
        return header;
    }

    public void setHeader(MessageHeader header) {
        this.header = header;
    }

    @Override
    public ByteBuf serialize() throws Exception {
        return this.header.serialize();
    }

}
