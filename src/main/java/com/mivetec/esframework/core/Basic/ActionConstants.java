/*
 * Action name strings for heartbeat and reconnect events, shared as constants.
 */
package com.mivetec.esframework.core.Basic;

class ActionConstants {
	public static final String HEART_BEAT_ACTION = "action_heartBeat";
	public static final String RECONNECT_ACTION = "action_reconnect";
}
