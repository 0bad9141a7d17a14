/*
 * Carries one numbered piece of file data in a message: the byte payload, its index, a package
 * type and a project ID. serialize() writes a header followed by the body, while deserialize()
 * reads only the body, so the header is supplied separately through setHeader.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class FilePackage implements OutgoingMessage, IncomingMessage {
	private MessageHeader header;
	private byte[] data;
	private byte index;

	private int packageType = 0;
	private String projectID;

	public FilePackage() {

	}

	/**
	 * Sends to Consts.SYSTEM_ID with package type 0.
	 */
	public FilePackage(byte maxUIDLen, int messageID, String userID, byte[] data, byte index, String projectID) {
		this(maxUIDLen, messageID, userID, Consts.SYSTEM_ID, data, index, 0, projectID);
	}

	/**
	 * Headers built here always carry the ANDROID client type and the FILE_PACKAGE message type.
	 */
	public FilePackage(byte maxUIDLen, int messageID, String userID, String destUserID, byte[] data, byte index,
			int packageType, String projectID) {
		header = new MessageHeader(maxUIDLen);
		header.setClientType(ClientType.ANDROID.getType());
		header.setStartToken(MessageHeader.START_TOKEN);
		header.setUserID(userID);
		header.setDestUserID(destUserID);
		header.setMessageID(messageID);
		header.setMessageType(MessageType.FILE_PACKAGE.getType());
		this.data = data;
		this.index = index;
		this.packageType = packageType;
		this.projectID = projectID;
	}

	public FilePackage(byte maxUIDLen, int messageID, String userID, String destUserID, byte[] data, byte index,
			String projectID) {
		this(maxUIDLen, messageID, userID, destUserID, data, index, 0, projectID);
	}

	@Override
	public void deserialize(ByteBuf is) throws IOException {
		// Skips the leading body length, then reads the fields in the order serialize() writes
		// them.
		is.readInt();
		int len = is.readInt();
		data = new byte[len];
		is.readBytes(data);
		index = is.readByte();
		packageType = is.readInt();
		projectID = IoUtils.readStrIntLen(is);

	}

	public byte[] getData() {
		return data;
	}

	@Override
	public MessageHeader getHeader() {

		return header;
	}

	public byte getIndex() {
		return index;
	}

	public int getPackageType() {
		return packageType;
	}

	public String getProjectID() {
		return projectID;
	}

	@Override
	public ByteBuf serialize() throws IOException, Exception {
		ByteBuf body = BufferFactory.newBuffer();
		// Counts every body byte after the leading length itself: 100 data bytes and a 2-byte
		// UTF-8 project ID give 4 + 100 + 1 + 4 + 4 + 2 = 115.
		int bodyLen = 4 + data.length + 1 + 4 + 4 + projectID.getBytes("utf-8").length;
		body.writeInt(bodyLen);

		IoUtils.writeDataWithIntLen(body, data);
		body.writeByte(index);
		body.writeInt(packageType);
		IoUtils.writeDataWithIntLen(body, projectID.getBytes("utf-8"));

		// The header length adds the 4-byte leading field, so 115 becomes 119.
		header.setMessageBodyLen(4 + bodyLen);
		ByteBuf ret = header.serialize();
		ret.writeBytes(body);
		return ret;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public void setHeader(MessageHeader header) {
		this.header = header;
	}

	public void setIndex(byte index) {
		this.index = index;
	}

	public void setPackageType(int type) {
		packageType = type;
	}

	public void setProjectID(String projectID) {
		this.projectID = projectID;
	}
}
