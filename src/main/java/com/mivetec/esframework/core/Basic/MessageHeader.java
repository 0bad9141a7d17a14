/*
 * Encodes and decodes the fixed-layout header that starts every message: a start byte, client
 * type, message type, message ID and body length, followed by sender and receiver IDs. Both ID
 * slots are sized by maxUserIDLength, which the constructor derives from the requested limit, so
 * both sides must build headers with the same limit. Outgoing messages fill in the fields with the
 * setters and then call serialize. Incoming code calls deserialize on a header built with the same
 * limit.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import org.apache.log4j.Logger;

/** 一条消息头部结构 不长度不一定 */
class MessageHeader {
	/**
	 * Default start marker; outgoing messages set it explicitly.
	 */
	public static byte START_TOKEN = 15;

	public byte getMaxLengthOfUserID() {
		return maxUserIDLength;
	}

	Logger logger = Logger.getLogger(MessageHeader.class);

	/* * 最大用户id长度 */ 
	private byte maxUserIDLength = 11;
	/* * 头部长度 */ 
	private int headerLength = 36;
	/* * 启示标识 */ 
	private byte startToken = START_TOKEN;
	/* * 客户端类型 */ 
	private byte clientType = ClientType.ANDROID.getType();
	/* * 消息类型,有关消息的定义在MessageType文件中 */ 
	private short messageType = 0;
	/* * 消息id */ 
	private int messageID;
	/* * 消息长度 */ 
	private int messageBodyLen;
	/* * 当前登录用户id */ 
	private String userID;
	/* * 消息接收方的用户id */ 
	private String destUserID ;
	
	/**
	 * initLengths replaces the defaults of 36 and 11 with values derived from uIdMaxLen.
	 */
	public  MessageHeader(byte uIdMaxLen) {  	
		initLengths(uIdMaxLen);
	}
	/**
	 * 返回消息头部的byte序列 用来发送给服务器
	 * @return
	 * @throws Exception
	 */
	public ByteBuf serialize() throws Exception {
		// Both IDs must be set before serializing; the check compares character counts against
		// maxUserIDLength.
		if (userID.length() > maxUserIDLength)
			throw new Exception("Length of UserID " + userID + " exceed limited !");

		if (destUserID.length() > maxUserIDLength)
			throw new Exception("Length of destUserID " + destUserID + " exceed limited !");

		ByteBuf buffer = BufferFactory.newBuffer();

		// The fixed part is 1 + 1 + 2 + 4 + 4 = 12 bytes.
		buffer.writeByte(startToken);
		buffer.writeByte(clientType);
		buffer.writeShort(messageType);	
		buffer.writeInt(messageID); 
		buffer.writeInt(messageBodyLen);
		
		// Each ID is written with maxUserIDLength as its slot size, so the header's size depends
		// on the value chosen in initLengths.
		IoUtils.writeDataWithByteLenFillZeo(buffer, userID.getBytes("utf-8"), maxUserIDLength);
		IoUtils.writeDataWithByteLenFillZeo(buffer, destUserID.getBytes("utf-8"), maxUserIDLength);

		return buffer;
	}
	/**
	 * 字节序列转换为对应的消息头
	 * @param buffer
	 * @throws IOException
	 */
	public void deserialize(ByteBuf buffer) throws IOException
	{
		// Fields are read in exactly the order serialize writes them, and the ID slots use this
		// header's maxUserIDLength.
		startToken = buffer.readByte();
		clientType = buffer.readByte();
		messageType = buffer.readShort();
		messageID = buffer.readInt();
		messageBodyLen = buffer.readInt();
		userID  = IoUtils.readStrByteLenFixLen(buffer, maxUserIDLength);
		destUserID = IoUtils.readStrByteLenFixLen(buffer, maxUserIDLength); 

	}
	public byte getStartToken() {
		return startToken;
	}
	public void setStartToken(byte startToken) {
		this.startToken = startToken;
	}
	public byte getClientType() {
		return clientType;
	}
	/**
	 * Indexes ClientType.values() with the raw byte, so a byte outside the enum's ordinals throws.
	 */
	public ClientType getClientType2() {
		return ClientType.values()[clientType];
	}

	public void setClientType(byte clientType) {
		this.clientType = clientType;
	}
	public short getMessageType() {
		return messageType;
	}
	public void setMessageType(short messageType) {
		this.messageType = messageType;
	}
	public int getMessageID() {
		return messageID;
	}
	public void setMessageID(int messageID) {
		this.messageID = messageID;
	}
	public int getMessageBodyLen() {
		return messageBodyLen;
	}
	public void setMessageBodyLen(int messageBodyLen) {
		this.messageBodyLen = messageBodyLen;
	}
	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public String getDestUserID() {
		return destUserID;
	}
	public void setDestUserID(String destUserID) {
		this.destUserID = destUserID;
	}
	/**
	 * Combines every wire field; the two lengths set by initLengths are left out, as they are in
	 * equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + clientType;
		result = prime * result + ((destUserID == null) ? 0 : destUserID.hashCode());
		result = prime * result + messageBodyLen;
		result = prime * result + messageID;
		result = prime * result + messageType;
		result = prime * result + startToken; 
		result = prime * result + ((userID == null) ? 0 : userID.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MessageHeader other = (MessageHeader) obj;
		if (clientType != other.clientType)
			return false;
		if (destUserID == null) {
			if (other.destUserID != null)
				return false;
		} else if (!destUserID.equals(other.destUserID))
			return false;
		if (messageBodyLen != other.messageBodyLen)
			return false; 
		if (messageID != other.messageID)
			return false;
		if (messageType != other.messageType)
			return false; 
		if (startToken != other.startToken)
			return false;
		if (userID == null) {
			if (other.userID != null)
				return false;
		} else if (!userID.equals(other.userID))
			return false;
		return true;
	}
	/**
	 * 初始化头部长度、userId最大长度等
	 * @param maxLen
	 */
	private void initLengths(byte maxLen) {
		if (maxLen < 1)
			throw new RuntimeException("maxLen must be greater than 0 !");
		
		if (maxLen > 255)
			throw new RuntimeException("maxLen must be less than 255 !");

		// header length is rounded up to a multiple of 4
		int all = maxLen * 2 + 12 + 2;
		int total = (all / 4) * 4;
		if (all % 4 > 0)
			total += 4;
		
		headerLength = total;
		// Derived back from the rounded length, so it can exceed the request: 10 gives (36 - 14) /
		// 2 = 11, while 11 gives all = 36 and stays 11.
		maxUserIDLength = (byte) ((headerLength - 14) / 2);
	}
	public int getMessageHeaderLength() {
		return headerLength;
	}
	
	@Override
	public String toString() {
		
		return "Type:"+this.messageType+" startToken:"+startToken+"clientType:"+this.clientType+
				"messageID"+this.messageID+"messageBodyLen"+this.messageBodyLen+"userID"+this.userID+"destUserID"+this.destUserID;
		
		
	}

}
