/*
 * Mutable record of an interrupted file transfer, holding what a resume needs: sender, accepter
 * and project IDs, original and local paths, timestamps, chunk size, current chunk index, and
 * total and transferred sizes. Defaults are the creation time as the interruption time, 20 × 1024
 * = 20480-byte chunks and index 1. Setters store values as given; only getFileName derives
 * anything.
 */
package com.mivetec.esframework.common;

import java.io.File;
import java.util.Date;

/**
 * 文件续传的时候的文件项
 * 
 */
public class ResumedFileItem {
	/**
	 * 文件发送者ID
	 */
	private String senderID;

	/**
	 * 接受者ID
	 */
	private String acceptID;

	/**
	 * 当前工程ID
	 */
	private String projectID;

	/**
	 * 文件名称
	 */
	private String fileName;

	/**
	 * 原始文件路径
	 */
	private String originFilePath;

	/**
	 * 原始文件最后更新时间
	 */
	private Date originFileLastUpdateTime;

	/**
	 * 中断时间
	 */
	private Date disrupttedTime = new Date();

	/**
	 * 每一个文件项的字节长度
	 */
	private int fileItemSize = 20 * 1024;

	/**
	 * 本地文件保存路径
	 */
	private String localFileSavePath;

	/**
	 * 本地临时文件保存路径
	 */
	private String localTempFileSavePath;

	/**
	 * 当前第几个文件项
	 */
	private int index = 1;

	/**
	 * 文件大小
	 */
	private Long fileSize;

	/**
	 * 文件传输的长度
	 */
	private long transferSize;

	public String getAcceptID() {
		return acceptID;
	}

	public Date getDisrupttedTime() {
		return disrupttedTime;
	}

	public int getFileItemSize() {
		return fileItemSize;
	}

	/**
	 * Derives the name lazily from originFilePath as the text after the last File.separator, then
	 * caches it; with '/' as the separator, '/data/in/report.pdf' gives 'report.pdf'. A path
	 * lacking the platform separator comes back whole. If originFilePath is also null, this throws
	 * NullPointerException.
	 */
	public String getFileName() {
		if (fileName == null)
			this.fileName = this.originFilePath.substring(this.originFilePath
					.lastIndexOf(File.separator) + 1);

		return fileName;
	}

	/**
	 * Boxed Long that stays null until setFileSize is called, so unboxing it earlier throws
	 * NullPointerException.
	 */
	public Long getFileSize() {
		return fileSize;
	}

	public int getIndex() {
		return index;
	}

	public String getLocalFileSavePath() {
		return localFileSavePath;
	}

	public String getLocalTempFileSavePath() {
		return localTempFileSavePath;
	}

	public Date getOriginFileLastUpdateTime() {
		return originFileLastUpdateTime;
	}

	public String getOriginFilePath() {
		return originFilePath;
	}

	public String getProjectID() {
		return projectID;
	}

	public String getSenderID() {
		return senderID;
	}

	public long getTransferSize() {
		return transferSize;
	}

	/**
	 * 设置接受者ID
	 * 
	 * @param acceptID
	 */
	public void setAcceptID(String acceptID) {
		this.acceptID = acceptID;
	}

	/**
	 * 设置中断时间
	 * 
	 * @param disrupttedTime
	 */
	public void setDisrupttedTime(Date disrupttedTime) {
		this.disrupttedTime = disrupttedTime;
	}

	/**
	 * 设置每一个文件项的字节长度
	 * 
	 * @param fileItemSize
	 */
	public void setFileItemSize(int fileItemSize) {
		this.fileItemSize = fileItemSize;
	}

	/**
	 * 设置文件名称
	 * 
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		// An explicit name overrides derivation; passing null makes the next getFileName derive
		// the name again from originFilePath.
		this.fileName = fileName;
	}

	/**
	 * 设置文件大小
	 * 
	 * @param fileSize
	 */
	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * 设置当前第几个文件项
	 * 
	 * @param index
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * 设置本地文件保存路径
	 * 
	 * @param localFileSavePath
	 */
	public void setLocalFileSavePath(String localFileSavePath) {
		this.localFileSavePath = localFileSavePath;
	}

	/**
	 * 设置本地临时文件保存路径
	 * 
	 * @param localTempFileSavePath
	 */
	public void setLocalTempFileSavePath(String localTempFileSavePath) {
		this.localTempFileSavePath = localTempFileSavePath;
	}

	/**
	 * 设置原始文件最后更新时间
	 * 
	 * @param originFileLastUpdateTime
	 */
	public void setOriginFileLastUpdateTime(Date originFileLastUpdateTime) {
		this.originFileLastUpdateTime = originFileLastUpdateTime;
	}

	/**
	 * 设置原始文件路径
	 * 
	 * @param originFilePath
	 */
	public void setOriginFilePath(String originFilePath) {
		// Changing the path after a name was derived does not refresh the cached name.
		this.originFilePath = originFilePath;
	}

	/**
	 * 设置当前工程ID
	 * 
	 * @param projectID
	 */
	public void setProjectID(String projectID) {
		this.projectID = projectID;
	}

	/**
	 * 设置发送者ID
	 * 
	 * @param senderID
	 */
	public void setSenderID(String senderID) {
		this.senderID = senderID;
	}

	/**
	 * 设置传输文件的长度
	 * 
	 * @param transferSize
	 */
	public void setTransferSize(long transferSize) {
		this.transferSize = transferSize;
	}
}
