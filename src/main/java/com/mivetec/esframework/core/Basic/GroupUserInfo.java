/*
 * Decode-only pair of a group ID and a user ID. The leading length int is read and discarded, then
 * two length-prefixed strings follow, and both fields default to empty strings.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/**
 * 群组用户相关的操作的通用参数。
 * 
 * <pre>
 * length         4
 * groupID        4+N
 * userID         4+M
 * 总共: 12+N+M
 * </pre>
 * 
 */
class GroupUserInfo {

	public GroupUserInfo() {
	}
	
	public GroupUserInfo(String grID) {
		groupID = grID;
	}

	public GroupUserInfo(String grID, String userID) {
		this.groupID = grID;
		this.userID = userID;
	}

	public String groupID = "";
	public String userID = "";

	public void deserialize(ByteBuf buffer) throws IOException {
		buffer.readInt();
		groupID=IoUtils.readStrIntLen(buffer);
		userID=IoUtils.readStrIntLen(buffer);
	}
}
