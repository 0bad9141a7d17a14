/*
 * Pairs a TransferingProject with an interruption time and a transferred byte count so a transfer
 * can be resumed. The time stays null and the count stays 0 until set. The count is kept apart
 * from the project's own transferSize.
 */
package com.mivetec.esframework.common;

import java.util.Date;

/**
 * 续传项目
 * 
 */
public class ResumedProjectItem {
	/**
	 * Stores the given project reference, which setTransferingProject can replace later.
	 */
	public ResumedProjectItem(TransferingProject paramTransferingProject) {
		this.transferingProject = paramTransferingProject;
	}

	private Date disrupttedTime;
	private TransferingProject transferingProject;
	private long transferSize;

	/**
	 * 中断时间
	 * 
	 * @return
	 */
	public Date getDisrupttedTime() {
		return disrupttedTime;
	}

	/**
	 * 传输项目的详细信息
	 * 
	 * @return
	 */
	public TransferingProject getTransferingProject() {
		return transferingProject;
	}

	/**
	 * 文件传输的长度
	 * 
	 * @return
	 */
	public long getTransferSize() {
		return transferSize;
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
	 * 设置传输项目的详细信息
	 * 
	 * @param transferingProject
	 */
	public void setTransferingProject(TransferingProject transferingProject) {
		this.transferingProject = transferingProject;
	}

	/**
	 * 设置文件传输的长度
	 * 
	 * @param transferSize
	 */
	public void setTransferSize(long transferSize) {
		this.transferSize = transferSize;
	}
}
