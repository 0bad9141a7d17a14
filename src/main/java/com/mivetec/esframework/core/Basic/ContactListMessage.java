/*
 * Decodes a body made of a length word, a user count and that many length-prefixed strings into a
 * list of user IDs.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * length           4byte
 * userlist
 * 		userlist.len    4byte
 *      userlist.data
 * </pre>
 *
 */
class ContactListMessage implements IncomingMessage{

	private MessageHeader header;
	private int bodyLen;
	private List<String> userList;

	@Override
	public void deserialize(ByteBuf buffer) throws IOException {
		bodyLen=buffer.readInt();
		int listCount=buffer.readInt();
		// Each entry needs at least its 4-byte prefix, so a count above readable/4 cannot fit and
		// is rejected before reading. For example, 10 readable bytes allow at most 2 entries. A
		// negative count gives an empty list.
		if (listCount > buffer.readableBytes() / 4) {
			throw new IOException("user list count " + listCount + " exceeds readable bytes " + buffer.readableBytes());
		}
		userList=new ArrayList<>();
		for (int i = 0; i <listCount; i++) {
			userList.add(IoUtils.readStrIntLen(buffer));
		}
	}

	public int getBodyLen() {
		return bodyLen;
	}

	public void setBodyLen(int bodyLen) {
		this.bodyLen = bodyLen;
	}

	public List<String> getUserList() {
		return userList;
	}

	public void setUserList(List<String> userList) {
		this.userList = userList;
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
