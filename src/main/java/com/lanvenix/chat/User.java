/*
 * Identifies a chat user by auth network and device id, with a nick for display; LoadThread builds
 * these from the messages answer.
 */
package com.lanvenix.chat;

public class User {
	private String nick;
	private String auth;
	private String deviceID;

	public User(String nick, String auth, String deviceID) {
		this.nick = nick;
		this.auth = auth;
		this.deviceID = deviceID;
	}

	public String getNick() {
		return nick;
	}

	public String getAuth() {
		return auth;
	}

	public String getDeviceID() {
		return deviceID;
	}
}
