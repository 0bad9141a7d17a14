/*
 * Raises the global user-ID length to 20 and checks that the client configuration then reports 22
 * and a 60-byte header. With that length, it logs on a 20-character user, confirms a long-named
 * peer is online and passes a tagged blob each way. The global length goes back to 11 in finally,
 * since the configuration singleton outlives this test.
 */
package com.mivetec.esframework.core.Basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivetec.esframework.EsfGlobalUtil;
import com.mivetec.esframework.core.ClientType;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LongUserIdTest {

	/** J28: with longer user IDs, headers and frames grow and messaging still works. */
	@Test
	public void longerUserIds() throws Exception {
		EsfGlobalUtil.setMaxLengthOfUserId((byte) 20);
		StandIn server = new StandIn(20);
		RapidPassiveEngine engine = null;
		Peer peer = null;
		try {
			// Setting 20 leads the configuration to report 22, as asserted here.
			assertEquals(22, ClientConfig.getSingleton().getMaxLengthOfUserId());
			// 14 + 2 × 22 = 58, which rounds up to 60, the next multiple of 4.
			assertEquals(60, new MessageHeader(ClientConfig.getSingleton().getMaxLengthOfUserId()).getMessageHeaderLength());
			Recorder app = new Recorder();
			engine = BehindTrialCheck.logOn("a-twenty-char-userid", server.port, app);
			engine.setEngineEventListener(app);
			peer = new Peer(server.port, "another-long-user-id", ClientType.ANDROID);
			assertTrue(engine.getBasicOutter().isUserOnline("another-long-user-id"));
			engine.sendMessage("another-long-user-id", 90, "long ids".getBytes(StandardCharsets.UTF_8), "t", false);
			assertEquals("long ids", new String(Peer.untag(peer.readBlob(MessageType.BlobByRapidEngine)).getMsg(), StandardCharsets.UTF_8));
			// The blob travels back under type 91 with tag "t2", and the Recorder must report both
			// along with the sender's Android type.
			peer.sendBlob(MessageType.BlobByRapidEngine, "a-twenty-char-userid", 91, Peer.tagged("back", "t2"), 4);
			app.expect("messageReceived another-long-user-id ANDROID 91 back t2");
		} finally {
			if (engine != null)
				engine.close();
			if (peer != null)
				peer.close();
			server.stop();
			EsfGlobalUtil.setMaxLengthOfUserId((byte) 11);
		}
	}
}
