/*
 * Encodes and decodes a group broadcast carrying optional info bytes, a group ID, an information
 * type and an optional tag. The constructors leave the header unset, so one of the setHeader
 * methods must run before serialize(), and deserialize() reads only the body.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class GroupMessage implements OutgoingMessage, IncomingMessage {

	public GroupMessage() {

	}

	public GroupMessage(String _groupID, int infoType, byte[] info, String Tag) {
		this.groupID = _groupID;
		this.info = info;
		this.infoType = infoType;
		this.tag = Tag;
	}

	public String groupID = "";

	public int infoType = 0;

	public byte[] info;

	public String tag = null;

	private MessageHeader header;

	@Override
	public void deserialize(ByteBuf is) throws IOException {
		is.readInt(); // bodylen
		int contentLen = is.readInt();
		if (contentLen > is.readableBytes()) {
			throw new IOException("invalid content length: " + contentLen);
		}
		// A negative length is the null info that serialize writes as -1.
		if (contentLen >= 0) {
			byte[] buffer = new byte[contentLen];
			is.readBytes(buffer);
			this.info = buffer;
		}
		groupID = IoUtils.readStrIntLen(is);
		infoType = is.readInt();
		tag = IoUtils.readStrIntLen(is);
	}

	@Override
	public MessageHeader getHeader() {
		return header;
	}

	@Override
	public void setHeader(MessageHeader header) {
		this.header = header;

	}

	/**
	 * Builds a header of the Broadcast type from the room message types, with the ANDROID client
	 * type.
	 */
	public void setHeader(byte maxUIDLen, int messageID, String userID, String destUserID) {
		header = new MessageHeader(maxUIDLen);
		header.setClientType(ClientType.ANDROID.getType());
		header.setStartToken(MessageHeader.START_TOKEN);
		header.setUserID(userID);
		header.setDestUserID(destUserID);
		header.setMessageID(messageID);
		header.setMessageType(DynamicGroupMessageTypeRoom.Broadcast);
	}

	@Override
	public ByteBuf serialize() throws Exception {
		ByteBuf body = BufferFactory.newBuffer();
		int bodyLen = 0;
		// The placeholder stays 0; the real length goes only into the header.
		body.writeInt(0); // bodyLen place

		// Unlike the other messages here, the count includes the leading int: null info, a 1-byte
		// group ID and a null tag give 4 + 4 + 5 + 4 + 4 = 21.
		bodyLen += 4;

		if (this.info == null) {
			body.writeInt(-1);
			bodyLen += 4;

		} else {
			IoUtils.writeDataWithIntLen(body, this.info);
			bodyLen += 4 + info.length;

		}
		byte[] groupIDData = groupID.getBytes("utf-8");
		IoUtils.writeDataWithIntLen(body, groupIDData);
		bodyLen += 4 + groupIDData.length;

		body.writeInt(infoType);
		bodyLen += 4;
		// A null tag is written as length -1 with no bytes.
		if (this.tag == null) {
			body.writeInt(-1);
			bodyLen += 4;
		} else {
			byte[] tagData = tag.getBytes("utf-8");
			IoUtils.writeDataWithIntLen(body, tagData);
			bodyLen += 4 + tagData.length;
		}

		this.header.setMessageBodyLen(bodyLen);

		ByteBuf ret = this.header.serialize();
		ret.writeBytes(body);
		return ret;
	}

}
