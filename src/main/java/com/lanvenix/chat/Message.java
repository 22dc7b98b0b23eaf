/*
 * Parses one entry of the messages answer: mid and nick are required and throw JSONException when
 * absent, auth and id map JSON null to Java null, and the other fields default to empty strings or
 * false.
 */
package com.lanvenix.chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of the chat backend's "messages" answer.
 */
public class Message {
	public String nick;
	public String text;
	public String time;
	/**
	 * Package-visible so LoadThread can compare it with the room's lastID.
	 */
	int mid;
	private String auth;
	private String deviceID;
	private boolean system;
	private boolean priv;

	Message(JSONObject o) throws JSONException {
		mid = o.getInt("mid");
		nick = o.getString("nick");
		auth = o.isNull("auth") ? null : o.getString("auth");
		deviceID = o.isNull("id") ? null : o.getString("id");
		text = o.optString("text");
		time = o.optString("time");
		system = o.optBoolean("system");
		priv = o.optBoolean("private");
	}

	public boolean isSystem() {
		return system;
	}

	public boolean isPrivate() {
		return priv;
	}

	public String getAuth() {
		return auth;
	}

	public String getDeviceID() {
		return deviceID;
	}
}
