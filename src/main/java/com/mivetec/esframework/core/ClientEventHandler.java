/*
 * Callbacks for a caught Throwable, a connection-state boolean and a message-dispatch signal.
 */
package com.mivetec.esframework.core;

public interface ClientEventHandler {

	void exceptionCaught(Throwable cause);

	void connectionStateChanges(boolean connected);

	void dispatcherMessage();
}
