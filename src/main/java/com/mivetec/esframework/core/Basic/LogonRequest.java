/*
 * Builds the logon request that an Android client sends to the system ID. The constructor fills
 * the header. serialize encodes the authorized user, password and system token as UTF-8, each
 * prefixed by its int length, behind a body-length int. serialize also replaces blank fields with
 * empty strings in the object itself, so later getters return "" rather than null.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

/// <summary>
/// 登录请求
/// </summary>
class LogonRequest implements OutgoingMessage {
    
    /// <summary>
    /// 消息头
    /// </summary>
    private MessageHeader header;


    public LogonRequest(byte uidLen, int msgId, String uid, String authorizedUser, String systemToken,
                        String pwd) {

        header = new MessageHeader(uidLen);
        header.setClientType(ClientType.ANDROID.getType());
        header.setStartToken(MessageHeader.START_TOKEN);
        header.setUserID(uid);
        header.setDestUserID(Consts.SYSTEM_ID);
        header.setMessageID(msgId);
        header.setMessageType(MessageType.REQ_OR_RESP_LOGON.getType());
        this.pwd = pwd;
        this.authorizedUser = authorizedUser;
        this.systemToken = systemToken;

    }


    @Override
    public ByteBuf serialize() throws Exception {
        // Values that StringUtil.isBlank reports as blank become empty strings, so each field
        // still writes a zero length instead of failing on null.
        if (StringUtil.isBlank(pwd))
            pwd = "";
        if (StringUtil.isBlank(systemToken))
            systemToken = "";
        if (StringUtil.isBlank(authorizedUser))
            authorizedUser = "";
        byte[] pwdData = pwd.getBytes("utf-8");
        byte[] stData = systemToken.getBytes("utf-8");
        byte[] authUserData = authorizedUser.getBytes("utf-8");
        ByteBuf body = BufferFactory.newBuffer();
        // 4为Int类型的长度
        int bodyLen = 4 + authUserData.length + 4 + pwdData.length + 4 + stData.length;
        // Example: authorized user "ab", password "xyz" and an empty token give bodyLen 4 + 2 + 4
        // + 3 + 4 + 0 = 17, and a header body length of 21 including this int.
        body.writeInt(bodyLen);
        IoUtils.writeDataWithIntLen(body, authUserData);
        IoUtils.writeDataWithIntLen(body, pwdData);
        IoUtils.writeDataWithIntLen(body, stData);

        //全部消息包长度
        header.setMessageBodyLen(4 + bodyLen);

        //合并头部
        ByteBuf full = header.serialize();
        full.writeBytes(body);
        return full;
    }


    @Override
    public MessageHeader getHeader() {
        return header;
    }


    public void setHeader(MessageHeader header) {
        this.header = header;
    }

    /**
     * Written first in the body; when blank, serialize sends it as an empty string.
     */
    private String authorizedUser;

    
    /// <summary>
    /// 密码
    /// </summary>
    private String pwd;

    public String getPassword() {
        return pwd;
    }

    public void setPassword(String value) {
        pwd = value;
    }

    private String systemToken;

    
    /// <summary>
    /// 系统级Token
    /// </summary>
    public String getSystemToken() {
        return systemToken;
    }

    public void setSystemToken(String value) {
        systemToken = value;
    }

}
