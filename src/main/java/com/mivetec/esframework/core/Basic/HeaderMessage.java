package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.Consts;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/**
 * Outgoing message with an empty body. Subclasses such as GroupTagMessage reuse its header and
 * override serialize to add fields.
 */
class HeaderMessage implements OutgoingMessage {
	protected MessageHeader header;
	
	public HeaderMessage() {
	}
	
	public HeaderMessage(byte uidLen, int messageID, String userID,
			short messageType) {
		setHeader(uidLen, messageID, userID, messageType);
	}
	
	@Override
	public MessageHeader getHeader() {
		return header;
	}

	public void setHeader(byte uidLen, int messageID, String userID,
			short messageType) {
		// Without an explicit destination, the header is addressed to Consts.SYSTEM_ID.
		setHeader(uidLen, messageID, userID,Consts.SYSTEM_ID, messageType);
	}
	
	public void setHeader(byte uidLen, int messageID, String userID,String destUserID,
			short messageType) {
		// Each call builds a new header, so fields set on an earlier one are lost. Client type and
		// start token are not set here.
		header = new MessageHeader(uidLen);
		header.setUserID(userID);
		header.setDestUserID(destUserID);
		header.setMessageID(messageID);
		header.setMessageType(messageType);
	}

	@Override
	public ByteBuf serialize() throws IOException, Exception {
		ByteBuf body = BufferFactory.newBuffer();
		// The body is a single zero length word, so the header body length is 4.
		body.writeInt(0);
		header.setMessageBodyLen(4);
		ByteBuf full = header.serialize();
		full.writeBytes(body);
		return full;
	}
}
