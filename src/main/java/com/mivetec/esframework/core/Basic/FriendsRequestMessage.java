/*
 * Builds the friends request sent to the system ID from this client. One constructor sets the
 * online flag and leaves the tag null; the other sets the tag and leaves the flag at 0. serialize
 * writes the header, then a body made of a length field, the flag byte and the tag bytes with
 * their length field.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

class FriendsRequestMessage implements OutgoingMessage {

	private MessageHeader header;
	private byte online;
	private String tag;

	public FriendsRequestMessage(byte uidLen, int messageID, String userID,
			boolean online) {
		this.header = new MessageHeader(uidLen);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setStartToken(MessageHeader.START_TOKEN);
		this.header.setUserID(userID);
		this.header.setDestUserID(Consts.SYSTEM_ID);
		this.header.setMessageID(messageID);
		this.header.setMessageType(MessageType.REQ_OR_RESP_FRIENDS.getType());
		if (online) {
			this.online = 1;
		} else
			this.online = 0;
	}

	public FriendsRequestMessage(byte uidLen, int messageID, String userID,
			String tag) {
		this.header = new MessageHeader(uidLen);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setStartToken(MessageHeader.START_TOKEN);
		this.header.setUserID(userID);
		this.header.setDestUserID(Consts.SYSTEM_ID);
		this.header.setMessageID(messageID);
		this.header.setMessageType(MessageType.REQ_OR_RESP_FRIENDS.getType());
		this.tag = tag;
	}

	@Override
	public ByteBuf serialize() throws Exception {
		ByteBuf body = BufferFactory.newBuffer();
		byte[] data = new byte[0];
		// A blank tag is sent as zero bytes.
		if (StringUtil.isNotBlank(tag)) {
			data = tag.getBytes("utf-8");
		}
		// For tag "ab": 2 bytes, so bodyLen = 1 + 4 + 2 = 7, and the header's body length is 11
		// because it also counts the leading length int.
		int bodyLen = 1 + 4 + data.length;
		body.writeInt(bodyLen);
		body.writeByte(online); // 1 为true,0为false
		IoUtils.writeDataWithIntLen(body, data);
		this.header.setMessageBodyLen(4 + bodyLen);
		ByteBuf full = header.serialize();
		full.writeBytes(body);
		// The buffer's capacity is trimmed to exactly the bytes written.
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
