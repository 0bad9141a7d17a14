/*
 * Holds the connection settings shared by the client: server host and port, the system token, the
 * current login ID, timing values and the maximum user ID length. A shared instance comes from
 * getSingleton(), built by the private constructor with no host or port, while the public
 * constructor builds separate instances.
 */
package com.mivetec.esframework.core.Basic;

class ClientConfig {
	private ClientConfig() {

	}

	private static ClientConfig instance = new ClientConfig();

	public static ClientConfig getSingleton() {
		return instance;
	}

	/**
	 * Has no setter, so it keeps the default value 0.
	 */
	private byte messageHeaderLength;

	public byte getMessageHeaderLength() {
		return messageHeaderLength;
	}

	public String getSystemToken() {
		return systemToken;
	}

	public void setSystemToken(String systemToken) {
		this.systemToken = systemToken;
	}

	private String systemToken;

	private String host;

	private int port;
	private int messageTimeOut = 30;
	private int heartBeatInterval = 5;
	private int reconnectInterval = 5;

	public int getHeartBeatInterval() {
		return heartBeatInterval;
	}

	public void setHeartBeatInterval(int heartBeatInterval) {
		this.heartBeatInterval = heartBeatInterval;
	}

	public int getReconnectInterval() {
		return reconnectInterval;
	}

	public void setReconnectInterval(int reconnectInterval) {
		this.reconnectInterval = reconnectInterval;
	}

	public ClientConfig(String host, int port) {
		this.host = host;
		this.port = port;

	}

	/**
	 * Defaults to 13; ClientConnection passes it into every MessageHeader and derives the frame
	 * decoder's length adjustment from it, so changing it changes how incoming frames are split.
	 */
	private byte maxLengthOfUserId = 13;

	private String currentLoginId;

	public String getCurrentLoginId() {
		return currentLoginId;
	}

	public void setCurrenLoginId(String currenLoginId) {
		this.currentLoginId = currenLoginId;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getMessageTimeOut() {
		return messageTimeOut;
	}

	public void setMessageTimeOut(int messageTimeOut) {
		this.messageTimeOut = messageTimeOut;
	}

	public byte getMaxLengthOfUserId() {
		return maxLengthOfUserId;
	}

	public void setMaxLengthOfUserId(byte maxLengthOfUserid) {
		this.maxLengthOfUserId = maxLengthOfUserid;
	}

}
