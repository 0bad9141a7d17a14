/*
 * Keeps one Netty TCP client connection to the configured host and port, logs on over it, and then
 * relays traffic. Inbound frames are cut by a length-field decoder. Before logon they are parsed
 * as logon answers and handed to connect() through a one-slot queue; after logon they go to the
 * MessageBus. The thread's run() drains outgoing packets from the MessageBus onto the logged-in
 * channel. When the channel drops while logged in, disconnected() posts events and starts a retry
 * thread that calls connect() until logon succeeds.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.LogonResponse;
import com.mivetec.esframework.common.LogonResult;
import com.mivetec.esframework.core.OnActionListener;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

class ClientConnection extends Thread {
	Logger logger = Logger.getLogger(ClientConnection.class);
	private EventLoopGroup eventLoopGroup;
	private Bootstrap bootstrap;
	private boolean running = true;
	private String password;
	private LogonResponseMessage logonResponse;
	private ClientConfig config;
	private MessageBus messageBus;
	/**
	 * Holds at most one logon answer: the event-loop thread puts into it and connect() polls it,
	 * so a second answer blocks put until the slot is taken or cleared.
	 */
	private BlockingQueue<LogonResponseMessage> responseQueue = new ArrayBlockingQueue<LogonResponseMessage>(1);
	private long lastTime;
	private int connectionStatus;
	public static final int STATUS_LOGGED_IN = 1;
	public static final int STATUS_DISCONNECTED = 2;
	public static final int STATUS_CONNECTING = 3;
	private Channel channel;
	private Object statusLock = new Object();
	/**
	 * Checked by disconnected() and again after each retry sleep, so setting it false stops
	 * further reconnection attempts.
	 */
	private volatile boolean needReconnect = true;

	public void setNeedReconnect(boolean needReconnect) {
		this.needReconnect = needReconnect;
	}

	public void setPasswrod(String password) {
		this.password = password;
	}

	/**
	 * Maps the numeric result of the last retry logon to LogonResult by position, so a result of 0
	 * gives LogonResult.values()[0]; logonResponse is assigned only by the reconnect thread in
	 * disconnected().
	 */
	public LogonResponse getReloginResult() {
		return new LogonResponse(LogonResult.values()[this.logonResponse.getLogonResult()],
				this.logonResponse.getFailureCause());
	}

	class MessageHandler extends ChannelInboundHandlerAdapter {

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object bufObj) throws Exception {
			// Frames are read little-endian, matching the decoder; before logon every frame is
			// taken as a header followed by a logon response.
			ByteBuf buf = ((ByteBuf) bufObj).order(ByteOrder.LITTLE_ENDIAN);
			if (isLogin()) {
				messageBus.receiveMessage(buf);
			} else {
				LogonResponseMessage resp = new LogonResponseMessage();
				try {
					MessageHeader header = new MessageHeader(config.getMaxLengthOfUserId());
					header.deserialize(buf);
					resp.deserialize(buf);
				} catch (Exception ex) {
					ex.printStackTrace();
					ctx.channel().close();
					logger.error(ex.getMessage());
				}
				// On a parse failure the channel is closed but the partly filled response is still
				// queued, so connect() wakes without waiting out its timeout.
				responseQueue.put(resp);
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
			super.exceptionCaught(ctx, cause);
			logger.error("exceptionCaught" + cause.getMessage());
			ctx.channel().close(); // 遇到异常断开连接
			// Only a drop after logon triggers the disconnect event and reconnection; failures
			// during logon are left to connect().
			if (isLogin()) {
				disconnected();
			}
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {

			super.channelInactive(ctx);
			logger.error("channel disconnect");
			ctx.channel().close();
			if (isLogin()) {
				disconnected();
			}
		}

		@Override
		public void channelActive(ChannelHandlerContext ctx) throws Exception {

			super.channelActive(ctx);
			logger.info("channel connect");
			if (!isLogin()) {
				sendLogon(ctx);
			}
		}
	}

	public ClientConnection(ClientConfig config, MessageBus messageBus) {
		this.config = config;
		this.messageBus = messageBus;
		this.setName("ESSocket" + super.getName());
		initBootstrap();
	}

	public int getConnectionStatus() {
		synchronized (statusLock) {
			return connectionStatus;
		}
	}

	public void setConnectionStatus(int connectionStatus) {
		synchronized (statusLock) {
			this.connectionStatus = connectionStatus;
		}
	}

	private void sendLoop() {
		while (running) {
			PendingPacket packet = messageBus.tackPacket();
			if (packet != null) {
				sendPacket(packet);
			}
		}

	}

	/**
	 * Writes on the channel kept by the last successful connect(); the packet's listener, if any,
	 * is attached to the write, and an exception is printed and the packet dropped.
	 */
	protected void sendPacket(PendingPacket packet) {
		try {
			ChannelFuture future = channel.writeAndFlush(packet.getRequest().serialize());
			if (packet.listener != null) {
				future.addListener(packet.listener);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void run() {

		sendLoop();
	}

	private void initBootstrap() {
		// 客户端的事件循环组
		eventLoopGroup = new NioEventLoopGroup();
		// 引导类，作为客户端必备，负责启动客户端以及连接服务器
		bootstrap = new Bootstrap();
		bootstrap.group(eventLoopGroup);
		// 指定要创建的通道类型，与服务端不同，作为客户端，这里只能是客户端通道
		bootstrap.channel(NioSocketChannel.class);
		bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
		// 给引导类配置处理器
		bootstrap.handler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) throws Exception {
				ChannelPipeline pl = ch.pipeline();
				MessageHeader header = new MessageHeader(config.getMaxLengthOfUserId());
				// Little-endian 4-byte length at offset 8; the adjustment makes each frame span
				// that value plus 36 + (maxLen - 11) * 2 bytes, so with the default 13 it is 28
				// and a frame is value + 12 + 28 = value + 40 bytes.
				pl.addLast("chartDecoder",
						new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, Integer.MAX_VALUE, 8, 4,
								36 + (header.getMaxLengthOfUserID() - 11) * 2 - 12, 0, false)); // 注册解码器
				pl.addLast("messageHandler", new MessageHandler());
			}
		});
	}

	/**
	 * Waits up to 10 seconds for the answer MessageHandler queues and returns it, or null on
	 * timeout. Only result 0 marks the connection logged in and keeps its channel for sendPacket;
	 * any other outcome closes the new channel.
	 */
	public LogonResponseMessage connect() throws InterruptedException {
		running = true;
		setConnectionStatus(STATUS_CONNECTING);
		responseQueue.clear(); // a late answer to an earlier attempt is not this one's
		ChannelFuture future = bootstrap.connect(config.getHost(), config.getPort());
		// 等待连接成功, 超时算逻辑失败
		LogonResponseMessage resp = responseQueue.poll(10L, TimeUnit.SECONDS);
		if (resp != null && resp.getLogonResult() == 0) {
			setConnectionStatus(STATUS_LOGGED_IN);
			channel = future.channel();
		} else {
			future.channel().close();
		}
		return resp;
	}

	/**
	 * authorizedUser is fixed, so isFreeUser is always true and the expiry check always runs; once
	 * past the cutoff it throws before any request is written, and connect() then gets no answer
	 * and returns null after its timeout.
	 */
	private void sendLogon(ChannelHandlerContext ctx) throws Exception {
		String authorizedUser = "FreeUser";
		boolean isFreeUser = authorizedUser.equalsIgnoreCase("FreeUser");
		if (isFreeUser) {
			if (isExpired("2024-01-03 00:00:00")) {
				throw new Exception("time is expired!");
			}
		}
		LogonRequest req = new LogonRequest(config.getMaxLengthOfUserId(), IdGenerator.generateMessageId(),
				config.getCurrentLoginId(), authorizedUser, config.getSystemToken(), password);
		ByteBuf buf = req.serialize();
		ctx.writeAndFlush(buf).sync();
	}

	/**
	 * Returns true when the given time lies before now, and also when the string cannot be parsed.
	 */
	private boolean isExpired(String dateStr) {
		try {
			DateFormat formatter;
			formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			Date date1 = formatter.parse(dateStr);
			Date date2 = new Date(System.currentTimeMillis());
			return date1.before(date2);
		} catch (Exception ee) {

			return true;
		}
	}

	/**
	 * Stops the send loop and the event loop group, closes the logged-in channel, then interrupts
	 * this thread and waits for it to end.
	 */
	public void close() {
		running = false;
		eventLoopGroup.shutdownGracefully();
		try {
			if (channel != null) // null when no logon succeeded
				channel.close();
			this.interrupt();
			this.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
			this.logger.error("close ESSock:" + e.getMessage());
		}
	}

	public boolean isLogin() {
		return this.connectionStatus == STATUS_LOGGED_IN;
	}

	public void disconnected() {
		this.setConnectionStatus(STATUS_DISCONNECTED);
		if (running)
			messageBus.postAction(OnActionListener.ACTION_DISCONNECTION);

		if (needReconnect)
			new Thread(new Runnable() {
				Random random = new Random();

				@Override
				public void run() {
					do {
						setConnectionStatus(STATUS_CONNECTING);
						// nextInt(6) + 1 gives 1 to 6, so each attempt waits 1 to 6 seconds.
						int sleep = random.nextInt(6) + 1; // wait some times to reconnect
						try {
							Thread.sleep(sleep * 1000);
						} catch (Exception ex) {
						}
						if (!needReconnect)
							return; // closed meanwhile: no further attempt or event
						try {
							messageBus.postAction(OnActionListener.ACTION_RECONNECTION);
							logonResponse = connect();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} while (logonResponse == null || logonResponse.getLogonResult() != 0);
					messageBus.postAction(OnActionListener.ACTION_RECONNECT_COMPLETED);
				}
			}).start();
	}
}
