/*
 * Describes a group by ID, tag and member IDs, with public fields and a body decoder.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GroupInformation {
	public GroupInformation(){
		
	}

	public GroupInformation(String ID, String Tag, List<String> Members) {
		this.ID = ID;
		this.Tag = Tag;
		this.Members = Members;
	}

	public String ID;
	public List<String> Members;
	public String Tag;
	
	public void deserialize(ByteBuf is) throws IOException
	{
		is.readInt(); //body length place
		this.ID = IoUtils.readStrIntLen(is);
		this.Members = new ArrayList<String>();
		// Reads the member count and then that many strings; a count of 0 or less leaves Members
		// empty.
		int userIDCount= is.readInt();
		for (int i= 0;i<userIDCount;++i)
		{
			this.Members.add(IoUtils.readStrIntLen(is));
		}

		this.Tag = IoUtils.readStrIntLen(is);		
	}
}
