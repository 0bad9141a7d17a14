/*
 * Builds an outgoing contact request/response addressed from userID to Consts.SYSTEM_ID, carrying
 * either an online flag or a tag. serialize writes the body first so its length is known, stores
 * that length in the header, and then appends the body to the serialized header.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

class ContactReqRespMessage implements OutgoingMessage {

	private MessageHeader header;
	private String tag;
	private byte online;

	/**
	 * Leaves tag null, so the body carries the online byte and an empty tag.
	 */
	public ContactReqRespMessage(byte uidLen, int messageID, String userID, boolean online) {
		header = new MessageHeader(uidLen);
		header.setClientType(ClientType.ANDROID.getType());
		header.setStartToken(MessageHeader.START_TOKEN);
		header.setUserID(userID);
		header.setDestUserID(Consts.SYSTEM_ID);
		header.setMessageID(messageID);
		header.setMessageType(MessageType.REQ_RESP_CONTACT.getType());
		if (online) {
			this.online = 1;
		} else {
			this.online = 0;
		}
	}
	
	/**
	 * Leaves online at its default 0.
	 */
	public ContactReqRespMessage(byte uidLen, int messageID, String userID, String tag) {
		header = new MessageHeader(uidLen);
		header.setClientType(ClientType.ANDROID.getType());
		header.setStartToken(MessageHeader.START_TOKEN);
		header.setUserID(userID);
		header.setDestUserID(Consts.SYSTEM_ID);
		header.setMessageID(messageID);
		header.setMessageType(MessageType.REQ_RESP_CONTACT.getType());
		this.tag = tag;
	}

	@Override
	public ByteBuf serialize() throws Exception {
		ByteBuf body = BufferFactory.newBuffer();
		
		byte[] data = new byte[0];
		if (StringUtil.isNotBlank(this.tag))
			data = this.tag.getBytes("utf-8");
		
		// Counts the online byte, the 4-byte tag length and the tag bytes; for a tag "ab" this
		// gives 1 + 4 + 2 = 7.
		int bodyLen = 1/* onlineStatus */+ 4 + data.length;
		body.writeInt(bodyLen);
		body.writeByte(this.online); // online status
		IoUtils.writeDataWithIntLen(body, data);
		// Adds 4 for the bodyLen int written first, so the example above gives 11.
		this.header.setMessageBodyLen(4 + bodyLen);

		ByteBuf full = header.serialize();
		full.writeBytes(body);
		// Trims capacity to the written bytes, so the buffer holds exactly header plus body.
		full.capacity(full.writerIndex());
		return full;
	}

	@Override
	public MessageHeader getHeader() {
		return header;
	}

	public void setHeader(MessageHeader header) {
		this.header = header;
	}

}
