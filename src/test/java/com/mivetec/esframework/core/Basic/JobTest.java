package com.mivetec.esframework.core.Basic;

import static org.junit.Assert.assertTrue;

import com.mivetec.esframework.core.ClientType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A job test: the stand-in server runs for the class, and each test begins behind the trial
 * check with "alice" logged on (Android device), her listeners set on the Recorder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
	static StandIn server;
	RapidPassiveEngine engine;
	final Recorder app = new Recorder();
	private final List<Peer> peers = new ArrayList<Peer>();
	private final ExecutorService background = Executors.newCachedThreadPool();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StandIn(11);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void logOn() throws Exception {
		engine = BehindTrialCheck.logOn("alice", server.port, app);
		engine.setEngineEventListener(app);
		server.mark();
	}

	/** Closes alice and the peers, and waits until the server saw each go. */
	@After
	public void closeAll() throws Exception {
		boolean connected = engine.connected();
		server.mark();
		engine.close();
		if (connected)
			server.awaitSinceMark("closed 2#alice");
		for (Peer p : peers) {
			if (p.isOpen()) {
				p.close();
				server.awaitSinceMark("closed " + p.loginId);
			}
		}
		background.shutdownNow();
	}

	Peer peer(String userId, ClientType type) throws Exception {
		Peer p = new Peer(server.port, userId, type);
		peers.add(p);
		return p;
	}

	Peer peer(String userId) throws Exception {
		return peer(userId, ClientType.ANDROID);
	}

	<T> Future<T> inBackground(Callable<T> work) {
		return background.submit(work);
	}

	static void eventually(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
