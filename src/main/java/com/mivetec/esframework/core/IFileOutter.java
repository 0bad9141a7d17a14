package com.mivetec.esframework.core;

import com.mivetec.esframework.common.SendingFileParas;
import com.mivetec.esframework.common.TransferingProject;

import java.util.List;

/**
 * The ID that beginSendFile returns is the key for reject, cancel and getTransferingProject. The
 * three-argument form takes no SendingFileParas, and the two-argument beginReceiveFile leaves
 * overwrite unspecified. Reject answers an incoming request, while cancel stops a transfer. The
 * ...About methods act on every transfer with one client.
 */
public interface IFileOutter {
	
	/**
	 * 开始发送
	 * @param destUserID 接受者ID
	 * @param filePath 文件路径
	 * @param fileParas 文件参数 
	 * @param comment 文件注释
	 * @return 发送的工程ID
	 */
	String beginSendFile(final String destUserID, final String filePath, final SendingFileParas fileParas,final String comment);

	/**
	 * 开始发送
	 * @param destUserID 接受者ID
	 * @param filePath 文件路径
	 * @param comment 文件注释
	 * @return 发送工程ID
	 */
	String beginSendFile(String destUserID, String filePath,String comment);

	/**
	 * 接受文件
	 * @param projectId 发送文件工程ID
	 * @param localPathToSaveFile 文件保存路径
	 */
	void beginReceiveFile(String projectId, String localPathToSaveFile);

	/**
	 * 接受文件
	 * @param projectId 发送文件工程ID
	 * @param localPathToSaveFile 文件保存路径
	 * @param overWrite 是否覆盖
	 */
	void beginReceiveFile(String projectId, String localPathToSaveFile, boolean overWrite);

	/**
	 * 拒绝文件传输
	 * @param projectId 工程ID
	 */
	void rejectFile(String projectId);

	/**
	 * 拒绝接受文件（带取消原因）
	 * @param projectId 工程ID
	 * @param message 拒绝的原因
	 */
	void rejectFile(String projectId, String message);

	/**
	 * 获取文件发送的工程项目
	 * @param clientID 客户端标识
	 * @return 发送的工程项目标识
	 */
	List<String> getTransferingAbout(String clientID);

	/**
	 * 获取传输项目
	 * @param projectId 工程标识
	 * @return 传输项目实体
	 */
	TransferingProject getTransferingProject(String projectId);

	/**
	 * 取消文件传输
	 * @param projectId 取消的工程标识
	 */
	void cancelTransfering(String projectId);

	/**
	 * 取消文件传输（传递取消原因）
	 * @param projectId 工程ID
	 * @param message  取消原因
	 */
	void cancelTransfering(String projectId, String message);

	/**
	 * 取消文件传输
	 * @param clientID  客户端标识
	 */
	void cancelTransferingAbout(String clientID);
	
	/**
	 * 取消所有传输
	 */
	void cancelAllTransfering();
	
	/**
	 * 设置文件事件响应器
	 * @param fileEventListener 文件事件响应器
	 */
	void setFileEventListener(FileEventListener fileEventListener);

}
