/*
 * Incoming answer to a project request. After skipping the body length it reads an agree byte, a
 * client-type int and a length-prefixed project ID.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

class ProjectAnswer {
    private String projectID;

    public void deserialize(ByteBuf buffer) throws IOException {
        buffer.readInt(); // 跳过消息体长度
        this.agree = buffer.readByte() == 1;
        // The int is used as an index into ClientType.values(), so 0 picks the first constant; a
        // value outside that range throws ArrayIndexOutOfBoundsException.
        int type = buffer.readInt();
        this.answerType = ClientType.values()[type];
        projectID = IoUtils.readStrIntLen(buffer);
    }

    private boolean agree = false;

    public String getProjectID() {
        return projectID;
    }

    public void setProjectID(String projectID) {
        this.projectID = projectID;
    }

    public boolean isAgree() {
        return agree;
    }

    public void setAgree(boolean agree) {
        this.agree = agree;
    }

    public ClientType getAnswerType() {
        return answerType;
    }

    public void setAnswerType(ClientType answerType) {
        this.answerType = answerType;
    }

    private ClientType answerType = ClientType.DOT_NET;

}
