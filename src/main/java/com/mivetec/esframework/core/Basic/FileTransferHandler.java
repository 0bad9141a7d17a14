/*
 * Runs both ends of file transfers between users over the message bus, with every project kept in
 * one concurrent map keyed by project ID. A send starts in beginSendFile, which registers the
 * project and announces it; the peer's accept or reject comes back through onAction, and an accept
 * starts a chain of sendNextPackage calls on the executor. A receive starts when onAction records
 * an announced project; beginReceiveFile or rejectFile answers it, and each FILE_PACKAGE is
 * appended to the save file until the byte count matches. Cancel, offline and answered-elsewhere
 * messages take the affected projects out of the map, and a project missing from the map stops
 * both the package loop and the handling of incoming packages.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.SendingFileParas;
import com.mivetec.esframework.common.TransferingProject;
import com.mivetec.esframework.core.ClientType;
import com.mivetec.esframework.core.FileEventListener;
import com.mivetec.esframework.core.IFileOutter;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 文件发送、接收管理器,本私有类被本包内类进行工作
 */
class FileTransferHandler extends BaseOutter implements IFileOutter {

	private Logger logger = Logger.getLogger(FileTransferHandler.class);
	/**
	 * Optional callback. Every notification is guarded by a null check; the CONTACT_OFFLINE,
	 * FRIEND_ONLINE_NOTIFY and FILE_AnswerOnOtherDeviceNotify branches also leave projects in
	 * place when it is null.
	 */
	private FileEventListener listener;
	/**
	 * A single thread sends the packages of all projects one after another. The next package of a
	 * project is queued only when the previous write has completed, and the project's sending span
	 * later.
	 */
	private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Holds outgoing (isSend true) and incoming projects together. onAction, the public methods
	 * and the executor tasks all read and remove entries, and removal is what ends a transfer's
	 * package loop.
	 */
	private Map<String, TransferingProject> projects = new ConcurrentHashMap<String, TransferingProject>();

	public FileTransferHandler(RapidPassiveEngine engine) {
		super(engine);
	}

	@Override
	public void setFileEventListener(FileEventListener fileEventListener) {
		this.listener = fileEventListener;
	}

	@Override
	public void register(MessageBus bus) {
		super.register(bus);
		// Besides the file messages, contact and friend status notices and answers from other
		// devices are routed here, so onAction can end projects they affect.
		bus.registerAction(MessageType.FILE_PACKAGE.getType(), this);
		bus.registerAction(MessageType.FILE_REJECT_OR_ACCEPT_REQ.getType(),
				this);
		bus.registerAction(MessageType.FILE_BeginSendFile.getType(), this);
		bus.registerAction(MessageType.FILE_CANCEL_SEND.getType(), this);
		bus.registerAction(MessageType.FILE_CANCEL_RECEIVE.getType(), this);
		bus.registerAction(MessageType.CONTACT_OFFLINE.getType(), this);

		bus.registerAction(MessageType.FRIEND_ONLINE_NOTIFY.getType(), this);
		bus.registerAction(
				MessageType.FILE_AnswerOnOtherDeviceNotify.getType(), this);

	}

	@Override
	public void onAction(MessageHeader header, ByteBuf buffer) {
		// Each case below returns after handling its message. An exception from deserializing or
		// from file I/O is caught at the bottom and printed, so only that one message is lost.
		super.onAction(header, buffer);
		MessageType type = MessageType.getMessageTypeByCode(header
				.getMessageType());
		try {
			switch (type) {
			case FILE_BeginSendFile:
				FileBeginSendMessage fileMessage = new FileBeginSendMessage();
				fileMessage.setHeader(header);
				fileMessage.deserialize(buffer);
				logger.error(fileMessage.getOriginPath());
				// The announced project is built with isSend false and no save path. The sender
				// sends no package before an accept arrives, and beginReceiveFile sets the save
				// path before it sends that accept.
				TransferingProject newProject = new TransferingProject(
						fileMessage.getProjectID(),
						fileMessage.getOriginPath(), header.getUserID(),
						header.getDestUserID(), fileMessage.getTotalSize(),
						fileMessage.getComment(), false);
				// A second announcement with the same project ID replaces the earlier entry.
				projects.put(newProject.getProjectId(), newProject);
				if (listener != null)
					listener.fileRequestReceived(newProject);
				return;
			case FILE_PACKAGE:
				FilePackage filePackage = new FilePackage();
				filePackage.setHeader(header);
				filePackage.deserialize(buffer);
				TransferingProject project = projects.get(filePackage
						.getProjectID());
				if (project == null) {
					// 这里可能是一些无效的数据包碰到了，比如之前收到的一些数据包的延时到达等；
					// 比如本项目发送了大量数据给远端，然后远端也按顺序接受了这些数据包，这个时候本项目发送文件被远端拒绝；
					// 本项目立刻清理掉此任务，之后碰到本项目还再继续发送的数据包，此处project就为null了
					return;
				}
				// cancelTransfering and the FILE_CANCEL_SEND case set this flag, so packages still
				// in flight after a cancel are dropped.
				if (project.ProjectCancelled)
					return;

				// The output file is opened lazily on the first package and in append mode. Bytes
				// are added after whatever the file still holds (beginReceiveFile deleted it when
				// overwriting).
				if (project.StreamReceived == null) {
					File file = new File(project.getLocalSavePath());
					File path = file.getParentFile();
					if (!path.exists()) {
						path.mkdirs();
					}
					if (!file.exists()) {
						file.createNewFile();
					}
					project.StreamReceived = new FileOutputStream(file, true);
				}

				// The transfer size counts bytes written so far. For example, a 12288-byte file
				// sent as three 4096-byte packages reaches 12288 on the third write and completes
				// below.
				project.StreamReceived.write(filePackage.getData());
				project.setTransferSize(project.getTransferSize()
						+ filePackage.getData().length);
				if (listener != null && (project.isSecondPast()))
					listener.fileSendedProgress(project.getProjectId(),
							project.getTransferSize(), project.getFileSize());

				// 文件接收完毕
				if (project.getFileSize() == project.getTransferSize()) {
					project.StreamReceived.close();
					project.StreamReceived = null;
					if (listener != null)
						listener.fileTransCompleted(project.getProjectId());
					// 从任务中移除
					projects.remove(project.getProjectId());
				}
				return;
			case FILE_REJECT_OR_ACCEPT_REQ:
				FileRejectOrAcceptMessage fileResp = new FileRejectOrAcceptMessage();
				fileResp.setHeader(header);
				fileResp.deserialize(buffer);
				project = projects.get(fileResp.getProjectID());
				if (project == null) {
					// 这里可能是一些无效的数据包碰到了，比如之前收到的一些数据包的延时到达等；
					// 比如本项目发送了大量数据给远端，然后远端也按顺序接受了这些数据包，这个时候本项目发送文件被远端拒绝；
					// 本项目立刻清理掉此任务，之后碰到本项目还再继续发送的数据包，此处project就为null了
					return;
				}
				// Only an agree value of 1 counts as acceptance; any other value is a rejection.
				boolean received = fileResp.getAgree() == 1;
				// startSendingFile does nothing on a rejection. A rejected project is then
				// removed, and the listener gets the project captured before the removal.
				startSendingFile(fileResp.getProjectID(), received,
						fileResp.getAnswerClientType());
				if (!received)
					projects.remove(fileResp.getProjectID());
				if (listener != null)
					listener.fileResponseReceived(project, received);
				return;
			case FILE_CANCEL_SEND:
				// FILE_CANCEL_SEND means the remote sender cancelled, so this side is the receiver
				// and may have an open output stream. An inner-error value of 0 is reported as
				// DestCancel, and any other value as DestInnerError.
				ErrorMessage cancleMessage = new ErrorMessage();
				cancleMessage.setHeader(header);
				cancleMessage.deserialize(buffer);
				project = projects.get(cancleMessage.getProjectID());
				if (project == null) {
					return;
				}
				// A repeated cancel for a project already marked cancelled is ignored.
				if (project.isProjectCancelled())
					return;
				project.ProjectCancelled = true;
				if (project.StreamReceived != null) {
					project.StreamReceived.close();
					project.StreamReceived = null;
				}

				if (listener != null)
					listener.fileTransDisruptted(
							cancleMessage.getProjectID(),
							cancleMessage.getInnerError() == 0 ? FileEventListener.FileTransDisrupttedType.DestCancel
									: FileEventListener.FileTransDisrupttedType.DestInnerError,
							cancleMessage.getCause());
				// 从任务中移除
				projects.remove(cancleMessage.getProjectID());
				return;
			case FILE_CANCEL_RECEIVE:
				// The remote receiver cancelled. There is no stream to close on the sending side,
				// and removing the project makes the next scheduled sendNextPackage return at its
				// null check.
				cancleMessage = new ErrorMessage();
				cancleMessage.setHeader(header);
				cancleMessage.deserialize(buffer);
				if (listener != null)
					listener.fileTransDisruptted(cancleMessage.getProjectID(),
							FileEventListener.FileTransDisrupttedType.DestCancel,
							cancleMessage.getCause());
				// 从任务中移除
				projects.remove(cancleMessage.getProjectID());
				return;
			case CONTACT_OFFLINE:
				if (listener != null) {
					ClientIdentity contract = new ClientIdentity();
					contract.deserialize(buffer);
					// Every project whose destination user ID equals the contact's user ID is
					// removed and reported as DestOffline.
					List<String> list = this.getTransferingAbout(contract
							.getUserID());
					for (String str : list) {
						// 从任务中移除
						projects.remove(str);
						listener.fileTransDisruptted(str,
								FileEventListener.FileTransDisrupttedType.DestOffline,
								"");
					}
				}
				return;
			case FRIEND_ONLINE_NOTIFY:
				if (listener != null) {
					try {
						FriendConnectionStatus notify = new FriendConnectionStatus();
						notify.deserialize(buffer);
						// Only a connected value of 0 ends transfers; any other value is ignored.
						if (notify.getConnected() == 0) {
							List<String> list = this
									.getTransferingAbout(notify
											.getFriendUserID());
							for (String str : list) {
								// 从任务中移除
								projects.remove(str);
								listener.fileTransDisruptted(str,
										FileEventListener.FileTransDisrupttedType.DestOffline,
										"");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return;
			case FILE_AnswerOnOtherDeviceNotify:
				if (listener != null) {
					ProjectAnswer contract = new ProjectAnswer();
					contract.deserialize(buffer);
					// 从任务中移除
					projects.remove(contract.getProjectID());
					listener.fileTransDisruptted(
							contract.getProjectID(),
							FileEventListener.FileTransDisrupttedType.AnswerFileRequestOnOtherDevice,
							"");
				}
				return;
			default:
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void beginReceiveFile(String projectID, String savePath) {
		// Overwrites any existing file at savePath by default.
		this.beginReceiveFile(projectID, savePath, true);
	}

	@Override
	public void beginReceiveFile(String projectID, String savePath,
			boolean overWrite) {
		int messageId = IdGenerator.generateMessageId();
		TransferingProject transferingProject = projects.get(projectID);
		// An unknown project ID returns before anything is sent.
		if (transferingProject == null) {
			return;
		}
		// Deleting the file lets the append-mode stream opened on the first package start empty.
		// With overWrite false, received bytes go after the file's existing content.
		if (overWrite)
			new File(savePath).delete();
		transferingProject.setLocalSavePath(savePath);
		if (listener != null)
			listener.fileTransStarted(transferingProject);
		// Agree byte 1 accepts the file. The reply carries the project's current transfer size.
		FileRejectOrAcceptMessage contract = new FileRejectOrAcceptMessage(
				getUIDMaxLen(), messageId, getCurrentUserId(),
				transferingProject.getSender(), (byte) 1, projectID,
				transferingProject.getTransferSize(), "");
		PendingPacket pkg = new PendingPacket(contract, null);
		sendPackte(pkg);
		// An empty file gets no package: it is created and completed here.
		if (transferingProject.getFileSize() == 0) {
			// The project is removed before the file is created, so if creation fails there is
			// neither a project nor a completion callback.
			projects.remove(projectID);
			File file = new File(savePath);
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
				if (listener != null)
					listener.fileTransCompleted(projectID);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String beginSendFile(String accepterID, String fileOrDirPath,
			SendingFileParas params, String comment) {
		// The random project ID is returned to the caller so it can later cancel or look up the
		// transfer.
		String projectId = UUID.randomUUID().toString();
		File localFile = new File(fileOrDirPath);
		if (params == null) {
			// Default parameters still provide the sending span that sendNextPackage reads for
			// each package.
			params = new SendingFileParas();
		}
		TransferingProject transferingProject = null;
		try {
			transferingProject = new TransferingProject(projectId,
					fileOrDirPath, this.getCurrentUserId(), accepterID,
					localFile.length(), comment, true);
			transferingProject.setFileParas(params);
		} catch (IOException e) {
			e.printStackTrace();
		}
		projects.put(projectId, transferingProject);

		int messageId = this.generateMessageId();
		FileBeginSendMessage message = null;
		// With a non-empty accepter ID the announcement is addressed to that user; a null or empty
		// ID uses the constructor without a destination user.
		if (accepterID != null && accepterID.length() != 0)
			message = new FileBeginSendMessage(getUIDMaxLen(), messageId,
					this.getCurrentUserId(), accepterID, fileOrDirPath,
					projectId, localFile.length(), comment);
		else
			message = new FileBeginSendMessage(getUIDMaxLen(), messageId,
					this.getCurrentUserId(), fileOrDirPath, projectId,
					localFile.length(), comment);
		PendingPacket packet = new PendingPacket(message, null);
		sendPackte(packet);

		// Nothing is sent beyond the announcement until the accept reply reaches onAction.
		return projectId;
	}

	@Override
	public String beginSendFile(String accepterID, String fileOrDirPath,
			String comment) {
		return this.beginSendFile(accepterID, fileOrDirPath, null, comment);
	}

	@Override
	public void cancelAllTransfering() {
		Collection<TransferingProject> allProject = this.projects.values();
		if (allProject != null && allProject.size() > 0) {
			// cancelTransfering removes each project while this loop runs; the ConcurrentHashMap
			// view's iterator allows removal during iteration.
			Iterator<TransferingProject> iterator = allProject.iterator();
			while (iterator.hasNext()) {
				cancelTransfering(iterator.next().getProjectId(), "");
			}
		}
	}

	@Override
	public void cancelTransfering(String projectId) {
		this.cancelTransfering(projectId, "");
	}

	@Override
	public void cancelTransfering(String projectID, String cause) {
		try {
			TransferingProject project = projects.get(projectID);
			if (project == null) {
				return;
			}
			// The peer's onAction has a matching case for each type: FILE_CANCEL_SEND closes the
			// receiver's stream, and FILE_CANCEL_RECEIVE stops the sender.
			MessageType messageType = MessageType.FILE_CANCEL_SEND;
			// Either side closes its stream, notifies the listener and drops the project locally
			// (which also stops the sending of packages) before telling the other side.
			if (!project.isSend()) {
				messageType = MessageType.FILE_CANCEL_RECEIVE;
			}
			// 发送取消指令
			project.ProjectCancelled = true;
			if (project.StreamReceived != null) {
				project.StreamReceived.close();
				project.StreamReceived = null;
			}
			if (listener != null) {
				listener.fileTransDisruptted(projectID,
						FileEventListener.FileTransDisrupttedType.ActiveCancel,
						"");
			}
			projects.remove(projectID);
			// Inner-error byte 0 makes the peer report DestCancel rather than DestInnerError.
			ErrorMessage message = new ErrorMessage(this.getUIDMaxLen(),
					this.generateMessageId(), this.getCurrentUserId(),
					project.getDestUserID(), messageType, cause, (byte) 0,
					projectID);
			PendingPacket packet = new PendingPacket(message, null);
			sendPackte(packet);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void cancelTransferingAbout(String destUserID) {
		Collection<TransferingProject> allProject = this.projects.values();
		if (allProject != null && allProject.size() > 0) {
			Iterator<TransferingProject> it = allProject.iterator();
			while (it.hasNext()) {
				TransferingProject pro = it.next();
				// Unlike getTransferingAbout, each match is cancelled, which notifies both the
				// listener and the peer.
				if (pro.getDestUserID().equals(destUserID))
					cancelTransfering(pro.getProjectId(), "");
			}
		}
	}

	@Override
	public List<String> getTransferingAbout(String destUserID) {
		Collection<TransferingProject> allProject = this.projects.values();
		// A new list is returned on every call and is empty when nothing matches; onAction uses it
		// to drop projects for a contact who went offline.
		List<String> list = new ArrayList<String>();
		if (allProject != null && allProject.size() > 0) {
			Iterator<TransferingProject> it = allProject.iterator();
			while (it.hasNext()) {
				TransferingProject project = it.next();
				if (project.getDestUserID().equals(destUserID)) {
					list.add(project.getProjectId());
				}
			}
		}
		return list;
	}

	@Override
	public TransferingProject getTransferingProject(String projectID) {
		return this.projects.get(projectID);
	}

	@Override
	public void rejectFile(String projectId) {
		int messageId = this.generateMessageId();
		TransferingProject project = projects.get(projectId);
		// An unknown project ID sends nothing. A rejection does not notify the listener.
		if (project == null) {
			return;
		}
		// Agree byte 0 rejects the file. The project leaves the map.
		projects.remove(projectId);
		FileRejectOrAcceptMessage message = new FileRejectOrAcceptMessage(
				getUIDMaxLen(), messageId, this.getCurrentUserId(),
				project.getSender(), (byte) 0, projectId,
				project.getTransferSize(), "");
		PendingPacket packet = new PendingPacket(message, null);
		sendPackte(packet);
	}

	@Override
	public void rejectFile(String projectId, String cause) {
		int messageId = this.generateMessageId();
		TransferingProject project = projects.get(projectId);
		if (project == null) {
			return;
		}
		// The cause travels to the sender in the reject message, which the sender's onAction reads
		// with an agree value of 0.
		FileRejectOrAcceptMessage message = new FileRejectOrAcceptMessage(
				getUIDMaxLen(), messageId, this.getCurrentUserId(),
				project.getSender(), (byte) 0, projectId,
				project.getTransferSize(), cause);
		projects.remove(projectId);
		PendingPacket packet = new PendingPacket(message, null);
		sendPackte(packet);
	}

	/**
	 * 开始发布数据包，本函数之后，文件传输还是处理源源不断一直处于数据包的发送状态，除非出错或者传输结束，或者者申请取消传输
	 * 
	 * @param agree
	 *            true表明目标端同意接收，false表明目标端拒绝
	 */
	private void startSendingFile(final String projectId,
			boolean agree, ClientType destClientType) {
		if (!agree)
			return;
		// The client type from the accept is stored so that packages are addressed to the device
		// that accepted.
		TransferingProject project = projects.get(projectId);
		project.setDestClientType(destClientType);
		if (listener != null)
			listener.fileTransStarted(project);
		// The first package is sent on the executor thread, so the bus callback returns without
		// waiting for file reads.
		executor.execute(new Runnable() {
			public void run() {
				sendNextPackage(projectId);
			}
		});
	}

	/**
	 * 发送项目的下一个数据包，发送完成后再继续发送下一个
	 * 
	 * @param projectId
	 */
	private void sendNextPackage(final String projectId) {
		TransferingProject project = projects.get(projectId);
		if (project == null) {
			// 这里可能是一些无效的数据包碰到了，比如之前收到的一些数据包的延时到达等；
			// 比如本项目发送了大量数据给远端，然后远端也按顺序接受了这些数据包，这个时候本项目发送文件被远端拒绝；
			// 本项目立刻清理掉此任务，之后碰到本项目还再继续发送的数据包，此处project就为null了
			return;
		}

		// Getting the next chunk and the index happens under the project's own lock.
		synchronized (project) {
			try {
				// A non-empty array is sent as the next package, and an empty array means the file
				// is done.
				byte[] data = project.getNextData();
				if (data != null && data.length > 0) {
					final String destLoginID = LoginIdUtils
							.ConstructLoginID(project.getDestUserID(), project.getDestClientType());
					FilePackage filePackage = new FilePackage(
							getUIDMaxLen(),
							IdGenerator.generateMessageId(),
							getCurrentUserId(),
							destLoginID,
							data, (byte) project.getIndex(), projectId);

					PendingPacket packet = new PendingPacket(filePackage, null);
					// The span is read from the project's parameters for each package; with a span
					// of 20 ms, each package is queued 20 ms after the previous write completes.
					final int span = project.getFileParas().getSendingSpanInMSecs();
					// Runs when the channel write finishes. It reports progress, then queues the
					// next package on the executor after the sending span, so at most one package
					// per project is in flight.
					packet.listener = new ProjectFutureListener(projectId) {
						@Override
						public void operationComplete(ChannelFuture future)
								throws Exception {
							String pid = this.projectId;
							// If the project was removed in the meantime, poj is null. The
							// exception from the progress call is caught here, and the scheduled
							// sendNextPackage then stops at its null check.
							TransferingProject poj = projects.get(pid);
							if (listener != null) {

								try {
									listener.fileSendedProgress(pid,
											poj.getTransferSize(),
											poj.getFileSize());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							executor.schedule(new Runnable() {
								public void run() {
									sendNextPackage(pid);
								}
							}, span, TimeUnit.MILLISECONDS);
						}
					};

					sendPackte(packet);
				} else {
					// 说明已经没有包需要发送了
					if (data.length == 0) {
						if (listener != null)
							listener.fileTransCompleted(projectId);
						projects.remove(projectId);
					}
				}

			} catch (IOException e) {
				// A read failure reports InnerError and schedules nothing further, but the project
				// stays in the map.
				e.printStackTrace();
				if (listener != null)
					listener.fileTransDisruptted(projectId,
							FileEventListener.FileTransDisrupttedType.InnerError,
							e.getMessage());
			}
		}
	}

	/**
	 * Reads up to packageSize bytes starting at offset. For example, with a 10000-byte file,
	 * offset 8192 and packageSize 4096, sx is 1808 and 1808 bytes are returned. An offset equal to
	 * the length gives an empty array, and an I/O error gives null.
	 */
	private byte[] readFileChunk(String file, Long offset, int packageSize) {
		try {
			RandomAccessFile randomFile = new RandomAccessFile(file, "r");

			long fileLen = randomFile.length();
			if (fileLen == offset)
				return new byte[0];

			// 所需包的大小
			int sx = (int) (fileLen - offset);
			int dataLen = sx > packageSize ? packageSize : sx;

			byte[] data = new byte[dataLen];

			randomFile.seek(offset);
			randomFile.readFully(data);
			randomFile.close();
			return data;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
