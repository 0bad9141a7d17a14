/*
 * Pairs a LogonResult with a failure cause. The no-arg constructor leaves Failed and null, so an
 * unset response reads as failure.
 */
package com.mivetec.esframework.common;

public class LogonResponse {
	public LogonResponse()
	{}
	
	public LogonResponse(LogonResult result,String _failureCause)
	{
		this.result = result;
		this.failureCause = _failureCause;
	}
	
	private LogonResult result = LogonResult.Failed;
	public LogonResult getLogonResult(){
		return this.result;
	}

	private String failureCause=null;
	public String getFailureCause(){
		return this.failureCause;
	}
}
