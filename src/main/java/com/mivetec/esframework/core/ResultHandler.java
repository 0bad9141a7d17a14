package com.mivetec.esframework.core;

/**
 * 发送回调接口
 */
public interface ResultHandler {
	/**
	 * 当发送完毕，将调用该API。
	 * 
	 * @param result
	 *            true为发送成功，false为发送失败
	 * @param state
	 *            客户端自定义参数
	 */
	void onResult(boolean result, Object state);
}
