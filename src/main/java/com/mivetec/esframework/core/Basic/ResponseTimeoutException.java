/*
 * Unchecked exception whose message is always "response timeout".
 */
package com.mivetec.esframework.core.Basic;

class ResponseTimeoutException extends RuntimeException {

	private static final long serialVersionUID = -4018407465929343532L;

	public ResponseTimeoutException() {
		super("response timeout");
	}

}
