package com.lanvenix.chat;

import java.io.IOException;

/**
 * Joins one room on the chat backend as the signed-in user.
 */
public class InitThread implements Runnable {
	private String auth;
	private String deviceID;
	private String roomID;

	public InitThread(String auth, String deviceID, String roomID) {
		this.auth = auth;
		this.deviceID = deviceID;
		this.roomID = roomID;
	}

	@Override
	public void run() {
		try {
			Chat.post("join", "room", roomID, "auth", auth, "id", deviceID, "nick", MultipleChatActivity.nick);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
