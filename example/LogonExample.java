/*
 * Example: what an app does to log on, and no more. It creates the engine, sets a listener, logs
 * on and prints the LogonResponse. See README.md for the command that runs it against the
 * stand-in server in stubs/.
 *
 *   java ... example/LogonExample.java <user> <password> <host> <port>
 */
import com.mivetec.esframework.common.LogonResponse;
import com.mivetec.esframework.core.ClientType;
import com.mivetec.esframework.core.EngineEventListener;
import com.mivetec.esframework.core.IRapidPassiveEngine;
import com.mivetec.esframework.core.RapidEngineFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogonExample {

	public static void main(String[] args) {
		// The library logs why a connection fails; show its errors.
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.ERROR);
		IRapidPassiveEngine engine = RapidEngineFactory.CreatePassiveEngine();
		engine.setEngineEventListener(new EngineEventListener() {
			public void messageReceived(String from, ClientType clientType, int type, byte[] data, String str) {
				System.out.println("message from " + from + ", type " + type);
			}

			public void connectionRebuildStart() {
				System.out.println("connection rebuild start");
			}

			public void connectionInterrupted() {
				System.out.println("connection interrupted");
			}

			public void relogonCompleted(LogonResponse response) {
				System.out.println("relogon completed: " + response.getLogonResult());
			}

			public void echoMessageReceived(ClientType targetClientType, String from, int type, byte[] data, String str) {
			}
		});
		// An Android Context is the app's; a JVM has none, and the engine needs it only once a
		// logon has succeeded.
		LogonResponse response = engine.initialize(args[0], args[1], args[2], Integer.parseInt(args[3]), null, null);
		System.out.println("logon result: " + response.getLogonResult() + ", cause: " + response.getFailureCause());
		System.exit(0);
	}
}
