/*
 * Holds a user ID and whether that user quits the group on going offline, which defaults to true.
 * deserialize reads a skipped int, a boolean and a length-prefixed string.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class GroupJoinInfo {
   public String userID;
    public GroupJoinInfo() {
    }

    public GroupJoinInfo(String _userID, boolean _quitGroupWhenOffline) {
        this.userID = _userID;
        this.quitGroupWhenOffline = _quitGroupWhenOffline;
    }


    public boolean quitGroupWhenOffline = true;



    public void deserialize(ByteBuf buffer) throws IOException {
       // The leading int is consumed only to move past it, so that the following fields line up.
       buffer.readInt();
        this.quitGroupWhenOffline = buffer.readBoolean();
        this.userID = IoUtils.readStrIntLen(buffer);
    }

}
