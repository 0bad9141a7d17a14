/*
 * Stands in for the application in tests by implementing every engine listener and the customize
 * handler. Each callback turns its arguments into one space-joined text line and appends it to a
 * shared list, and tests wait for a line by its prefix through expect or poll. A matched line is
 * removed, so each callback satisfies at most one expect. Byte arrays are written as UTF-8 text,
 * and other arguments by their string form. The three broadcastReceived overloads are recorded
 * under different first words ("broadcastReceived", "contactsBroadcast" and "dynamicBroadcast") so
 * that tests can tell them apart.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.LogonResponse;
import com.mivetec.esframework.common.TransferingProject;
import com.mivetec.esframework.core.BasicEventListener;
import com.mivetec.esframework.core.ClientType;
import com.mivetec.esframework.core.ContactsEventListener;
import com.mivetec.esframework.core.DynamicGroupEventListener;
import com.mivetec.esframework.core.EngineEventListener;
import com.mivetec.esframework.core.FileEventListener;
import com.mivetec.esframework.core.FriendEventListener;
import com.mivetec.esframework.core.GroupEventListener;
import com.mivetec.esframework.core.ICustomizeHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The app's side in the tests: every listener and handler, each call written down as one line.
 * Queries are answered with "re:" and the query.
 */
class Recorder implements BasicEventListener, EngineEventListener, FileEventListener, FriendEventListener,
		GroupEventListener, ContactsEventListener, DynamicGroupEventListener, ICustomizeHandler {

	/**
	 * Written by whichever thread runs a callback and read by the test thread, always under its
	 * own monitor.
	 */
	private final List<String> events = new ArrayList<String>();

	/**
	 * Parts are joined by single spaces. For example, add("broadcastReceived", "g1", "bob", 62,
	 * "from bob".getBytes()) gives "broadcastReceived g1 bob 62 from bob". A null part is written
	 * as "null", and a list by its toString, such as "[bob, carol]".
	 */
	private void add(Object... parts) {
		StringBuilder line = new StringBuilder();
		for (Object p : parts) {
			if (line.length() > 0)
				line.append(' ');
			line.append(p instanceof byte[] ? new String((byte[]) p, StandardCharsets.UTF_8) : p);
		}
		synchronized (events) {
			events.add(line.toString());
			events.notifyAll();
		}
	}

	/** Waits for an event that starts as given, as written by this class, and takes it off the list. */
	void expect(String event) throws InterruptedException {
		// Waits up to 20 s; the failure message lists every event still unmatched, to show what
		// did arrive.
		if (!poll(event, 20000))
			throw new AssertionError("no event " + event + " in " + events);
	}

	/**
	 * Lines are scanned oldest first and matched by startsWith. A prefix of "friendConnected bob"
	 * therefore also matches a line for a user named "bobby". Each wake-up rescans the list, and
	 * the time left is computed again so that the total wait stays near millis.
	 */
	boolean poll(String event, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (events) {
			while (true) {
				for (Iterator<String> it = events.iterator(); it.hasNext();) {
					if (it.next().startsWith(event)) {
						it.remove();
						return true;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return false;
				events.wait(left);
			}
		}
	}

	public void beingPushedOut() {
		add("beingPushedOut");
	}

	public void beingKickedOut() {
		add("beingKickedOut");
	}

	public void myDeviceOnline(ClientType clientType) {
		add("myDeviceOnline", clientType);
	}

	public void myDeviceOffline(ClientType clientType) {
		add("myDeviceOffline", clientType);
	}

	public void messageReceived(String from, ClientType clientType, int type, byte[] data, String str) {
		add("messageReceived", from, clientType, type, data, str);
	}

	public void connectionRebuildStart() {
		add("connectionRebuildStart");
	}

	public void connectionInterrupted() {
		add("connectionInterrupted");
	}

	public void relogonCompleted(LogonResponse response) {
		// Only the logon result of the response is recorded.
		add("relogonCompleted", response.getLogonResult());
	}

	public void echoMessageReceived(ClientType targetClientType, String from, int type, byte[] data, String str) {
		add("echoMessageReceived", targetClientType, from, type, data, str);
	}

	public void fileRequestReceived(TransferingProject proj) {
		// A request is recorded by file name, size and comment, since the tests do not know its
		// project ID yet; the other file events record the project ID.
		add("fileRequestReceived", proj.getFileName(), proj.getFileSize(), proj.getComment());
	}

	public void fileResponseReceived(TransferingProject proj, boolean isAccept) {
		add("fileResponseReceived", proj.getProjectId(), isAccept);
	}

	public void fileTransStarted(TransferingProject proj) {
		add("fileTransStarted", proj.getProjectId());
	}

	public void fileResumedTransStarted(TransferingProject proj) {
		add("fileResumedTransStarted", proj.getProjectId());
	}

	public void fileSendedProgress(String projectID, long sendedSize, long totalFileSize) {
		add("fileSendedProgress", projectID, sendedSize, totalFileSize);
	}

	public void fileTransDisruptted(String projectId, FileTransDisrupttedType errorType, String message) {
		add("fileTransDisruptted", projectId, errorType, message);
	}

	public void fileTransCompleted(String projectId) {
		add("fileTransCompleted", projectId);
	}

	public void friendConnected(String userID) {
		add("friendConnected", userID);
	}

	public void friendOffline(String userID) {
		add("friendOffline", userID);
	}

	public void groupmateConnected(String userID) {
		add("groupmateConnected", userID);
	}

	public void groupmateOffline(String userID) {
		add("groupmateOffline", userID);
	}

	public void broadcastReceived(String groupID, String from, int subDatatype, byte[] data) {
		add("broadcastReceived", groupID, from, subDatatype, data);
	}

	public void broadcastReceived2(String groupID, String from, int subDatatype, byte[] data, String str) {
		// The string argument follows the data, so a blob broadcast with a related string shows as
		// "... blob from bob bob-rel".
		add("broadcastReceived2", groupID, from, subDatatype, data, str);
	}

	public void contactsDeviceConnected(String memberUserId, ClientType clientType) {
		add("contactsDeviceConnected", memberUserId, clientType);
	}

	public void contactsDeviceDisconnected(String memberUserId, ClientType clientType) {
		add("contactsDeviceDisconnected", memberUserId, clientType);
	}

	public void contactsOffline(String memberUserId) {
		add("contactsOffline", memberUserId);
	}

	public void broadcastReceived(String from, ClientType clientType, String datatype, int subDatatype, byte[] data,
			String str) {
		// This overload carries the sender's device type and a data type string, and it is
		// recorded as "contactsBroadcast".
		add("contactsBroadcast", from, clientType, datatype, subDatatype, data, str);
	}

	public void groupmateOnline(String userID) {
		add("groupmateOnline", userID);
	}

	public void someoneJoinGroup(String userID, String groupId) {
		add("someoneJoinGroup", userID, groupId);
	}

	public void someoneQuitGroup(String userID, String groupId) {
		add("someoneQuitGroup", userID, groupId);
	}

	public void someoneBePulledIntoGroup(String groupId, List<String> userID, String admin) {
		add("someoneBePulledIntoGroup", groupId, userID, admin);
	}

	public void someoneBeRemovedFromGroup(String groupId, List<String> userID, String admin) {
		add("someoneBeRemovedFromGroup", groupId, userID, admin);
	}

	public void bePulledIntoGroup(GroupInformation info, String admin) {
		// Only the group's ID and member list are recorded, along with the admin.
		add("bePulledIntoGroup", info.ID, info.Members, admin);
	}

	public void beRemovedFromGroup(String groupId, String admin) {
		add("beRemovedFromGroup", groupId, admin);
	}

	public void beInvitedJoinGroup(GroupInformation info, String admin) {
		add("beInvitedJoinGroup", info.ID, info.Members, admin);
	}

	public void groupTagChanged(String groupId, String oldTag, String newTag) {
		add("groupTagChanged", groupId, oldTag, newTag);
	}

	public void broadcastReceived(String groupId, String from, int type, byte[] data, String str) {
		// The five-argument overload that takes a group ID first is recorded as
		// "dynamicBroadcast".
		add("dynamicBroadcast", groupId, from, type, data, str);
	}

	public void handleInformation(String from, ClientType clientType, int type, byte[] toSend) {
		add("handleInformation", from, clientType, type, toSend);
	}

	public byte[] handleQuery(String from, ClientType clientType, int type, byte[] toSend) {
		add("handleQuery", from, clientType, type, toSend);
		// The query text is echoed back with a "re:" prefix, so a query of "ping" is answered with
		// "re:ping".
		return ("re:" + new String(toSend, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
	}
}
