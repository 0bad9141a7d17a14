/*
 * Tracks one file transfer: the parties, paths, sizes, progress and chunking parameters. On the
 * sending side, getNextData is called repeatedly. Each call reopens the file, seeks to
 * transferSize, reads one chunk no larger than fileParas' package size, then advances transferSize
 * and the wrapping index. Once transferSize equals fileSize, the next call sets finish and returns
 * an empty array. ProjectCancelled is volatile, so a cancel written on one thread is seen on
 * others.
 */
package com.mivetec.esframework.common;

import com.mivetec.esframework.core.ClientType;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 传输项目
 * 
 */
public class TransferingProject {

	/**
	 * 文件要存入的流
	 */
	public FileOutputStream StreamReceived = null;

	/**
	 * 本工程是否被取消
	 */
	public volatile boolean ProjectCancelled = false;

	public boolean isSend() {
		return send;
	}

	public boolean isProjectCancelled() {
		return ProjectCancelled;
	}

	private String projectId;

	private String filePath;

	private String fileName;

	private String sender;

	private String accepter;

	private String localSavePath;

	private long fileSize;

	private long transferSize;

	private String comment;

	private ClientType destClientType = ClientType.DOT_NET;

	/**
	 * True on the sending side; getDestUserID uses it to pick the peer.
	 */
	private boolean send = false;

	private long lastCheckTime = System.currentTimeMillis();

	/**
	 * Returns true at most once per 1000 ms and resets the timestamp only then: checks at 400 ms
	 * and 1100 ms after a reset give false, then true.
	 */
	public boolean isSecondPast() {
		long delt = System.currentTimeMillis() - lastCheckTime;
		if (delt < 1000) {
			return false;
		} else {
			lastCheckTime = System.currentTimeMillis();
			return true;
		}
	}

	/**
	 * Chunk counter advanced by getNextData: it starts at 0, counts 1 to 255, then wraps to 0.
	 */
	private short index;

	public short getIndex() {
		return index;
	}

	/**
	 * 传输是否完成
	 */
	private boolean finish = false;

	private SendingFileParas fileParas;

	/**
	 * 传输项目
	 * 
	 * @param paramProjectId
	 *            项目ID
	 * @param paramFilePath
	 *            文件地址
	 * @param paramSender
	 *            发送者
	 * @param paramAccepter
	 *            接受者
	 * @param totalSize
	 *            文件大小
	 * @param comment
	 *            注释
	 * @param _isSend
	 *            是否为发送方
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public TransferingProject(String paramProjectId, String paramFilePath,
			String paramSender, String paramAccepter,long totalSize, String comment, boolean _isSend)
			throws FileNotFoundException, IOException {

		this.projectId = paramProjectId;
		this.filePath = paramFilePath;
		this.sender = paramSender;
		this.accepter = paramAccepter;
		this.comment = comment;
		this.send = _isSend;
		
		// Takes the text after the last '/' if there is one, else after the last backslash, so
		// 'dir/x.bin' gives 'x.bin'. A path with neither separator stays whole because lastIndexOf
		// returns -1.
		if(paramFilePath.contains("/")) {
			this.fileName = paramFilePath.substring(paramFilePath.lastIndexOf("/") + 1);
		}else {
			this.fileName = paramFilePath.substring(paramFilePath.lastIndexOf("\\") + 1);
		}
		

		// The default 2048-byte package size with no wait, until setFileParas is called.
		if (fileParas == null)
			fileParas = new SendingFileParas();

		// The size comes from the caller, not from the file on disk.
		this.fileSize = totalSize;
	}

	/**
	 * Returns the other party: the accepter when this side sends, otherwise the sender.
	 */
	public String getDestUserID() {
		if (send)
			return accepter;
		else
			return sender;
	}

	/**
	 * 对发送方的解释
	 * 
	 * @return
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * 文件接受者
	 * 
	 * @return
	 */
	public String getAccepter() {
		return accepter;
	}

	/**
	 * 文件发送者
	 * 
	 * @return
	 */
	public String getSender() {
		return sender;
	}

	/**
	 * 设定文件发送者
	 * 
	 * @param sender
	 */
	public void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * 获取文件大小
	 * 
	 * @return
	 */
	public long getFileSize() {
		return fileSize;
	}

	/**
	 * 设置文件大小
	 * 
	 * @param currentSize
	 *            当前文件大小
	 */
	public void setFileSize(long currentSize) {
		this.fileSize = currentSize;
	}

	/**
	 * 工程ID
	 * 
	 * @return
	 */
	public String getProjectId() {
		return projectId;
	}

	/**
	 * 获取文件名称
	 * 
	 * @return
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * 接受文件时本地的存址路径
	 * 
	 * @return
	 */
	public String getLocalSavePath() {
		return localSavePath;
	}

	/**
	 * 设置接受文件时本地的存址路径
	 * 
	 * @param paramLocalSavePath
	 */
	public void setLocalSavePath(String paramLocalSavePath) {
		this.localSavePath = paramLocalSavePath;
	}

	/**
	 * 已传输的大小
	 * 
	 * @return
	 */
	public long getTransferSize() {
		return transferSize;
	}

	/**
	 * 设置已传输的大小
	 * 
	 * @param currentSize
	 *            当前已传输大小
	 */
	public void setTransferSize(long currentSize) {
		this.transferSize = currentSize;
	}

	/**
	 * 判断本工程是否完成
	 * 
	 * @return
	 */
	public boolean isFinish() {
		return finish;
	}

	/**
	 * 检查文件
	 * 
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void loadFileSize() throws FileNotFoundException, IOException {
		// Reads the length of the file at filePath and rejects any length above Integer.MAX_VALUE
		// with a RuntimeException.
		RandomAccessFile randomAccessFile = new RandomAccessFile(this.filePath,
				"r");
		long len = randomAccessFile.length();
		if (len > Integer.MAX_VALUE) // 这里做个判断，采用int为返回值，则文件最大不能超过2GB
			throw new RuntimeException("The file is too large");
		this.fileSize = (int) len;
	}

	/**
	 * 获取数据
	 * 
	 * @return
	 * @throws IOException
	 */
	public byte[] getNextData() throws IOException {
		// Only exact equality ends the transfer; were transferSize past fileSize, pkgSize would be
		// negative and the array allocation would throw.
		if (this.fileSize == this.transferSize) {
			this.finish = true;
			return new byte[0];
		}

		// Remaining bytes, capped at the package size: fileSize 5000, transferSize 4096 and a
		// 2048-byte package give 904.
		int pkgSize = (int) (fileSize - transferSize);
		if (pkgSize > this.fileParas.getFilePackageSize()) {
			pkgSize = this.fileParas.getFilePackageSize();
		}

		byte[] data = new byte[pkgSize];

		// The file is reopened on each call and closed in finally; readFully throws EOFException
		// if the file is shorter than expected.
		RandomAccessFile randomFile = new RandomAccessFile(this.filePath, "r");
		try {
			randomFile.seek(this.transferSize);
			randomFile.readFully(data);
		} finally {
			randomFile.close();
		}
		// Advanced only after a full read, so a failed read leaves progress unchanged.
		this.transferSize += pkgSize;

		if (this.index >= 255)
			this.index = 0;
		else
			this.index++;

		return data;
	}

	public SendingFileParas getFileParas() {
		return fileParas;
	}

	public void setFileParas(SendingFileParas fileParas) {
		this.fileParas = fileParas;
	}

	public ClientType getDestClientType() {
		return destClientType;
	}

	public void setDestClientType(ClientType destClientType) {
		this.destClientType = destClientType;
	}

	public String getFilePath() {
		return filePath;
	}
}
