package com.mivetec.esframework.core;

import com.mivetec.esframework.common.TransferingProject;

/**
 * Request, response and start events pass the whole TransferingProject. Progress, disruption and
 * completion pass only the project ID.
 */
public interface FileEventListener {

	/**
	 * 收到文件请求
	 * 
	 * @param proj 文件发送对象
	 */
	void fileRequestReceived(TransferingProject proj);

	/**
	 * 文件请求应答
	 * @param proj 文件发送对象
	 * @param isAccept 是否接受
	 */
	void fileResponseReceived(TransferingProject proj, boolean isAccept);
	
	/**
	 * 当文件开始发送
	 * @param proj 文件发送对象
	 */
	void fileTransStarted(TransferingProject proj);

	/**
	 * 当文件续传开始
	 * @param proj
	 */
	void fileResumedTransStarted(TransferingProject proj);
	
	/**
	 * 文件发送进度
	 * @param projectID 工程ID
	 * @param sendedSize 发送的文件大小
	 * @param totalFileSize 文件的总大小
	 */
	void fileSendedProgress(String projectID, long sendedSize, long totalFileSize);
	
	/**
	 * 当传输错误发生
	 * @param projectId 工程ID
	 * @param errorType 发生的错误类型
	 * @param message 错误消息
	 */
	void fileTransDisruptted(String projectId, FileTransDisrupttedType errorType,String message);

	/**
	 * 当文件传输完毕
	 * @param projectId 工程ID
	 */
	void fileTransCompleted(String projectId);
	
	/**
	 * Constants have no explicit codes; adding new ones at the end keeps existing ordinal() values
	 * unchanged.
	 */
	public enum FileTransDisrupttedType
	{
		RejectAccepting,
		ActiveCancel,
		DestCancel,
		DestOffline,
		ReliableP2PChannelClosed,
		SelfOffline,
		InnerError,
		DestInnerError,
		NetworkSpeedSlow,
		ReadFileBlocked,
		SendThreadNotStarted,
		Timeout4FirstPackage,
		AnswerFileRequestOnOtherDevice,
	}
}
