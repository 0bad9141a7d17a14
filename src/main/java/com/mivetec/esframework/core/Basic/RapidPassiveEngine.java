/*
 * Client-side engine that ties a MessageBus, a ClientConnection and a set of feature handlers
 * together. initialize writes host, port and login ID into the shared ClientConfig singleton,
 * starts the bus and logs on. Only after a successful logon does it start the connection, register
 * every handler on the bus and schedule heartbeats. Incoming messages reach dispatcherMessage,
 * which reassembles fragmented blobs per sender and blob ID. It passes information and queries to
 * the ICustomizeHandler, answers queries and ack requests, and forwards tagged messages to the
 * EngineEventListener. close stops reconnection, heartbeats and monitors, and then closes the
 * connection.
 */
package com.mivetec.esframework.core.Basic;

import android.content.Context;

import com.mivetec.esframework.common.AgileIPE;
import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.common.LogonResponse;
import com.mivetec.esframework.common.LogonResult;
import com.mivetec.esframework.core.ClientType;
import com.mivetec.esframework.core.EngineEventListener;
import com.mivetec.esframework.core.IBasicOutter;
import com.mivetec.esframework.core.IContactsOutter;
import com.mivetec.esframework.core.ICustomizeHandler;
import com.mivetec.esframework.core.ICustomizeOutter;
import com.mivetec.esframework.core.IDynamicGroupOutter;
import com.mivetec.esframework.core.IFileOutter;
import com.mivetec.esframework.core.IFriendsOutter;
import com.mivetec.esframework.core.IGroupOutter;
import com.mivetec.esframework.core.IRapidPassiveEngine;
import com.mivetec.esframework.core.OnActionListener;
import com.mivetec.esframework.core.ResultHandler;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 被动引擎负责业务逻辑有两种调用方法 1.直接调用各Outter接口 2.通过发送Request的API调用 ICustomizeOutter
 * .SendRapidEngineMessage
 */
class RapidPassiveEngine implements IRapidPassiveEngine {

	Logger logger = Logger.getLogger(RapidPassiveEngine.class);

	private EngineEventListener eventListener;

	/**
	 * Partial blobs keyed by sender user ID, then blob ID; an entry is removed only when its last
	 * fragment arrives.
	 */
	private Map<String, Map<Integer, ByteBuf>> blobBuffersByUser = new HashMap<String, Map<Integer, ByteBuf>>();

	/**
	 * Set true only at the end of a successful initialize; close returns early while false, and
	 * disconnections are reported only while true.
	 */
	private boolean initialized = false;
	private Context context;

	private ClientConfig config = ClientConfig.getSingleton();

	private BasicOutterImpl basicOutter;
	private ContactsMessageHandler contactsOutter;
	private ICustomizeHandler customizeHandler;
	private MessageSender customizeOutter;
	private FriendsClient friendsOutter;
	private GroupOutter groupOutter;
	private FileTransferHandler fileOutter;
	private DynamicGroupOutter dynamicGroupOutter;

	private String logonPassword;

	private ClientConnection connection;

	/**
	 * 消息总线 接收到的消息由自己的消息处理函数处理
	 */
	private MessageBus msgBus = new MessageBus() {

		// Each case decodes the body that follows the already-parsed header; types with no case
		// are ignored.
		protected void dispatcherMessage(MessageHeader header, ByteBuf messageByteBuf) throws Exception {

			MessageType type = MessageType.getMessageTypeByCode(header.getMessageType());
			switch (type) {

			// Fragments are appended to a buffer created at 4096 bytes for this sender and blob
			// ID, until the fragment marked last arrives.
			case BlobInformation: {
				BlobFragmentMessage fragment = new BlobFragmentMessage();
				fragment.deserialize(messageByteBuf);
				int blobId = fragment.getBlobID();
				String senderUID = header.getUserID();

				Map<Integer, ByteBuf> blobDic = blobBuffersByUser.get(senderUID);
				if (blobDic == null) {
					blobDic = new HashMap<Integer, ByteBuf>();
					blobBuffersByUser.put(senderUID, blobDic);
				}

				ByteBuf buffer = blobDic.get(blobId);

				if (buffer == null) {
					buffer = BufferFactory.newBuffer(4096);
					blobDic.put(blobId, buffer);
				}

				buffer.writeBytes(fragment.getFragment());

				if (fragment.getIsLast() == 1) {

					if (customizeHandler != null) {
						// Trimming capacity to the written length makes the array passed on span
						// exactly the blob's bytes.
						buffer.capacity(buffer.writerIndex());
						customizeHandler.handleInformation(senderUID, header.getClientType2(),
								fragment.getInformationType(), buffer.array());

					}

					// The finished blob is dropped even when no handler was set.
					blobDic.remove(blobId);
				}

				break;
			}
			// Reassembled like BlobInformation, but the result is decoded as TaggedBytes and
			// delivered to the event listener.
			case BlobByRapidEngine:
			case BlobByRapidEngineNeedEcho: {
				BlobFragmentMessage fragment = new BlobFragmentMessage();
				fragment.deserialize(messageByteBuf);
				int blobId = fragment.getBlobID();
				String senderUID = header.getUserID();

				Map<Integer, ByteBuf> blobDic = blobBuffersByUser.get(senderUID);

				if (blobDic == null) {
					blobDic = new HashMap<Integer, ByteBuf>();
					blobBuffersByUser.put(senderUID, blobDic);
				}

				ByteBuf buffer = blobDic.get(blobId);
				if (buffer == null) {
					buffer = BufferFactory.newBuffer(4096);
					blobDic.put(blobId, buffer);
				}

				buffer.writeBytes(fragment.getFragment());
				if (fragment.getIsLast() == 1) {
					// The event listener is reached only when a customize handler is also set.
					if (customizeHandler != null) {
						buffer.capacity(buffer.writerIndex());
						TaggedBytes taggedBytes = new TaggedBytes();
						taggedBytes.deserialize(buffer);

						if (eventListener != null) {
							eventListener.messageReceived(senderUID, header.getClientType2(),
									fragment.getInformationType(), taggedBytes.getMsg(), taggedBytes.getTag());
						}

					}

					blobDic.remove(blobId);
				}

				break;
			}

			// Sync and async plain messages both go straight to handleInformation with no reply.
			case NORMAL_MESSAGE_SYNC:
			case NORMAL_MESSAGE_ASYNC: {
				InfoMessage notifyMsg = new InfoMessage();
				notifyMsg.deserialize(messageByteBuf);
				notifyMsg.setHeader(header);

				if (customizeHandler != null)
					customizeHandler.handleInformation(header.getUserID(), header.getClientType2(),
							notifyMsg.getInformationType(), notifyMsg.getContent());
				break;
			}

			// accumulateFragment returns null until the last fragment arrives, and also when no
			// handler is set, so nothing is reported then.
			case BlobByRapidEngineEchoNotify: {
				BlobFragmentMessage fragment = new BlobFragmentMessage();
				fragment.deserialize(messageByteBuf);
				ByteBuf blobByteBuf = accumulateFragment(header.getUserID(), header.getDestUserID(), fragment);
				if (blobByteBuf == null) {
					return;
				}

				// Echoes sent by the system ID are reported with a null sender.
				String fromUserID = Consts.SYSTEM_ID.equals(header.getUserID()) ? null
						: header.getUserID();
				TaggedBytes taggedBytes = new TaggedBytes();
				taggedBytes.deserialize(blobByteBuf);
				if (eventListener != null) {
					eventListener.echoMessageReceived(header.getClientType2(), fromUserID, fragment.getInformationType(),
							taggedBytes.getMsg(), taggedBytes.getTag());
				}

				break;
			}

			case QUERY_SYNC: {
				InfoMessage req = new InfoMessage();
				req.deserialize(messageByteBuf);
				req.setHeader(header);

				// With no handler set the query is still answered, with no content.
				byte[] result = customizeHandler == null ? null : customizeHandler.handleQuery(header.getUserID(),
						header.getClientType2(), req.getInformationType(), req.getContent());

				// The reply carries the request's message ID and information type back to the
				// asking user as QUERY_RESP.
				InfoMessage resp = new InfoMessage(config.getMaxLengthOfUserId(), header.getMessageID(),
						config.getCurrentLoginId(), header.getUserID(), req.getInformationType(), result,
						MessageType.QUERY_RESP);
				sendMessage(new PendingPacket(resp, null));
				break;
			}

			case ACK_REQ: {
				InfoMessage req = new InfoMessage();
				req.deserialize(messageByteBuf);
				req.setHeader(header);
				// The ack is sent before the handler runs, so it goes out whatever the handler
				// then does.
				AckResponseMessage resp = new AckResponseMessage(header);
				sendMessage(new PendingPacket(resp, null));
				if (customizeHandler != null)
					customizeHandler.handleInformation(header.getUserID(), header.getClientType2(),
							req.getInformationType(), req.getContent());
				break;
			}
			// Query responses are handed to handleInformation like ordinary information.
			case QUERY_RESP: {
				InfoMessage req = new InfoMessage();
				req.deserialize(messageByteBuf);
				req.setHeader(header);

				if (customizeHandler != null)
					customizeHandler.handleInformation(header.getUserID(), header.getClientType2(),
							req.getInformationType(), req.getContent());
				break;
			}
			default:
				break;
			}
		};

		// Translates bus actions into heartbeats and listener events.
		@Override
		public void postAction(int actionType) {
			switch (actionType) {
			case OnActionListener.ACTION_HEART_BEAT:
				// A heartbeat is sent only while the connection is logged in.
				int conStatus = connection.getConnectionStatus();
				if (conStatus == ClientConnection.STATUS_LOGGED_IN) {
					basicOutter.sendHeartBeatMessage();
				}
				break;
			case OnActionListener.ACTION_RECONNECTION:
				if (eventListener != null)
					eventListener.connectionRebuildStart();
				break;
			case OnActionListener.ACTION_DISCONNECTION:
				// close clears initialized before closing the connection, so a disconnection
				// reported after close begins is not passed on.
				if (eventListener != null && initialized) {
					eventListener.connectionInterrupted();
				}
				break;
			case OnActionListener.ACTION_RECONNECT_COMPLETED:
				if (eventListener != null) {
					eventListener.relogonCompleted(connection.getReloginResult());
				}
				break;
			default:
				break;
			}
		}

		// Same per-sender, per-blob accumulation as the inline cases, returning the trimmed buffer
		// only on the last fragment with a handler set.
		private ByteBuf accumulateFragment(String senderUID, String destinationUid, BlobFragmentMessage fragment) {
			int blobId = fragment.getBlobID();
			Map<Integer, ByteBuf> blobDic = blobBuffersByUser.get(senderUID);

			if (blobDic == null) {
				blobDic = new HashMap<>();
				blobBuffersByUser.put(senderUID, blobDic);
			}

			ByteBuf buffer = blobDic.get(blobId);
			if (buffer == null) {
				buffer = BufferFactory.newBuffer(4096);
				blobDic.put(blobId, buffer);
			}

			buffer.writeBytes(fragment.getFragment());
			if (fragment.getIsLast() == 1) {
				// The whole blob leaves the map, whether or not a handler takes it.
				blobDic.remove(blobId);
				if (customizeHandler != null) {
					buffer.capacity(buffer.writerIndex());
					return buffer;
				}
			}

			return null;
		}
	};

	/**
	 * Each handler gets a reference to this engine; they are registered on the bus only in
	 * initialize.
	 */
	public RapidPassiveEngine() {
		basicOutter = new BasicOutterImpl(this);
		customizeOutter = new MessageSender(this);
		this.fileOutter = new FileTransferHandler(this);
		this.friendsOutter = new FriendsClient(this);
		this.groupOutter = new GroupOutter(this);
		this.contactsOutter = new ContactsMessageHandler(this);
		this.dynamicGroupOutter = new DynamicGroupOutter(this);
	}

	@Override
	public void setEngineEventListener(EngineEventListener engineEventListener) {
		eventListener = engineEventListener;
	}

	protected MessageBus getMsgBus() {
		return msgBus;
	}

	public ClientConfig getConfig() {
		return config;
	}

	/**
	 * Stays "" until a logon succeeds.
	 */
	private String currentUserID = "";

	@Override
	public void close() {
		close(false);
	}

	/**
	 * Order: reconnection is disabled and the heartbeat timer cancelled before the monitors are
	 * destroyed and the connection is closed.
	 */
	public void close(boolean isTcpOnly) {
		if (!initialized) {
			return;
		}
		initialized = false;

		connection.setNeedReconnect(false);
		
		HeartbeatManager.getInstance().cancelHeartbeatTimer();

		NetworkStateMonitor.getInstance().destory();
		ReconnectManager.getInstance().distory();
		connection.close();
		
	}

	@Override
	public int getWaitResponseTimeoutInSecs() {
		return config.getMessageTimeOut();
	}

	@Override
	public void setWaitResponseTimeoutInSecs(int value) {
		config.setMessageTimeOut(value);
	}

	@Override
	public String getSystemToken() {
		return config.getSystemToken();
	}

	@Override
	public void setSystemToken(String value) {
		config.setSystemToken(value);
	}

	@Override
	public String getCurrentUserID() {
		return this.currentUserID;
	}

	@Override
	public int getHeartBeatSpanInSecs() {
		return config.getHeartBeatInterval();
	}

	@Override
	public void setHeartBeatSpanInSecs(int value) {
		config.setHeartBeatInterval(value);
	}

	@Override
	public boolean connected() {
		if (connection == null)
			return false;

		return connection.getConnectionStatus() == ClientConnection.STATUS_LOGGED_IN;
	}

	public void exceptionCaught(Throwable cause) {
		cause.printStackTrace();
	}

	@Override
	public IFileOutter getFileOutter() {
		return this.fileOutter;
	}

	@Override
	public IBasicOutter getBasicOutter() {
		return this.basicOutter;
	}

	@Override
	public ICustomizeHandler getCustomizeHandler() {
		return customizeHandler;
	}

	@Override
	public ICustomizeOutter getCustomizeOutter() {
		return customizeOutter;
	}

	@Override
	public IFriendsOutter getFriendsOutter() {
		return this.friendsOutter;
	}

	@Override
	public IGroupOutter getGroupOutter() {
		return this.groupOutter;
	}

	@Override
	public IContactsOutter getContactsOutter() {
		return this.contactsOutter;
	}

	@Override
	public IDynamicGroupOutter getDynamicGroupOutter() {
		return this.dynamicGroupOutter;
	}

	@Override
	public boolean channelIsBusy() {
		return this.msgBus.channelIsBusy();
	}

	@Override
	public AgileIPE getServerAddress() {
		AgileIPE ae = new AgileIPE();
		ae.setIp(this.config.getHost());
		ae.setPort(this.config.getPort());
		return ae;
	}

	@Override
	public void sendMessage(String targetUserID, ClientType targetClientType, int informationType,
			byte[] informationContent, String tag) {
		customizeOutter.SendRapidEngineMessageToSpecialDevice(targetUserID, targetClientType, informationType,
				informationContent, tag, 10240);
	}

	@Override
	public void sendMessage(String targetUserID, int informationType, byte[] informationContent, String tag,
			boolean sendToOtherClientOfMine) {
		// Uses a default fragment size of 10240 bytes.
		sendMessage(targetUserID, informationType, informationContent, tag, 10240,
				sendToOtherClientOfMine);
	}

	@Override
	public void sendMessage(String targetUserID, int informationType, byte[] informationContent, String tag,
			int fragmentSize, boolean sendToOtherClientOfMine) {
		customizeOutter.SendRapidEngineMessage(targetUserID, informationType, informationContent, tag, fragmentSize,
				sendToOtherClientOfMine);
	}

	@Override
	public void sendMessage(String targetUserID, int informationType, byte[] informationContent, String tag,
			int fragmentSize, ResultHandler asyncDelegate, Object callBackTag,
			boolean sendToOtherClientOfMine) {
		// The delegate is told true as soon as the send call returns; no response is awaited.
		sendMessage(targetUserID, informationType, informationContent, tag, fragmentSize, sendToOtherClientOfMine);

		if (asyncDelegate != null)
			asyncDelegate.onResult(true, callBackTag);
	}

	/**
	 * 初始化配置,连接服务器
	 */
	@Override
	public LogonResponse initialize(String userID, String logonPassword, String ip, int port,
			ICustomizeHandler customizeHandler, Context context) {
		// Re-initializing closes the previous session first.
		if (initialized) {
			close();
		}

		config.setHost(ip);// initial NetSettings
		config.setPort(port);
		// The stored login ID combines the user ID with the ANDROID client type.
		config.setCurrenLoginId(LoginIdUtils.ConstructLoginID(userID, ClientType.ANDROID));
		this.context = context;
		this.logonPassword = logonPassword;

		this.customizeHandler = customizeHandler;
		LogonResponseMessage logonResponse = null;
		msgBus.initialize(config);
		msgBus.start();
		connection = new ClientConnection(config, msgBus);
		this.connection.setPasswrod(logonPassword);
		try {
			logonResponse = connection.connect();

			// A null logon response is reported as a connection timeout.
			if (logonResponse == null) {
				return new LogonResponse(LogonResult.Failed, "Timeout to connect server.");
			} else {
				// A nonzero result code is an index into LogonResult.values(); reconnection is
				// turned off and the connection closed before returning.
				if (logonResponse.getLogonResult() != 0) {
					connection.setNeedReconnect(false);
					connection.close();
					return new LogonResponse(LogonResult.values()[logonResponse.getLogonResult()],
							logonResponse.getFailureCause());
				}
			}
		} catch (Exception e) {

			// If a response arrived before the exception, its result and cause are reported
			// instead of the exception message.
			if (logonResponse != null) {
				return new LogonResponse(LogonResult.values()[logonResponse.getLogonResult()],
						logonResponse.getFailureCause());
			} else {
				return new LogonResponse(LogonResult.Failed, e.getMessage());
			}
		}

		this.currentUserID = userID;

		// Reached only after a successful logon; handlers and heartbeats are set up before
		// initialized becomes true.
		connection.start();

		basicOutter.register(msgBus);
		HeartbeatManager.getInstance().init(context);
		HeartbeatManager.getInstance().register(msgBus);
		HeartbeatManager.getInstance().scheduleHeartbeat(config.getHeartBeatInterval());
		friendsOutter.register(msgBus);
		groupOutter.register(msgBus);

		fileOutter.register(msgBus);

		contactsOutter.register(msgBus);
		dynamicGroupOutter.register(msgBus);
		initialized = true;
		// The success response still carries the server's failure-cause text.
		return new LogonResponse(LogonResult.Succeed, logonResponse.getFailureCause());
	}
}
