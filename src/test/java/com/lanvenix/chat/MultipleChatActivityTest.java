/*
 * Tests MultipleChatActivity's handling of several rooms at once: adding, switching, swiping
 * between and closing rooms, the star and updates buttons, the people slider, context menus, guest
 * sign-in, and push intents. open builds the activity around one Room extra, and each room added
 * later through onActivityResult becomes another page of the static ViewFlipper vf and another
 * entry in the static chat list, which c aliases. Tests read and preset that static state
 * directly, together with updates, updatedRooms and RoomDefinitionActivity's openedRooms and
 * selected. Every test assigns ac, either in open or in push, so end can destroy the activity
 * afterwards.
 */
package com.lanvenix.chat;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvenix.AppTest;
import com.lanvenix.R;
import com.lanvenix.auth.LoginActivity;
import com.lanvenix.profile.ProfileLoaderActivity;

import java.util.List;

import org.json.JSONObject;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MultipleChatActivityTest extends AppTest {
	ActivityController<MultipleChatActivity> ac;
	MultipleChatActivity a;
	List<Chat> c;

	@After
	public void end() {
		// subscribe destroys its first activity itself and reopens, which leaves ac on the second
		// controller, the one destroyed here.
		ac.destroy();
	}

	void open(String id, boolean mine) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MultipleChatActivity.class);
		ac = Robolectric.buildActivity(MultipleChatActivity.class, i.putExtra("Selected Room", new Room(id, 0, mine, "R" + id, 0, 0))).setup();
		a = ac.get();
		// c is the static list itself, so pages added or removed later show through it.
		c = MultipleChatActivity.chat;
	}

	/**
	 * Builds the same extra that RoomDefinitionActivity returns for a picked room; the name is "R"
	 * plus the id.
	 */
	static Intent result(String id) {
		return new Intent().putExtra("Selected Room", new Room(id, 0, false, "R" + id, 0, 0));
	}

	void menu(int id) {
		// The menu has to be filled by onCreateOptionsMenu before findItem can resolve the id, and
		// the selection is then sent straight to the handler.
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onOptionsItemSelected(m.findItem(id));
	}

	static Intent roomList(IntentForResult r, int tab) {
		// The room list opens for a result with type "new room", and the tab it opens on is the
		// static selected.
		assertEquals(RoomDefinitionActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals("new room", r.intent.getType());
		assertEquals(tab, RoomDefinitionActivity.selected);
		return r.intent;
	}

	static int shown() {
		return MultipleChatActivity.vf.getDisplayedChild();
	}

	int star() {
		// The drawable resource the star button was last given, star_on or star_off.
		return shadowOf(((ImageButton) a.findViewById(R.id.chat_star)).getDrawable()).getCreatedFromResId();
	}

	static ListView list(int id) {
		return (ListView) MultipleChatActivity.vf.getCurrentView().findViewById(id);
	}

	static void ctx(ListView l, int pos, int item) throws Exception {
		// The row must be laid out before its context menu can open; item is the index chosen in
		// the resulting dialog.
		waitFor(() -> l.getChildCount() > pos);
		l.showContextMenuForChild(l.getChildAt(pos));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void addNew() throws Exception {
		open("1", false);
		// Preset to 2 so the next assertion shows that the add action resets the tab to 0.
		RoomDefinitionActivity.selected = 2;
		menu(R.id.addNew);
		Intent i = roomList(shadowOf(a).getNextStartedActivityForResult(), 0);
		// Room 2 becomes page 1 and is shown, and it is also stored second in openedRooms.
		shadowOf(a).receiveResult(i, RESULT_OK, result("2"));
		assertEquals(1, shown());
		assertEquals("R2", ((TextView) MultipleChatActivity.vf.getCurrentView().findViewById(R.id.roomName)).getText());
		assertEquals("2", RoomDefinitionActivity.openedRooms.get(1).getID());
		waitFor(() -> c.get(1).getLastID() != -1);
		// A result for room 1, which is already open, only switches back to its page: there are
		// still 2 pages and 2 chats.
		a.onActivityResult(1, RESULT_OK, result("1"));
		assertEquals(0, shown());
		assertEquals(2, MultipleChatActivity.vf.getChildCount());
		assertEquals(2, c.size());
	}

	void fling(float from, float to) {
		long t = SystemClock.uptimeMillis();
		ListView l = list(R.id.list);
		// A horizontal drag at y 100 over 100 ms with a midpoint move; from less than to swipes
		// right, toward the earlier page.
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 100, 0));
	}

	@Test
	public void swipe() {
		// Room 1 is opened as one of the user's own rooms, so its page shows star_on.
		open("1", true);
		a.onActivityResult(1, RESULT_OK, result("2"));
		a.onActivityResult(1, RESULT_OK, result("3"));
		// Room 1 has 3 pending updates out of a badge of 5; reaching its page takes 3 off, leaving
		// 2, and clears its count.
		MultipleChatActivity.updatedRooms.put("1", 3);
		MultipleChatActivity.updates.setText("5");
		// Each added room was shown on arrival, so the view starts on page 2 and two right swipes
		// reach page 0.
		fling(50, 250);
		fling(50, 250);
		assertEquals(0, shown());
		assertEquals(R.drawable.star_on, star());
		assertEquals("2", MultipleChatActivity.updates.getText().toString());
		assertEquals(0, (int) MultipleChatActivity.updatedRooms.get("1"));
		// A left swipe moves on to page 1, room 2, which is not the user's own, so the star is
		// off.
		fling(250, 50);
		assertEquals(1, shown());
		assertEquals(R.drawable.star_off, star());
	}

	@Test
	public void back() {
		open("1", false);
		a.onActivityResult(1, RESULT_OK, result("2"));
		// Room 1 is shown, with 2 of the badge's 5 updates.
		MultipleChatActivity.vf.setDisplayedChild(0);
		MultipleChatActivity.updatedRooms.put("1", 2);
		MultipleChatActivity.updates.setText("5");
		KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back closes the shown room: chat list, pages and openedRooms drop to room 2, the badge
		// goes from 5 to 5 - 2 = 3, room 1's count is removed, and the activity stays open.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, e);
		assertEquals(1, c.size());
		assertEquals(1, MultipleChatActivity.vf.getChildCount());
		assertEquals(1, RoomDefinitionActivity.openedRooms.size());
		assertEquals("2", RoomDefinitionActivity.openedRooms.get(0).getID());
		assertEquals("2", c.get(0).getRoom().getID());
		assertEquals("3", MultipleChatActivity.updates.getText().toString());
		assertFalse(MultipleChatActivity.updatedRooms.containsKey("1"));
		assertFalse(a.isFinishing());
		// With one room left, back finishes the activity.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, e);
		assertTrue(a.isFinishing());
	}

	static String server() throws Exception {
		// The first room listed for vk/1001 near 0,0, given as "mine stars".
		JSONObject o = new JSONArray(Chat.get("rooms?lat=0&lon=0&auth=vk&id=1001")).getJSONObject(0);
		return o.get("mine") + " " + o.get("stars");
	}

	static String fav() throws Exception {
		// Opens the room list on tab 2 and, once the bar is gone, joins the ids of every listed
		// room into one string.
		RoomDefinitionActivity.selected = 2;
		RoomDefinitionActivity r = Robolectric.setupActivity(RoomDefinitionActivity.class);
		waitFor(() -> r.findViewById(R.id.bar).getVisibility() == View.GONE);
		ListView l = r.findViewById(R.id.rooms);
		String s = "";
		for (int i = 0; i < l.getCount(); i++)
			s += ((Room) l.getItemAtPosition(i)).getID();
		return s;
	}

	@Test
	public void subscribe() throws Exception {
		open("1", false);
		// No one is signed in, so the click leaves the room unsubscribed and the star off.
		a.findViewById(R.id.chat_star).performClick();
		assertFalse(c.get(0).getRoom().isMine());
		assertEquals(R.drawable.star_off, star());
		ac.destroy();
		signIn("vk", "1001", "Ivan Petrov");
		open("1", false);
		View s = a.findViewById(R.id.chat_star);
		s.performClick();
		assertTrue(c.get(0).getRoom().isMine());
		assertEquals(R.drawable.star_on, star());
		// The server shows the subscribe only later, so the check polls until room 1 is marked
		// mine with one star.
		waitFor(() -> server().equals("true 1"));
		assertEquals("1", fav());
		s.performClick();
		assertFalse(c.get(0).getRoom().isMine());
		assertEquals(R.drawable.star_off, star());
		waitFor(() -> server().equals("false 0"));
		assertEquals("", fav());
	}

	@Test
	public void updatesButton() {
		open("1", false);
		a.findViewById(R.id.updates_png).performClick();
		// The updates button opens the room list on tab 3.
		roomList(shadowOf(a).getNextStartedActivityForResult(), 3);
	}

	@Test
	public void people() throws Exception {
		signIn("vk", "1001", "Ivan Petrov");
		open("2", false);
		menu(R.id.people);
		// The people item opens the current chat's slider.
		assertTrue(c.get(0).slider.isOpened());
		ListView l = list(R.id.userList);
		waitFor(() -> l.getChildCount() > 0);
		// No dialog exists until a user row is clicked; the click shows one whose first item is
		// "Reply".
		assertNull(ShadowDialog.getLatestDialog());
		l.performItemClick(l.getChildAt(0), 0, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Reply", shadowOf(d).getAdapter().getItem(0).toString());
	}

	@Test
	public void contextMenu() throws Exception {
		// Anna joins and posts in room 3 before Ivan opens it, so row 1 is her message and the
		// room has two users.
		Chat.post("join", "room", "3", "auth", "fb", "id", "100001", "nick", "Anna Smirnova");
		Chat.post("send", "room", "3", "auth", "fb", "id", "100001", "nick", "Anna Smirnova", "text", "hi");
		signIn("vk", "1001", "Ivan Petrov");
		open("3", false);
		Chat ch = c.get(0);
		waitFor(() -> ch.Users.size() == 2);
		ch.newMess.setText("Hi ");
		// Item 0 on Anna's message adds her mention after the text already typed and puts her
		// first in publicRecivers.
		ctx(list(R.id.list), 1, 0);
		assertEquals("Hi @Anna Smirnova ", ch.newMess.getText().toString());
		assertEquals("100001", ch.publicRecivers.get(0).getDeviceID());
		// Item 2 starts ProfileLoaderActivity with her id and auth as extras.
		ctx(list(R.id.list), 1, 2);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ProfileLoaderActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("100001", i.getStringExtra("id"));
		assertEquals("fb", i.getStringExtra("auth"));
		menu(R.id.people);
		// On the user list, row 1 is Ivan; item 1 leaves only his mention in the field and closes
		// the slider.
		ctx(list(R.id.userList), 1, 1);
		assertEquals("@Ivan Petrov ", ch.newMess.getText().toString());
		assertFalse(ch.slider.isOpened());
	}

	static boolean joined(String room) throws Exception {
		// True when the room's user list contains Anna's id 100001; last=0 is passed as the start
		// of the history.
		return new JSONObject(Chat.get("messages?room=" + room + "&last=0")).getJSONArray("users").toString().contains("100001");
	}

	@Test
	public void guest() throws Exception {
		open("1", false);
		a.onActivityResult(1, RESULT_OK, result("2"));
		// As a guest, tapping the message field asks first; confirming starts LoginActivity for a
		// result, typed "Registration".
		a.findViewById(R.id.newMess).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals("Registration", r.intent.getType());
		// Neither open room is joined before the sign-in.
		assertFalse(joined("1") || joined("2"));
		signIn("fb", "100001", "Anna Smirnova");
		// An OK login result ends guest mode, and the user then joins every open room, here both 1
		// and 2.
		shadowOf(a).receiveResult(r.intent, RESULT_OK, null);
		assertFalse(MultipleChatActivity.guest);
		waitFor(() -> joined("1") && joined("2"));
	}

	/** A push opens the chat with its room, or adds its room to the open chat. */
	@Test
	public void push() {
		// The stored position equals the first push's coordinates, so that room's distance is 0.
		prefs().edit().putFloat("lat", 55).putFloat("lon", 37).commit();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MultipleChatActivity.class);
		// The push arrives as the JSON string extra "com.parse.Data", with the room id given as a
		// string.
		ac = Robolectric.buildActivity(MultipleChatActivity.class, i.putExtra("com.parse.Data", "{lon:37,lat:55,name:Q,roomID:'1',stars:1,online:2}")).setup();
		a = ac.get();
		c = MultipleChatActivity.chat;
		assertEquals("1 Q 0", c.get(0).getRoom().getID() + " " + c.get(0).getRoom().getName() + " " + c.get(0).getRoom().getDistance());
		// A push to the running activity adds its room as a new shown page; latitude 56 against
		// the stored 55 is one degree, giving 111194 m.
		ac.newIntent(new Intent().putExtra("com.parse.Data", "{lon:37,lat:56,name:P,roomID:'3',stars:1,online:2}"));
		assertEquals(2, c.size());
		assertEquals(1, shown());
		Room r = c.get(1).getRoom();
		assertEquals("3 P 111194", r.getID() + " " + r.getName() + " " + r.getDistance());
		// This push for room 2, which carries no online field, adds no page.
		ac.newIntent(new Intent().putExtra("com.parse.Data", "{lon:37,lat:56,name:P,roomID:'2',stars:1}"));
		assertEquals(2, c.size());
	}
}
