/*
 * Builds a request that carries one target user ID, with a header addressed to Consts.SYSTEM_ID.
 * Serialize puts the header in front of the body.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

/**
 * 请求将用户踢下线。
 *
 * Length           4byte
 * userID.length    4byte
 * userID
 * 总共: 8+M
 *
 */
class KickOutRequest implements OutgoingMessage {
	private MessageHeader header;
	private String targetUserID;

	public KickOutRequest(byte uid_maxlen, int messageID, String sendUserID, String targetUserID) {
		header = new MessageHeader(uid_maxlen);
		header.setClientType(ClientType.ANDROID.getType());
		header.setStartToken(MessageHeader.START_TOKEN);
		header.setUserID(sendUserID);
		header.setDestUserID(Consts.SYSTEM_ID);
		header.setMessageID(messageID);
		header.setMessageType(MessageType.REQ_KICK_OUT.getType());
		this.targetUserID = targetUserID;
	}

	@Override
	public ByteBuf serialize() throws Exception {
		ByteBuf body = BufferFactory.newBuffer();

		byte[] data;
		data = targetUserID.getBytes("utf-8");
		// bodyLen counts the ID's 4-byte prefix and its bytes, but not its own word, so the header
		// gets 4 more. For ID "ab", bodyLen is 6 and the header body length is 10.
		int bodyLen = 4 + data.length;
		body.writeInt(bodyLen);
		IoUtils.writeDataWithIntLen(body, data);

		header.setMessageBodyLen(4 + bodyLen);
		ByteBuf full = header.serialize();
		full.writeBytes(body);
		return full;
	}

	/**
	 * Gets and sets the target of the kick; the sender's ID lives in the header.
	 */
	public String getUserID() {
		return targetUserID;
	}

	public void setUserID(String userID) {
		this.targetUserID = userID;
	}

	@Override
	public MessageHeader getHeader() {
		return header;
	}

	public void setHeader(MessageHeader header) {
		this.header = header;
	}
}
