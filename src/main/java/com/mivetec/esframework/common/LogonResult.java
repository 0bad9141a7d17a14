/*
 * Logon outcomes: success, failure, already logged on, and version mismatch.
 */
package com.mivetec.esframework.common;

public enum LogonResult {
    
	/**
	 * 成功
	 */
    Succeed,
    
	/**
	 * 失败
	 */
    Failed,
    
	/**
	 * 用户ID或者令牌字符串已经登陆
	 */
    HadLoggedOn,
    
	/**
	 * ESF版本不匹配
	 */
    VersionMismatched
}
