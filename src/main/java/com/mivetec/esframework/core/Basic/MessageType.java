package com.mivetec.esframework.core.Basic;

/// <summary>
/// 消息类型
/// </summary>
enum MessageType {
    /// <summary>
    /// 登录请求和登录响应
    /// </summary>
    REQ_OR_RESP_LOGON((short)0x70),
    /// <summary>
    /// 强制下线请求
    /// </summary>
    REQ_KICK_OUT((short)0x6C),
    /// <summary>
    /// 我自己的IP请求和响应
    /// </summary>
    REQ_OR_RESP_MY_IP((short)0x65),
    /// <summary>
    /// 在线用户列表请求和响应
    /// </summary>
    REQ_OR_RESP_ONLINE_USERS((short)0x6E),
    /// <summary>
    /// 指定用户在线判断请求和响应
    /// </summary>
    REQ_OR_RESP_IF_USER_ONLINE((short)0x6F),
    /// <summary>
    /// 请求服务器时间的PING
    /// </summary>
    REQ_PING((short)0x66),
    /// <summary>
    /// 服务器回复时间的PING的响应
    /// </summary>
    RESP_PING_ACK((short)0x67),
    /// <summary>
    /// 心跳
    /// </summary>
    REQ_HEART_BEAT((short)0x68),
    /// <summary>
    /// 通知本客户端帐号被迫下线
    /// </summary>
    BE_KICKED_OUT_NOTIFY((short)0x6D),
    /// <summary>
    /// 服务器通知客户端，有一个指定的客户端被迫下线
    /// </summary>
    BE_FORCED_OUT_NOTIFY((short)0x69),
    /// <summary>
    /// 请求自己在线的所有设备信息
    /// </summary>
    GetMyOnlineDevice((short)0x74),
    /// <summary>
    /// 好友设备上线和下线通知
    /// </summary>
    DeviceOnOfflineNotify((short)0x75),
    /// <summary>
    /// 普通异步数据包
    /// </summary>
    NORMAL_MESSAGE_ASYNC((short)0xC9),
    /// <summary>
    /// 普通同步数据包
    /// </summary>
    NORMAL_MESSAGE_SYNC((short)0xCA),
    /// <summary>
    /// query回应模式的请求
    /// </summary>
    QUERY_SYNC((short)0xCB),
    /// <summary>
    /// QUERY的响应
    /// </summary>
    QUERY_RESP((short)0xCC),
    /// <summary>
    /// ACK 的请求
    /// </summary>
    ACK_REQ((short)0xCD),
    /// <summary>
    /// ACK 的响应
    /// </summary>
    ACK_RESP((short)0xCE),
    /// <summary>
    /// 二进制数据
    /// </summary>
    BlobInformation((short)0xCF),
    /// <summary>
    /// rapidserver处理的blob数据
    /// </summary>
    BlobByRapidEngine((short)0xD0),


    /// <summary>
    /// rapidserver处理的blob数据，需要接收确认
    /// </summary>
    BlobByRapidEngineNeedEcho((short)0xD3),


    /// <summary>
    /// rapidserver处理的blob数据，接收确认通知
    /// </summary>
    BlobByRapidEngineEchoNotify((short)0xD4),

	/// <summary>
	/// rapidserver处理的blob数据，发送给特定设备
	/// </summary>
	BlobByRapidEngineToSpecialDevice((short) 0xD5),

    /// <summary>
    /// 开始发送文件
    /// </summary>
    FILE_BeginSendFile((short)0x12D),
    /// <summary>
    /// 拒绝或者同意接受文件请求
    /// </summary>
    FILE_REJECT_OR_ACCEPT_REQ((short)0x12E),
    /// <summary>
    /// 本次文件包
    /// </summary>
    FILE_PACKAGE((short)0x12F),
    /// <summary>
    /// 取消发送文件
    /// </summary>
    FILE_CANCEL_SEND((short)0x130),
    /// <summary>
    /// 取消接受文件
    /// </summary>
    FILE_CANCEL_RECEIVE((short)0x131),
    /// <summary>
    /// 文件接收被其他设备接受
    /// </summary>
    FILE_AnswerOnOtherDeviceNotify((short)0x134),
    /// <summary>
    /// 好友上线和下线通知
    /// </summary>
    FRIEND_ONLINE_NOTIFY((short)0x1F5),
    /// <summary>
    /// 好友列表请求和响应
    /// </summary>
    REQ_OR_RESP_FRIENDS((short)0x1F6),
    /// <summary>
    /// 其他群组成员上线通知
    /// </summary>
    GROUP_MENBER_ONLINE_NOTIFY((short)0x25A),
    /// <summary>
    /// 其他群组成员离开群组的通知
    /// </summary>
    GROUP_MENBER_OFFLINE_NOTIFY((short)0x259),
    /// <summary>
    /// 群组成员请求和响应
    /// </summary>
    REQ_OR_RESP_GROUP_MEMBERS((short)0x25B),
    /// <summary>
    /// 群组广播消息
    /// </summary>
    REQ_OR_NOTIFY_BROADCAST((short)0x25C),
    /// <summary>
    /// 群组广播blob消息
    /// </summary>
    REQ_OR_NOTIFY_BROADCAST_BLOB((short)0x25D),
    /// <summary>
    /// 我的联系人在线通知
    /// </summary>
    CONTACT_ONLINE((short)0x2BE),
    /// <summary>
    /// 我的联系人下线通知
    /// </summary>
    CONTACT_OFFLINE((short)0x2BD),


    /// <summary>
    /// 联系人请求
    /// </summary>
    REQ_RESP_CONTACTMATE((short)0x2BF),
    /// <summary>
    /// 联系人广播
    /// </summary>
    CONTACT_BroadcastByServer((short)0x2C0),

    /// <summary>
    /// 联系人广播blob
    /// </summary>
    CONTACT_BROADCAST_BLOB((short)0x2C1),

    /// <summary>
    /// 所有联系人的请求响应
    /// </summary>
    REQ_RESP_CONTACT((short)0x2C2);

    private short type;
    private MessageType(short value)
    {
        this.type = value;
    }
    public short getType()
    {
            return this.type;
    }
    public static MessageType getMessageTypeByCode(short code){
        for (MessageType li:MessageType.values()) {
            if(li.getType() == code){
                return li;
            }
        }
        return null;
    }
}
