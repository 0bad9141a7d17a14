/*
 * Encodes and decodes a group action message: a header, then a body holding an action code,
 * optional content, a group ID, an information type and a tag. The message type is passed in by
 * the caller rather than fixed, and deserialize() reads only the body, leaving the header to
 * setHeader.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.ActionTypeOnChannelIsBusy;
import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class GroupActionMessage implements IncomingMessage, OutgoingMessage {

	private MessageHeader header;

	private int bodyLen;
	private ActionTypeOnChannelIsBusy action;
	private byte[] content;
	private String groupID;
	private int informationType;
	/**
	 * Never null after the full constructor, which turns a null tag into an empty string before
	 * serialize() encodes it.
	 */
	private String tag = "";

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public GroupActionMessage() {
	}

	public GroupActionMessage(byte maxUIDLen, int messageID, short groupActionMessageType, String userID,
			ActionTypeOnChannelIsBusy action, byte[] content, String groupID, int informationType, String tag,
			String destUserID) {
		header = new MessageHeader(maxUIDLen);
		header.setClientType(ClientType.ANDROID.getType());
		header.setStartToken(MessageHeader.START_TOKEN);
		header.setUserID(userID);
		header.setDestUserID(destUserID);
		header.setMessageID(messageID);
		header.setMessageType(groupActionMessageType);
		this.action = action;
		this.content = content;
		this.groupID = groupID;
		this.informationType = informationType;
		this.tag = tag == null ? "" : tag;
	}

	@Override
	public ByteBuf serialize() throws Exception {
		ByteBuf body = BufferFactory.newBuffer();
		byte[] groupIDData = groupID.getBytes("utf-8");
		byte[] tagData = tag.getBytes("utf-8");

		// Excludes its own leading int: with a 2-byte group ID, an empty tag and 3 bytes of
		// content it is 20 + 2 + 0 + 3 = 25, and the header receives 29.
		int bodyLength = 4 + 4 + 4 + groupIDData.length + 4 + 4 + tagData.length;
		if (content != null)
			bodyLength += content.length;
		body.writeInt(bodyLength);

		body.writeInt(action.getValue());
		// A null content is written as length -1 with no bytes, which the fixed 4 + 4 + 4 already
		// counts.
		if (content == null)
			body.writeInt(-1);
		else
			IoUtils.writeDataWithIntLen(body, content);
		IoUtils.writeDataWithIntLen(body, groupIDData);
		body.writeInt(informationType);
		IoUtils.writeDataWithIntLen(body, tagData);

		header.setMessageBodyLen(4 + bodyLength);
		ByteBuf ret = header.serialize();
		ret.writeBytes(body);
		return ret;
	}

	@Override
	public void deserialize(ByteBuf is) throws IOException {

		// Keeps the sender's body length for getBodyLen instead of discarding it.
		this.bodyLen = is.readInt();

		int actionType = is.readInt();
		action = ActionTypeOnChannelIsBusy.getActionTypeByCode(actionType);

		int contentLength = is.readInt();
		// Content is read only for a positive length no larger than the remaining bytes; 0 or -1
		// leaves content as it was, null on a fresh instance.
		if (contentLength > 0) {
			if (contentLength > is.readableBytes()) {
				throw new IOException("invalid content length: " + contentLength);
			}
			content = new byte[contentLength];
			is.readBytes(content);
		}

		this.groupID = IoUtils.readStrIntLen(is);
		this.informationType = is.readInt();
		this.tag = IoUtils.readStrIntLen(is);
	}

	public int getBodyLen() {
		return bodyLen;
	}

	public void setBodyLen(int bodyLen) {
		this.bodyLen = bodyLen;
	}

	public ActionTypeOnChannelIsBusy getAction() {
		return action;
	}

	public void setAction(ActionTypeOnChannelIsBusy action) {
		this.action = action;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public int getInformationType() {
		return informationType;
	}

	public void setInformationType(int infoType) {
		this.informationType = infoType;
	}

	@Override
	public MessageHeader getHeader() {
		return header;
	}

	@Override
	public void setHeader(MessageHeader header) {
		this.header = header;
	}

}
