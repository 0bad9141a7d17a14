/*
 * Carries a group ID and a tag as two length-prefixed UTF-8 strings after a leading int. Serialize
 * puts the header in front of the body.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/**
 * <pre>
 * length         4
 * groupID        4+N
 * tag            4+M
 * 总共: 12+N+M
 * </pre>
 * 
 */
class GroupTagMessage extends HeaderMessage {

	public GroupTagMessage() {
	}
	
	public GroupTagMessage(String grID, String tag) {
		this.groupID = grID;
		this.tag = tag;
	}

	public String groupID = "";
	public String tag = "";

	public void deserialize(ByteBuf buffer) throws IOException {
		buffer.readInt();
		groupID=IoUtils.readStrIntLen(buffer);
		tag=IoUtils.readStrIntLen(buffer);
	}
	
	@Override
	public ByteBuf serialize() throws Exception {
		ByteBuf body = BufferFactory.newBuffer();

		int bodyLen = 0;
		// The length word is written as 0, but its 4 bytes still count. With groupID "g1" and tag
		// "t", the body is 4 + 6 + 5 = 15 bytes.
		body.writeInt(0);
		bodyLen += 4;

		byte[] groupIDData = groupID.getBytes("utf-8");
		IoUtils.writeDataWithIntLen(body, groupIDData);
		byte[] tagData = tag.getBytes("utf-8");
		IoUtils.writeDataWithIntLen(body, tagData);

		bodyLen += 4 + groupIDData.length;
		bodyLen += 4 + tagData.length;
		
		header.setMessageBodyLen(bodyLen);
		ByteBuf full = header.serialize();
		full.writeBytes(body);
		return full;
	}
}
