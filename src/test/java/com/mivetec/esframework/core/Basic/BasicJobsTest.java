package com.mivetec.esframework.core.Basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.mivetec.esframework.common.AgileIPE;
import com.mivetec.esframework.core.ClientType;
import com.mivetec.esframework.core.IBasicOutter;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class BasicJobsTest extends JobTest {

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/** J02: state and settings are the values the engine really has and uses. */
	@Test
	public void engineStateAndSettings() throws Exception {
		assertTrue(engine.connected());
		assertEquals("alice", engine.getCurrentUserID());
		AgileIPE address = engine.getServerAddress();
		assertEquals("127.0.0.1", address.getIp());
		assertEquals(server.port, address.getPort());
		engine.setSystemToken("token-1");
		assertEquals("token-1", engine.getSystemToken());
		int span = engine.getHeartBeatSpanInSecs();
		engine.setHeartBeatSpanInSecs(7);
		assertEquals(7, engine.getHeartBeatSpanInSecs());
		engine.setHeartBeatSpanInSecs(span);
		peer("bob");
		engine.setWaitResponseTimeoutInSecs(1);
		long start = System.currentTimeMillis();
		try {
			engine.getCustomizeOutter().query("bob", 1, "unanswered".getBytes());
			fail("bob never answers");
		} catch (ResponseTimeoutException expected) {
			long waited = System.currentTimeMillis() - start;
			assertTrue("waited " + waited, waited >= 900 && waited < 5000);
		} finally {
			engine.setWaitResponseTimeoutInSecs(30);
		}
		assertEquals(30, engine.getWaitResponseTimeoutInSecs());
	}

	/** J03: close stops the heartbeat and the connection, and the server sees alice go. */
	@Test
	public void closeStopsHeartbeatAndConnection() throws Exception {
		assertEquals(1, alarms().getScheduledAlarms().size());
		ClientConnection connection = (ClientConnection) BehindTrialCheck.get(engine, "connection");
		engine.close();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		server.await("closed 2#alice");
		eventually(() -> !engine.connected());
		assertFalse(connection.isAlive());
	}

	/** J04: the heartbeat alarm, and a heartbeat sent by hand, reach the server. */
	@Test
	public void heartbeatsReachTheServer() throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(engine.getHeartBeatSpanInSecs() * 1000L, alarm.getIntervalMs());
		alarms().fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		server.await("type=0x68", "from=2#alice");
		engine.getBasicOutter().sendHeartBeatMessage();
		server.await("type=0x68", "from=2#alice");
	}

	/** The heartbeat keeps its span while scheduled; a new span takes effect once it was cancelled. */
	@Test
	public void heartbeatSpanChangesOnlyAfterCancel() throws Exception {
		HeartbeatManager heartbeat = HeartbeatManager.getInstance();
		heartbeat.scheduleHeartbeat(9);
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(engine.getHeartBeatSpanInSecs() * 1000L, alarms().peekNextScheduledAlarm().getIntervalMs());
		heartbeat.cancelHeartbeatTimer();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		heartbeat.scheduleHeartbeat(9);
		assertEquals(9000L, alarms().peekNextScheduledAlarm().getIntervalMs());
	}

	/** J05: pings to the server and to bob come back; alice's engine answers bob's ping by itself. */
	@Test
	public void pingTheServerAndAnotherUser() throws Exception {
		IBasicOutter basic = engine.getBasicOutter();
		assertTrue(basic.ping() >= 0);
		final Peer bob = peer("bob");
		inBackground(() -> {
			Peer.Frame ping = bob.next(MessageType.REQ_PING);
			bob.send(new PingAckMessage(bob.maxLen, ping.header.getMessageID(), bob.loginId, ping.header.getUserID()));
			return null;
		});
		assertTrue(basic.ping("bob") >= 0);
		int id = IdGenerator.generateMessageId();
		bob.send(new PingMessage(bob.maxLen, id, bob.loginId, "alice"));
		Peer.Frame ack = bob.next(MessageType.RESP_PING_ACK);
		assertEquals(id, ack.header.getMessageID());
		assertEquals("alice", ack.header.getUserID());
	}

	/** J06: the address of this connection as the server sees it. */
	@Test
	public void myAddressAsTheServerSeesIt() throws Exception {
		Channel channel = (Channel) BehindTrialCheck.get(BehindTrialCheck.get(engine, "connection"), "channel");
		InetSocketAddress local = (InetSocketAddress) channel.localAddress();
		AgileIPE mine = engine.getBasicOutter().getMyIPE();
		assertEquals("127.0.0.1", mine.getIp());
		assertEquals(local.getPort(), mine.getPort());
	}

	/** J07: the users really connected. */
	@Test
	public void onlineUsers() throws Exception {
		IBasicOutter basic = engine.getBasicOutter();
		Peer bob = peer("bob");
		assertEquals(new HashSet<String>(Arrays.asList("alice", "bob")), new HashSet<String>(basic.getAllOnlineUsers()));
		assertTrue(basic.isUserOnline("bob"));
		assertFalse(basic.isUserOnline("zed"));
		bob.close();
		server.await("closed 2#bob");
		assertFalse(basic.isUserOnline("bob"));
		assertEquals(Arrays.asList("alice"), basic.getAllOnlineUsers());
	}

	/** J08: alice's other device comes and goes. */
	@Test
	public void myOtherDevices() throws Exception {
		engine.getBasicOutter().addBasicEventListener(app);
		Peer desktop = peer("alice", ClientType.DOT_NET);
		app.expect("myDeviceOnline DOT_NET");
		assertEquals(new HashSet<ClientType>(Arrays.asList(ClientType.ANDROID, ClientType.DOT_NET)),
				new HashSet<ClientType>(engine.getBasicOutter().getMyOnlineDevice()));
		desktop.close();
		app.expect("myDeviceOffline DOT_NET");
	}

	/** J09: alice kicks bob out; carol kicks alice out; a second logon pushes alice out. */
	@Test
	public void kickOutAndBePushedOut() throws Exception {
		engine.getBasicOutter().addBasicEventListener(app);
		Peer bob = peer("bob");
		engine.getBasicOutter().kickOut("bob");
		bob.next(MessageType.BE_KICKED_OUT_NOTIFY);
		assertTrue(bob.awaitClosed());
		assertFalse(engine.getBasicOutter().isUserOnline("bob"));

		Peer carol = peer("carol");
		carol.send(new KickOutRequest(carol.maxLen, IdGenerator.generateMessageId(), carol.loginId, "alice"));
		app.expect("beingKickedOut");
		eventually(() -> !engine.connected());

		engine = BehindTrialCheck.logOn("alice", server.port, app);
		engine.getBasicOutter().addBasicEventListener(app);
		peer("alice");
		app.expect("beingPushedOut");
		eventually(() -> !engine.connected());
	}

	/** J10: the server drops alice; the relogon meets the trial check again; close() ends the reconnecting. */
	@Test
	public void connectionLostAndRebuilt() throws Exception {
		int port = server.port;
		server.stop();
		app.expect("connectionInterrupted");
		app.expect("connectionRebuildStart");
		server = new StandIn(port, 11);
		server.await("connected /127.0.0.1");
		assertFalse(app.poll("relogonCompleted Succeed", 2000));
		assertFalse("no logon may pass the trial check", server.printed("type=0x70"));
		while (app.poll("connectionRebuildStart", 0))
			;
		engine.close();
		// the attempt under way waits 10 s for its answer, the next would come 1 to 6 s after
		assertFalse("no reconnecting after close()", app.poll("connectionRebuildStart", 17000));
		assertFalse(server.printed("connected /127.0.0.1"));
	}
}
