/*
 * Runs off the UI thread to fetch a room's state. It reads the room id and lastID, joins first
 * when a signed-in user's room has never loaded, then GETs the messages after last, adding auth
 * and id when signed in. The users, messages and counters are parsed here and then handed to the
 * UI thread. On that thread only messages newer than the current lastID are appended, unread
 * counters in MultipleChatActivity rise for other people's messages when the page isn't in view,
 * and lastID, both adapters and the header are updated.
 */
package com.lanvenix.chat;

import android.app.Activity;
import android.view.View;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads a room's messages after its last id (joining it first on its first load when signed in)
 * and shows them on the UI thread. A failed load changes nothing.
 */
public class LoadThread implements Runnable {
	private Chat chat;
	private String deviceID;
	private String auth;
	private String nick;
	private Activity context;

	public LoadThread(Chat chat, String deviceID, String auth, String nick, Activity context) {
		this.chat = chat;
		this.deviceID = deviceID;
		this.auth = auth;
		this.nick = nick;
		this.context = context;
	}

	@Override
	public void run() {
		try {
			final String room = chat.getRoom().getID();
			// Read once so that the join check, the query and the first-load test below all use
			// the same value, even if another load moves lastID meanwhile.
			final int last = chat.getLastID();
			if (last == -1 && auth != null) {
				Chat.post("join", "room", room, "auth", auth, "id", deviceID, "nick", nick);
			}
			String query = "messages?room=" + URLEncoder.encode(room, "UTF-8") + "&last=" + last;
			if (auth != null) {
				query += "&auth=" + URLEncoder.encode(auth, "UTF-8") + "&id=" + URLEncoder.encode(deviceID, "UTF-8");
			}
			JSONObject o = new JSONObject(Chat.get(query));
			// getInt and getJSONArray throw when a key is missing, which drops the whole answer
			// through the catch below.
			final int online = o.getInt("online");
			final int stars = o.getInt("stars");
			final List<User> users = new ArrayList<User>();
			JSONArray a = o.getJSONArray("users");
			for (int i = 0; i < a.length(); i++) {
				JSONObject u = a.getJSONObject(i);
				users.add(new User(u.getString("nick"), u.getString("auth"), u.getString("id")));
			}
			final List<Message> messages = new ArrayList<Message>();
			a = o.getJSONArray("messages");
			for (int i = 0; i < a.length(); i++) {
				messages.add(new Message(a.getJSONObject(i)));
			}
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The chat may have been closed while the request ran; if so, nothing is
					// touched.
					int page = MultipleChatActivity.chat.indexOf(chat);
					if (page == -1) return;
					// Starts from the current lastID, not the captured one, so two overlapping
					// loads don't both append the same messages.
					int newest = chat.getLastID();
					int others = 0;
					for (Message m : messages) {
						// Skips what an overlapping load has already shown.
						if (m.mid <= newest) continue;
						newest = m.mid;
						chat.Messages.add(m);
						// A message counts as someone else's unless both auth and device id match
						// this user, and a guest (auth null) counts every message. String.valueOf
						// turns a null deviceID into "null", so the comparison cannot throw.
						if (auth == null || !auth.equals(m.getAuth()) || !String.valueOf(deviceID).equals(m.getDeviceID())) others++;
					}
					// The first load's history does not count as unread.
					if (others > 0 && last != -1
							&& (MultipleChatActivity.onBack || MultipleChatActivity.vf.getDisplayedChild() != page)) {
						Integer count = MultipleChatActivity.updatedRooms.get(room);
						MultipleChatActivity.updatedRooms.put(room, (count == null ? 0 : count) + others);
						String upd = MultipleChatActivity.updates.getText().toString();
						MultipleChatActivity.updates.setText((upd.equals("") ? 0 : Integer.parseInt(upd)) + others + "");
					}
					// Clamped so that a first load with no messages stores 0 and leaves the -1
					// state; for example, newest -1 becomes 0.
					chat.lastID = Math.max(newest, 0);
					chat.adapter.notifyDataSetChanged();
					chat.Users.clear();
					chat.Users.addAll(users);
					chat.userAdapter.notifyDataSetChanged();
					chat.usersOnline.setText(online + "");
					chat.stars.setText(stars + "");
					chat.chatbar.setVisibility(View.GONE);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
