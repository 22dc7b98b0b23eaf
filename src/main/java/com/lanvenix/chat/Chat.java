/*
 * Binds one room's views. The constructor fills the header from the Room, puts MessageAdapter on
 * the message list and an ArrayAdapter on the user list, and wires the send button. The public
 * Messages and Users lists back those two adapters; LoadThread refills them on the UI thread and
 * moves lastID forward. send posts on MultipleChatActivity.executer and then runs a LoadThread
 * inline on that same thread to pick up the new message. get and post are the HTTP helpers for the
 * backend at SERVER, also used by LoadThread, InitThread, SubReq and RoomDefinitionActivity.
 */
package com.lanvenix.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvenix.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * One room's page: its header, messages, user list and send button.
 */
public class Chat {
	/**
	 * Paths and queries are appended to this directly, so it must end with '/'.
	 */
	public static final String SERVER = "http://localhost:8080/";

	public List<Message> Messages = new ArrayList<Message>();
	public List<User> Users = new ArrayList<User>();
	/**
	 * The private recipient of the next send; send sets it back to null after queueing.
	 */
	public User reciver;
	public List<User> publicRecivers = new ArrayList<User>();
	public EditText newMess;
	public MultiDirectionSlidingDrawer slider;
	private Room room;
	// -1 until the room's first load, then the newest message's id (0 when there is none).
	volatile int lastID = -1;
	Activity context;
	TextView stars, usersOnline;
	ProgressBar chatbar;
	MessageAdapter adapter;
	ArrayAdapter<User> userAdapter;

	public Chat(final MultipleChatActivity activity, Activity context, Room room, ListView list, ListView userList,
			TextView stars, TextView distance, TextView usersOnline, TextView roomName, EditText newMess,
			ImageButton send, ProgressBar chatbar, LinearLayout listLayout, MultiDirectionSlidingDrawer slider) {
		this.context = context;
		this.room = room;
		this.stars = stars;
		this.usersOnline = usersOnline;
		this.newMess = newMess;
		this.chatbar = chatbar;
		this.slider = slider;
		roomName.setText(room.getName());
		distance.setText(room.getDistance() + " m");
		stars.setText(room.getStars() + "");
		usersOnline.setText(room.getOnline() + "");
		adapter = new MessageAdapter(context, R.layout.messagerow, Messages, room);
		list.setAdapter(adapter);
		userAdapter = new ArrayAdapter<User>(context, R.layout.userrow, Users) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A fresh row is inflated for every position instead of reusing convertView, so no
				// earlier user's photo can remain in a row.
				View v = LayoutInflater.from(getContext()).inflate(R.layout.userrow, parent, false);
				User u = getItem(position);
				((TextView) v.findViewById(R.id.userNick)).setText(u.getNick());
				// Photos are keyed by room id, auth and device id joined with dots, for example
				// "r1.vk.1001"; a row with no cached photo keeps whatever image the row layout
				// gives.
				Bitmap photo = MultipleChatActivity.userPhoto.get(Chat.this.room.getID() + "." + u.getAuth() + "." + u.getDeviceID());
				if (photo != null) ((ImageView) v.findViewById(R.id.UserPhoto)).setImageBitmap(photo);
				return v;
			}
		};
		userList.setAdapter(userAdapter);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guests never send from here; the tap goes to the activity's guest listener
				// instead.
				if (MultipleChatActivity.guest) {
					activity.guestListener.onClick(v);
				} else {
					send();
				}
			}
		});
	}

	/**
	 * Sends the field's text, privately to reciver when one is set, else publicly (the "@nick "
	 * of each public recipient is already in the text), then loads the room again.
	 */
	private void send() {
		final String text = newMess.getText().toString();
		if (text.length() == 0) return;
		// The recipient and the sender fields are copied into finals now, because reciver is reset
		// below, possibly before the background run reads it.
		final User to = reciver;
		final String auth = MultipleChatActivity.auth, id = MultipleChatActivity.deviceID, nick = MultipleChatActivity.nick;
		MultipleChatActivity.executer.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (to != null) {
						post("send", "room", room.getID(), "auth", auth, "id", id, "nick", nick, "text", text,
								"to_auth", to.getAuth(), "to_id", to.getDeviceID());
					} else {
						post("send", "room", room.getID(), "auth", auth, "id", id, "nick", nick, "text", text);
					}
					// The reload runs directly on the executor thread rather than being queued
					// again, and only after the room's first load has set lastID.
					if (lastID != -1) new LoadThread(Chat.this, id, auth, nick, context).run();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		// The field and the recipients are cleared right away, before the post finishes; a failed
		// post is only printed, so its text is not restored.
		newMess.setText("");
		reciver = null;
		publicRecivers.clear();
	}

	public Room getRoom() {
		return room;
	}

	public int getLastID() {
		return lastID;
	}

	/** GET SERVER+pathAndQuery; the body, or IOException unless 200. */
	static String get(String pathAndQuery) throws IOException {
		return body(new DefaultHttpClient().execute(new HttpGet(SERVER + pathAndQuery)));
	}

	/** POST of the form key,value,key,value… to SERVER+path; the body, or IOException unless 200. */
	static String post(String path, String... keysAndValues) throws IOException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Pairs are read two at a time and an odd trailing key is dropped; for example,
		// ("a","1","b") sends only a=1.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			params.add(new BasicNameValuePair(keysAndValues[i], keysAndValues[i + 1]));
		}
		HttpPost request = new HttpPost(SERVER + path);
		// The form is URL-encoded as UTF-8, so callers pass nicks and text unescaped.
		request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return body(new DefaultHttpClient().execute(request));
	}

	private static String body(HttpResponse response) throws IOException {
		// The body is read before the status is checked, so it is consumed even for an error
		// answer; the thrown message is the status line.
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		if (response.getStatusLine().getStatusCode() != 200) throw new IOException(response.getStatusLine().toString());
		return body;
	}
}
