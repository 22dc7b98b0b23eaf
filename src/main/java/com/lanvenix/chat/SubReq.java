package com.lanvenix.chat;

import android.content.SharedPreferences;

import java.io.IOException;

/**
 * Subscribes the user stored in "Prefs" to a room, or unsubscribes, off the UI thread.
 */
public class SubReq {
	public static void subscribe(final String roomID, SharedPreferences prefs, final boolean on) {
		final String auth = prefs.getString("authorized", null);
		final String id = prefs.getString("vk".equalsIgnoreCase(auth) ? "vkontakte_username" : "facebook_username", null);
		MultipleChatActivity.executer.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Chat.post("subscribe", "room", roomID, "auth", auth, "id", id, "on", String.valueOf(on));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
