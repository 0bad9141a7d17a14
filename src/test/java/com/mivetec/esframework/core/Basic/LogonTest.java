/*
 * Creates a passive engine through the factory and logs on to the StandIn server, which uses
 * 11-character user IDs. initialize returns Failed with a connection-timeout cause, even though
 * the server reports the connection. The server never prints a logon frame of type 0x70, and the
 * engine ends up not connected.
 */
package com.mivetec.esframework.core.Basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mivetec.esframework.common.LogonResponse;
import com.mivetec.esframework.common.LogonResult;
import com.mivetec.esframework.core.IRapidPassiveEngine;
import com.mivetec.esframework.core.RapidEngineFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogonTest {

	/** J01: an app creates an engine and logs on; the trial check refuses the logon. */
	@Test
	public void initializeConnectsAndTheTrialCheckRefusesTheLogon() throws Exception {
		StandIn server = new StandIn(11);
		try {
			Recorder app = new Recorder();
			IRapidPassiveEngine engine = RapidEngineFactory.CreatePassiveEngine();
			engine.setEngineEventListener(app);
			LogonResponse response = engine.initialize("alice", "secret", "127.0.0.1", server.port, app,
					RuntimeEnvironment.getApplication());
			assertEquals(LogonResult.Failed, response.getLogonResult());
			assertEquals("Timeout to connect server.", response.getFailureCause());
			// The TCP connection is made even though the logon fails.
			server.await("connected /127.0.0.1");
			assertFalse("no logon may pass the trial check", server.printed("type=0x70"));
			assertFalse(engine.connected());
		} finally {
			// The server is stopped in finally so its port is freed even when an assertion fails.
			server.stop();
		}
	}
}
