/*
 * Device and endpoint kinds, each carrying a byte code from 0 to 9 in declaration order, read
 * through getType.
 */
package com.mivetec.esframework.core;

public enum ClientType {
	
	/**
	 * 服务端
	 */
	ServerSide((byte)0),
	
	/**
	 * C#客户端
	 */
	DOT_NET((byte)1),
	
	/**
	 * 安卓客户端
	 */
	ANDROID((byte)2),

	/**
	 * WebSocket
	 */
	WebSocket((byte)3),
	
	/**
	 * IOS客户端
	 */
	IOS((byte)4),
	
	/**
	 * 未定义
	 */
	NotDef((byte)5),
	
	/**
	 * C#客户端
	 */
	Xamarin((byte)6),
	
	/**
	 * WebSocket2
	 */
	WebSocket_SSL((byte)7),
	
	/**
	 * 微信小程序
	 */
	WxSocket((byte)8),
	
	/**
	 * 其他类型
	 */
	OTHER((byte)9),

	
	;

	private byte type;
	ClientType(byte type) {
		this.type=type;
	}
	
	/**
	 * No lookup from a code back to its constant is defined here.
	 */
	public byte getType(){
		return type;
	}
}
