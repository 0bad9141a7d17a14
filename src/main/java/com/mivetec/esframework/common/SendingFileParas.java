/*
 * Chunking settings for sending a file: bytes per package (default 2048) and the wait between
 * packages in milliseconds (default 0, meaning no wait).
 */
package com.mivetec.esframework.common;

/**
 * 文件发送参数定义
 * 
 */
public class SendingFileParas {
	public SendingFileParas() {
		 
	}

	/**
	 * Values are stored unchecked; TransferingProject.getNextData uses the package size as the
	 * upper bound of each chunk.
	 */
	public SendingFileParas(int paramFilePackageSize, int paramSendingSpanInMSecs) {
		this.filePackageSize = paramFilePackageSize;
		this.sendingSpanInMSecs = paramSendingSpanInMSecs;
	}

	/**
	 * 一次发送的文件包的大小，默认为2048，单位为BYTE
	 */
	private int filePackageSize = 2048;

	/**
	 * 发送文件包的间隔（毫秒），0为不设间隔，默认为0
	 */
	private int sendingSpanInMSecs = 0;

	public int getFilePackageSize() {
		return this.filePackageSize;
	}

	public int getSendingSpanInMSecs() {
		return this.sendingSpanInMSecs;
	}

	public void setFilePackageSize(int filePackageSize) {
		this.filePackageSize = filePackageSize;
	}

	public void setSendingSpanInMSecs(int sendingSpanInMSecs) {
		this.sendingSpanInMSecs = sendingSpanInMSecs;
	}
}
