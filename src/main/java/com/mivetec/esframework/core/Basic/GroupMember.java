/*
 * Holds a group's information and a member's user ID; deserialize skips a leading int, then reads
 * a GroupInformation and an int-length-prefixed user ID string.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class GroupMember {

	public GroupMember() {

	}

	public GroupMember(String grID) {

	}

	public GroupMember(GroupInformation gi, String userID) {

		this.groupInfo = gi;
		this.userID = userID;

	}

	public GroupInformation groupInfo;

	public String userID = "";

	public void deserialize(ByteBuf src) throws IOException {

		src.readInt();

		GroupInformation group = new GroupInformation();
		group.deserialize(src);
		this.groupInfo = group;

		this.userID = IoUtils.readStrIntLen(src);

	}

}
