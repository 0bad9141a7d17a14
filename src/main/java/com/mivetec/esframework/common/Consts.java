/*
 * Shared constants: a 128-length buffer size, a system ID string and a 2000 ms timeout.
 */
package com.mivetec.esframework.common;

public class Consts {

	public final static int DYNAMIC_BUFFER_LEN = 128;
	
	/**
	 * 系统ID标识
	 * 
	 */
	public final static String SYSTEM_ID = "_0";

	/**
	 * 超时(毫秒)
	 */
	public final static int OVERTIME = 2000;

}
