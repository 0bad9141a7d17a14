/*
 * Holds two lists of user ID strings, online and offline. Setters store the given reference and
 * getters return it, and both are null until set.
 */
package com.mivetec.esframework.common;

import java.util.List;

public class GroupMates {
	
	private List<String> onlineMates;
	private List<String> offlineMates;
	public List<String> getOnlineMates() {
		return onlineMates;
	}
	public void setOnlineMates(List<String> onlineMates) {
		this.onlineMates = onlineMates;
	}
	public List<String> getOfflineMates() {
		return offlineMates;
	}
	public void setOfflineMates(List<String> offlineMates) {
		this.offlineMates = offlineMates;
	}
}
