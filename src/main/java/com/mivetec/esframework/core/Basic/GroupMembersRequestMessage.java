/*
 * Builds the request for a group's member list, addressed to the system ID, with the group ID as
 * UTF-8 bytes preceded by its length field.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

class GroupMembersRequestMessage implements OutgoingMessage {

	private MessageHeader header;
	private String groupId;

	public GroupMembersRequestMessage(byte uidLen, int messageID, String userID,
			String groupID) {
		this.header = new MessageHeader(uidLen);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setStartToken(MessageHeader.START_TOKEN);
		this.header.setUserID(userID);
		this.header.setDestUserID(Consts.SYSTEM_ID);
		this.header.setMessageID(messageID);
		this.header
				.setMessageType(MessageType.REQ_OR_RESP_GROUP_MEMBERS.getType());
		this.groupId = groupID;
	}

	@Override
	public ByteBuf serialize() throws Exception {
		ByteBuf body = BufferFactory.newBuffer();
		byte[] data = this.groupId.getBytes("utf-8");
		// For group ID "g1": bodyLen = 4 + 2 = 6, and the header's body length is 10 after adding
		// the leading int. A null groupId throws here.
		int bodyLen = 4 + data.length;
		body.writeInt(bodyLen);
		IoUtils.writeDataWithIntLen(body, data);
		this.header.setMessageBodyLen(4 + bodyLen);

		ByteBuf full = header.serialize();
		full.writeBytes(body);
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
