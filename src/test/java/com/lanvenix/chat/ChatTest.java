/*
 * Runs the chat screen end to end against the server at Chat.SERVER. Each test seeds a room by
 * posting forms through http, optionally signs a user in, opens MultipleChatActivity on that room
 * through open, and reads back the message rows, header and user list. Assertions also read
 * MultipleChatActivity's static fields (chat, userPhoto, updates, updatedRooms, executer), so they
 * only make sense once open has set the activity up. ac keeps the controller so end can tear the
 * activity down after each test. rows, t and seen turn the screen or a server reply into plain
 * strings for comparison.
 */
package com.lanvenix.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvenix.AppTest;
import com.lanvenix.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTest {
	/**
	 * Form fragments that name a poster by auth, id and nick, appended after the room and text
	 * fields in http posts; the '+' stands for the space in the nick.
	 */
	private static final String IVAN = "auth=vk&id=1001&nick=Ivan+Petrov", ANNA = "auth=fb&id=100001&nick=Anna+Smirnova";
	private ActivityController<MultipleChatActivity> ac;

	@After
	public void end() {
		// Every test here calls open, so ac is set by now; the activity goes through pause, stop
		// and destroy in lifecycle order.
		ac.pause().stop().destroy();
	}

	@Test
	public void opensRoom() throws Exception {
		// Ivan joins, subscribes and posts publicly, while Anna only posts a message addressed to
		// vk/2 through to_auth and to_id; signing in as vk/2 (Oleg) is what lets that private row
		// show up.
		http("join", "room=1&" + IVAN);
		http("subscribe", "room=1&on=true&" + IVAN);
		http("send", "room=1&text=Hi+all&" + IVAN);
		http("send", "room=1&text=psst&to_auth=vk&to_id=2&" + ANNA);
		signIn("vk", "2", "Oleg");
		MultipleChatActivity a = open("1");
		ListView lv = a.findViewById(R.id.list);
		// Invalidating on each poll makes the adapter rebuild its rows until both avatars are
		// cached under "room.auth.id" keys, here room 1.
		waitFor(() -> {
			lv.invalidateViews();
			return MultipleChatActivity.userPhoto.containsKey("1.vk.1001") && MultipleChatActivity.userPhoto.containsKey("1.fb.100001");
		});
		// Runs the UI work posted by the photo loads before the rows are read.
		ShadowLooper.idleMainLooper();
		// Anna never joined, so she has no join row; Oleg's join row comes last because he entered
		// after the seeded messages, and "Private" is part of the nick column of a private row.
		assertEquals("[Ivan Petrov joined the room, Ivan Petrov|Hi all, Anna Smirnova Private|psst, Oleg joined the room]", rows(lv));
		// Only children 1 and 2 are message rows: 0 and 3 are join rows without a time or a photo.
		for (int i = 1; i < 3; i++) {
			assertTrue(t(lv.getChildAt(i), R.id.time).matches("\\d\\d:\\d\\d"));
			assertNotNull(((ImageView) lv.getChildAt(i).findViewById(R.id.photo)).getDrawable());
		}
		View c = a.getWindow().getDecorView();
		// Name and distance come from the Room built in open (300 gives "300 m"), one star from
		// Ivan's subscribe, and two online users, Ivan and Oleg.
		assertEquals("Red Square|300 m|1|2", t(c, R.id.roomName) + "|" + t(c, R.id.distance) + "|" + t(c, R.id.stars) + "|" + t(c, R.id.userOnline));
		ListView ul = a.findViewById(R.id.userList);
		ListAdapter ua = ul.getAdapter();
		// The user list holds only users who joined; Anna only posted, so the count is 2.
		assertEquals(2, ua.getCount());
		assertEquals("Ivan Petrov", t(ua.getView(0, null, ul), R.id.userNick));
		assertEquals("Oleg", t(ua.getView(1, null, ul), R.id.userNick));
	}

	@Test
	public void guestPolls() throws Exception {
		// No signIn here, so the room is opened as a guest.
		MultipleChatActivity a = open("2");
		loaded(0);
		http("send", "room=2&text=polled&" + IVAN);
		// Moves the main looper clock 6 seconds forward so the periodic poll runs and fetches the
		// new message.
		ShadowLooper.idleMainLooper(6, SECONDS);
		ListView lv = a.findViewById(R.id.list);
		waitFor(() -> rows(lv).endsWith("Ivan Petrov|polled]"));
		assertEquals("0", t(a.getWindow().getDecorView(), R.id.userOnline));
		// A null form makes http send a GET, and the server lists no users for room 2, so the
		// guest was not counted as joined.
		assertEquals(0, new JSONObject(http("messages?room=2&last=-1", null)).getJSONArray("users").length());
	}

	@Test
	public void sends() throws Exception {
		// Anna's message comes before Ivan opens the room, so it is row 0 and his join row follows
		// it.
		http("send", "room=3&text=hello&" + ANNA);
		signIn("vk", "1001", "Ivan Petrov");
		MultipleChatActivity a = open("3");
		ListView lv = a.findViewById(R.id.list);
		EditText m = a.findViewById(R.id.newMess);
		waitFor(() -> rows(lv).endsWith("Ivan Petrov joined the room]"));
		m.setText("pub");
		a.findViewById(R.id.send).performClick();
		waitFor(() -> rows(lv).endsWith("Ivan Petrov|pub]"));
		// Another user, vk/555, sees the plain message as not private.
		assertEquals(false, seen("auth=vk&id=555", "pub"));
		// Long-pressing Anna's row and choosing item 1 puts a mention of her into the input field.
		lv.getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("@Anna Smirnova ", m.getText().toString());
		m.append("psst");
		a.findViewById(R.id.send).performClick();
		// A message that starts with the mention comes back marked private in the sender's own
		// list.
		waitFor(() -> rows(lv).endsWith("Ivan Petrov Private|@Anna Smirnova psst]"));
		assertEquals(true, seen(ANNA, "@Anna Smirnova psst"));
		// The vk/555 user does not see the private message at all, so seen returns null.
		assertNull(seen("auth=vk&id=555", "@Anna Smirnova psst"));
	}

	@Test
	public void badgeAndBanner() throws Exception {
		MultipleChatActivity a = open("2");
		loaded(0);
		// The updates button starts the room list; returning room 3 as its result adds a second
		// page and shows it, which loaded(1) then waits for.
		a.findViewById(R.id.updates_png).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("Selected Room", new Room("3", 300, false, "Palace Square", 0, 0)));
		loaded(1);
		// These two posts go to room 2, which is now off screen, so they count as updates instead
		// of visible rows.
		http("send", "room=2&text=a&" + IVAN);
		http("send", "room=2&text=b&" + IVAN);
		ShadowLooper.idleMainLooper(6, SECONDS);
		// After a poll the badge reads 2 and updatedRooms counts 2 for room 2.
		waitFor(() -> MultipleChatActivity.updates.getText().toString().equals("2"));
		assertEquals(2, (int) MultipleChatActivity.updatedRooms.get("2"));
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo n = cm.getActiveNetworkInfo();
		View b = a.findViewById(R.id.badconnection);
		// With no active network the next poll shows the bad-connection banner with one animation;
		// putting the old network back hides it with a second one.
		shadowOf(cm).setActiveNetworkInfo(null);
		ShadowLooper.idleMainLooper(6, SECONDS);
		assertEquals(View.VISIBLE, b.getVisibility());
		assertEquals(1, shadowOf(b).getAnimations().size());
		shadowOf(cm).setActiveNetworkInfo(n);
		ShadowLooper.idleMainLooper(6, SECONDS);
		assertEquals(View.INVISIBLE, b.getVisibility());
		assertEquals(2, shadowOf(b).getAnimations().size());
	}

	/** Rows queued before any photo task runs each get their own avatar; a VK profile without a photo is skipped. */
	@Test
	public void avatarsAndUpdate() throws Exception {
		MultipleChatActivity a = open("4");
		List<Throwable> failed = new Vector<Throwable>();
		// One thread only, so tasks run in submission order; afterExecute receives whatever a task
		// threw, and failed collects it from the pool thread, hence the synchronized Vector.
		ThreadPoolExecutor e = new ThreadPoolExecutor(1, 1, 0, SECONDS, new LinkedBlockingQueue<Runnable>()) {
			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				if (t != null) failed.add(t);
			}
		};
		// Photo loads from the adapter now go to this pool instead of the activity's own executor.
		MultipleChatActivity.executer = e;
		CountDownLatch go = new CountDownLatch(1);
		// This task holds the only thread until go is released, so every photo task submitted by
		// getView below waits in the queue.
		e.execute(() -> {
			try {
				go.await();
			} catch (InterruptedException x) {
			}
		});
		MessageAdapter ad = new MessageAdapter(a, R.layout.messagerow, new ArrayList<Message>(), new Room("9", 0, false, "R9", 0, 0));
		List<Message> l = new ArrayList<Message>();
		// Messages get mid 1, 2 and 3, and the nick is the "auth/id" string, whose two halves also
		// fill auth and id.
		for (String u : new String[] { "vk/1001", "fb/100001", "vk/999" })
			l.add(new Message(new JSONObject().put("mid", l.size() + 1).put("nick", u).put("auth", u.split("/")[0]).put("id", u.split("/")[1])));
		ad.update(l);
		assertEquals(3, ad.getCount());
		// Each getView with no recycled view or parent submits that row's photo task to the
		// blocked pool.
		for (int i = 0; i < 3; i++)
			ad.getView(i, null, null);
		// Releases the blocking task so the queued photo tasks run one after another.
		go.countDown();
		waitFor(() -> MultipleChatActivity.userPhoto.containsKey("9.vk.1001") && MultipleChatActivity.userPhoto.containsKey("9.fb.100001"));
		// Waits until the queue is empty and no task is running, so failed holds every result
		// before it is checked.
		waitFor(() -> e.getQueue().isEmpty() && e.getActiveCount() == 0);
		assertEquals("[]", failed.toString());
	}

	/**
	 * The 300 distance and the "Red Square" name are what opensRoom expects to see in the header.
	 */
	private MultipleChatActivity open(String room) {
		Room r = new Room(room, 300, false, "Red Square", 0, 0);
		// setup runs the activity through create, start and resume before the test touches it.
		ac = Robolectric.buildActivity(MultipleChatActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MultipleChatActivity.class).putExtra("Selected Room", r)).setup();
		return ac.get();
	}

	private static void loaded(int page) throws Exception {
		// A page counts as loaded once it exists in the static chat list and its last message id
		// has moved off -1.
		waitFor(() -> MultipleChatActivity.chat.size() > page && MultipleChatActivity.chat.get(page).getLastID() != -1);
	}

	private static String t(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String rows(ListView lv) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View v = lv.getChildAt(i);
			// Join rows use the initmessage layout and show only initUser; other rows give
			// "nick|text". List.toString then gives the "[a, b]" form that the tests compare
			// against.
			l.add(v.getId() == R.id.initmessage ? t(v, R.id.initUser) : t(v, R.id.nick) + "|" + t(v, R.id.text));
		}
		return l.toString();
	}

	/** The private flag of the room 3 message with that text as the user sees it; null if unseen. */
	private static Boolean seen(String user, String text) throws Exception {
		// Reads the whole room 3 history as the given user; the user fields go in the query
		// string.
		JSONArray a = new JSONObject(http("messages?room=3&last=-1&" + user, null)).getJSONArray("messages");
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getString("text").equals(text))
				return a.getJSONObject(i).getBoolean("private");
		return null;
	}

	private static String http(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Chat.SERVER + path).openConnection();
		// With a form the request becomes a POST carrying the body in UTF-8; without one it is a
		// GET.
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		// getInputStream throws on an HTTP error status, so a rejected request fails the test.
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}
}
