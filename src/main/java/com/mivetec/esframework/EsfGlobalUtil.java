/*
 * Static helpers that forward global settings to RapidPassiveEngineCreator, such as the byte limit
 * on user ID length.
 */
package com.mivetec.esframework;

import com.mivetec.esframework.core.Basic.RapidPassiveEngineCreator;

public class EsfGlobalUtil {
	
	/**
	 * 设置最大UserId的字符长度。
	 * @param maxLen 
	 */
	public static void setMaxLengthOfUserId(byte maxLen)
	{
		RapidPassiveEngineCreator.SetMaxLengthOfUserID(maxLen);
	}

	public static void getVersion3() {

	}

}
