/*
 * Mutable holder of an IP string and an int port, with no validation.
 */
package com.mivetec.esframework.common;

public class AgileIPE {
	
	private String ip;
	
	private int port;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

}
