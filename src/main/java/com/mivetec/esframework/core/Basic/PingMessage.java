/*
 * Builds an outgoing ping request as a header-only message of type REQ_PING from an Android
 * client, sent either to the system ID or to a chosen user.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

class PingMessage implements OutgoingMessage {

    private MessageHeader header;

    /**
     * Addresses the ping to the system ID.
     */
    public PingMessage(byte maxLengthOfUserID, int messageID, String userID) {
        this.header = new MessageHeader(maxLengthOfUserID);
        this.header.setClientType(ClientType.ANDROID.getType());
        this.header.setStartToken(MessageHeader.START_TOKEN);
        this.header.setUserID(userID);
        this.header.setDestUserID(Consts.SYSTEM_ID);
        this.header.setMessageID(messageID);
        this.header.setMessageType(MessageType.REQ_PING.getType());
    }

    /**
     * Same as the constructor above but addressed to targetUserID; the header setup is repeated
     * rather than shared.
     */
    public PingMessage(byte maxLengthOfUserID, int messageID, String userID, String targetUserID) {
        this.header = new MessageHeader(maxLengthOfUserID);
        this.header.setClientType(ClientType.ANDROID.getType());
        this.header.setStartToken(MessageHeader.START_TOKEN);
        this.header.setUserID(userID);
        this.header.setDestUserID(targetUserID);
        this.header.setMessageID(messageID);
        this.header.setMessageType(MessageType.REQ_PING.getType());
    }

    @Override
    public ByteBuf serialize() throws Exception {
        return this.header.serialize();
    }


    @Override
    public MessageHeader getHeader() {
        return header;
    }

    /**
     * Replaces the header built by the constructor; serialize uses whichever header is set.
     */
    public void setHeader(MessageHeader header) {
        this.header = header;
    }

}
