package com.mivetec.esframework.core.Basic;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.mivetec.esframework.core.ClientType;
import com.mivetec.esframework.core.ICustomizeHandler;
import com.mivetec.esframework.core.RapidEngineFactory;

import io.netty.bootstrap.Bootstrap;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Builds the state RapidPassiveEngine.initialize reaches after a successful logon (connection
 * logged in and sending, bus running, outters registered, heartbeat scheduled, handler set)
 * without running ClientConnection.sendLogon: its trial check stays in force, and the tests begin
 * behind it. The stand-in server learns who the connection is from a LogonRequest sent through the
 * bus, as any request of a logged-in client.
 */
class BehindTrialCheck {

	static RapidPassiveEngine logOn(String userId, int port, ICustomizeHandler handler) throws Exception {
		RapidPassiveEngine engine = (RapidPassiveEngine) RapidEngineFactory.CreatePassiveEngine();
		ClientConfig config = engine.getConfig();
		config.setHost("127.0.0.1");
		config.setPort(port);
		config.setCurrenLoginId(LoginIdUtils.ConstructLoginID(userId, ClientType.ANDROID));
		Context context = RuntimeEnvironment.getApplication();
		set(engine, "context", context);
		set(engine, "logonPassword", "pw");
		set(engine, "customizeHandler", handler);
		MessageBus bus = engine.getMsgBus();
		bus.initialize(config);
		bus.start();
		ClientConnection connection = new ClientConnection(config, bus);
		connection.setPasswrod("pw");
		set(engine, "connection", connection);
		// Logged in before the channel opens, so channelActive does not send the logon.
		connection.setConnectionStatus(ClientConnection.STATUS_LOGGED_IN);
		Bootstrap bootstrap = (Bootstrap) get(connection, "bootstrap");
		set(connection, "channel", bootstrap.connect("127.0.0.1", port).sync().channel());
		connection.start();
		LogonRequest logon = new LogonRequest(config.getMaxLengthOfUserId(), IdGenerator.generateMessageId(),
				config.getCurrentLoginId(), "FreeUser", config.getSystemToken(), "pw");
		LogonResponseMessage response = (LogonResponseMessage) bus
				.sendMessageSync(new PendingPacket(logon, new LogonResponseMessage()));
		assertEquals(0, response.getLogonResult());
		// What initialize does once the logon succeeded.
		set(engine, "currentUserID", userId);
		for (String outter : new String[] { "basicOutter", "friendsOutter", "groupOutter", "fileOutter",
				"contactsOutter", "dynamicGroupOutter" })
			((BaseOutter) get(engine, outter)).register(bus);
		HeartbeatManager.getInstance().init(context);
		HeartbeatManager.getInstance().register(bus);
		HeartbeatManager.getInstance().scheduleHeartbeat(config.getHeartBeatInterval());
		set(engine, "initialized", true);
		return engine;
	}

	static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target, value);
	}

	private static Field field(Object target, String name) throws NoSuchFieldException {
		for (Class<?> c = target.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
		}
	}
}
