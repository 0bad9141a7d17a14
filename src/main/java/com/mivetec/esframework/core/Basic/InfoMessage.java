/*
 * Carries a typed byte payload in both directions: outgoing through serialize, incoming through
 * deserialize after the header has already been read and set. The body is an int body length, an
 * int content length (-1 for null content), the content bytes, and an int information type. The
 * constructors differ in how the header's message type and destination are chosen, and a null
 * target always becomes the system ID. buildResp turns a received request into its reply in place.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/**
 * Event物件，存储Event字组内容及EventType。
 */

class InfoMessage implements IncomingMessage, OutgoingMessage {
	private MessageHeader header;

	/**
	 * Set only by deserialize or the setter; serialize computes its own length and does not store
	 * it.
	 */
	private int bodyLen;

	/**
	 * Event字组内容
	 */
	private byte[] content;

	/**
	 * Event内容类型
	 */
	private int informationType;

	private BinaryInfo binInfo;

	public InfoMessage(byte uidLen, int messageID, String userID,
			int informationType, byte[] information, boolean isQuery,
			boolean needAck, boolean isPost) {
		this.header = new MessageHeader(uidLen);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setStartToken(MessageHeader.START_TOKEN);
		this.header.setUserID(userID);
		this.header.setDestUserID(Consts.SYSTEM_ID);
		this.header.setMessageID(messageID);

		// Flags are checked in order: isQuery wins over needAck, and needAck over isPost. For
		// example, isQuery and needAck both true give QUERY_SYNC; all three false give
		// NORMAL_MESSAGE_SYNC.
		if (isQuery)
			this.header.setMessageType(MessageType.QUERY_SYNC.getType());
		else if (needAck)
			this.header.setMessageType(MessageType.ACK_REQ.getType());
		else if (isPost)
			this.header.setMessageType(MessageType.NORMAL_MESSAGE_ASYNC
					.getType());
		else
			this.header
					.setMessageType(MessageType.NORMAL_MESSAGE_SYNC.getType());

		this.informationType = informationType;
		this.content = information;
	}

	public InfoMessage(byte uidLen, int messageID, String user,
			String targetUserID, int type, byte[] data) {
		this.header = new MessageHeader(uidLen);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setUserID(user);
		this.header
				.setDestUserID(targetUserID == null ? Consts.SYSTEM_ID
						: targetUserID);
		this.header.setMessageID(messageID);
		// This constructor always uses NORMAL_MESSAGE_ASYNC.
		this.header.setMessageType(MessageType.NORMAL_MESSAGE_ASYNC.getType());
		this.informationType = type;
		this.content = data;
	}

	public InfoMessage(byte uidLen, int messageID, String userID,
			String targetUserID, int informationType, byte[] information,
			MessageType type) {
		this.header = new MessageHeader(uidLen);
		this.header.setClientType(ClientType.ANDROID.getType());
		this.header.setUserID(userID);
		this.header
				.setDestUserID(targetUserID == null ? Consts.SYSTEM_ID
						: targetUserID);
		this.header.setMessageID(messageID);
		this.header.setMessageType(type.getType());
		this.informationType = informationType;
		this.content = information;
	}

	/**
	 * 构造函数。
	 * 
	 * @param targetUserID
	 *            目标用户ID，为null时发往服务器。
	 * @param informationType
	 *            消息类型。
	 * @param information
	 *            消息内容。
	 * @param isQuery
	 *            是否查询
	 * @param needAck
	 *            是否需要收到方发来回执
	 * @param isPost
	 *            是否不需要返回
	 */
	public InfoMessage(byte uidLen, int messageID, String userID,
			String targetUserID, int informationType, byte[] information,
			boolean isQuery, boolean needAck, boolean isPost) {
		// The delegated constructor sets the destination to the system ID, which is then replaced
		// by targetUserID when that is not null.
		this(uidLen, messageID, userID, informationType, information, isQuery,
				needAck, isPost);
		this.header
				.setDestUserID(targetUserID == null ? Consts.SYSTEM_ID
						: targetUserID);
	}

	public InfoMessage() {

	}

	public InfoMessage(byte[] binInfo) {
		this.binInfo = new BinaryInfo(binInfo);
	}

	@Override
	public ByteBuf serialize() throws Exception {
		ByteBuf body = BufferFactory.newBuffer();
		// Null content writes a length of -1 and empty content writes 0. For 5 content bytes,
		// bodyLen = 4 + 5 + 4 = 13, and the header's body length is 17.
		int contentLen = this.content == null ? 0 : this.content.length;
		int bodyLen = 4 + contentLen + 4;
		body.writeInt(bodyLen);
		body.writeInt(this.content == null ? -1 : this.content.length);
		if (contentLen > 0) {
			body.writeBytes(this.content);
		}
		body.writeInt(this.informationType);
		this.header.setMessageBodyLen(4 + bodyLen);
		ByteBuf full = header.serialize();
		full.writeBytes(body);
		return full;
	}

	/**
	 * 构建一个普通信息的回复体
	 * 
	 * @param binInfoBytes
	 * @return
	 */
	public InfoMessage buildResp(byte[] binInfoBytes) {
		// The reply swaps sender and destination and keeps the request's message ID so the
		// requester can match it. The message type is set only for QUERY_SYNC, which becomes
		// QUERY_RESP. This object is changed and returned, with content and type taken from the
		// parsed BinaryInfo.
		MessageHeader resp = new MessageHeader(this.header
				.getMaxLengthOfUserID());
		resp.setUserID(this.header.getDestUserID());
		resp.setDestUserID(this.header.getUserID());
		if (this.header.getMessageType() == MessageType.QUERY_SYNC.getType())
			resp.setMessageType(MessageType.QUERY_RESP.getType());

		resp.setMessageID(this.header.getMessageID());
		BinaryInfo bin = new BinaryInfo(binInfoBytes);
		this.content = bin.getContent();
		this.informationType = bin.getInformationType();
		this.header = resp;
		return this;
	}

	@Override
	public void deserialize(ByteBuf buffer) throws IOException {
		this.bodyLen = buffer.readInt();
		// A length of 0 or -1 reads no bytes and leaves content as it was.
		int contentLen = buffer.readInt();
		// A length larger than the readable bytes throws before any array is allocated.
		if (contentLen > buffer.readableBytes()) {
			throw new IndexOutOfBoundsException("content length " + contentLen
					+ " exceeds readable bytes " + buffer.readableBytes());
		}
		if (contentLen > 0) {
			content = new byte[contentLen];
			buffer.readBytes(content);
		}

		this.informationType = buffer.readInt();
	}

	@Override
	public MessageHeader getHeader() {
		return this.header;
	}

	@Override
	public void setHeader(MessageHeader header) {
		this.header = header;
	}

	public int getBodyLen() {
		return bodyLen;
	}

	public void setBodyLen(int bodyLen) {
		this.bodyLen = bodyLen;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public int getInformationType() {
		return informationType;
	}

	public void setInformationType(int informationType) {
		this.informationType = informationType;
	}
}
