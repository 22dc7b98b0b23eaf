/*
 * Tests RoomDefinitionActivity: which rooms each tab lists and in what order, and where a tapped
 * room goes. Opened plainly, it starts MultipleChatActivity with the room; opened from the chat's
 * add menu, it finishes and hands the room back as a result. start builds the activity and waits
 * until its loading bar R.id.bar is GONE, and rows clicks a tab button and renders every adapter
 * row as one text line.
 */
package com.lanvenix.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lanvenix.AppTest;
import com.lanvenix.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RoomDefinitionActivityTest extends AppTest {

	private static RoomDefinitionActivity start(Intent i) throws Exception {
		final RoomDefinitionActivity a = Robolectric.buildActivity(RoomDefinitionActivity.class, i).setup().get();
		// Any assertion on the list only holds after the bar is GONE, which marks the end of
		// loading here.
		waitFor(() -> a.findViewById(R.id.bar).getVisibility() == View.GONE);
		return a;
	}

	private static Intent intent(Class<?> c) {
		return new Intent(RuntimeEnvironment.getApplication(), c);
	}

	/** Each row as "name updates distance online stars", one a line. */
	private static String rows(Activity a, int tab) {
		a.findViewById(tab).performClick();
		ListView l = (ListView) a.findViewById(R.id.rooms);
		String s = "";
		for (int i = 0; i < l.getCount(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			for (int id : new int[] { R.id.room, R.id.room_updates, R.id.dist, R.id.online, R.id.stars })
				s += ((TextView) v.findViewById(id)).getText() + (id == R.id.stars ? "\n" : " ");
		}
		return s;
	}

	@Test
	public void tabsInOrder() throws Exception {
		signIn("vk", "1001", "Ivan");
		// Two users join room 3 and one joins room 2, and Ivan subscribes to room 2, giving online
		// counts of 2, 1 and 0 and one star for room 2.
		Chat.post("join", "room", "3", "auth", "vk", "id", "1", "nick", "a");
		Chat.post("join", "room", "3", "auth", "vk", "id", "2", "nick", "b");
		Chat.post("join", "room", "2", "auth", "vk", "id", "1", "nick", "a");
		Chat.post("subscribe", "room", "2", "auth", "vk", "id", "1001", "on", "true");
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(55.753930);
		l.setLongitude(37.620795);
		// The device position is set to Red Square's coordinates, so that room shows 0 m.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		// An already open room with distance 5, online 4 and stars 1, plus 2 pending updates,
		// makes the opened tab row "Kremlin 2 5 m 4 1".
		RoomDefinitionActivity.openedRooms.add(new Room("9", 5, false, "Kremlin", 4, 1));
		MultipleChatActivity.updatedRooms.put("9", 2);
		RoomDefinitionActivity a = start(intent(RoomDefinitionActivity.class));
		// Popular orders by online count (2, 1, 0), nearby by distance (0, 7964, 634461), and
		// favourite holds only the subscribed room 2.
		assertEquals("Palace Square  634461 m 2 0\nMoscow State University  7964 m 1 1\nRed Square  0 m 0 0\n", rows(a, R.id.popular));
		assertEquals("Red Square  0 m 0 0\nMoscow State University  7964 m 1 1\nPalace Square  634461 m 2 0\n", rows(a, R.id.nearby));
		assertEquals("Moscow State University  7964 m 1 1\n", rows(a, R.id.favourite));
		assertEquals("Kremlin 2 5 m 4 1\n", rows(a, R.id.opened));
		// The tab button clicked last, opened, shows its "on" drawable.
		assertEquals(R.drawable.opened_on, shadowOf(((ImageButton) a.findViewById(R.id.opened)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void loginPathOpensChat() throws Exception {
		// The stored position is near Palace Square, and tab 1 then lists it first.
		prefs().edit().putFloat("lat", 59.939095f).putFloat("lon", 30.315868f).commit();
		RoomDefinitionActivity.selected = 1;
		RoomDefinitionActivity a = start(intent(RoomDefinitionActivity.class));
		// A plain launch has no "new room" type, so a tap starts the chat with the room as
		// "Selected Room".
		shadowOf((ListView) a.findViewById(R.id.rooms)).performItemClick(0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(MultipleChatActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("Palace Square", ((Room) i.getSerializableExtra("Selected Room")).getName());
	}

	@Test
	public void newRoomIsChatsResult() throws Exception {
		MultipleChatActivity m = Robolectric.buildActivity(MultipleChatActivity.class, intent(MultipleChatActivity.class)
				.putExtra("Selected Room", new Room("2", 7964, false, "Moscow State University", 0, 0))).setup().get();
		// A PopupMenu supplies a Menu that onCreateOptionsMenu can fill.
		Menu menu = new PopupMenu(m, null).getMenu();
		m.onCreateOptionsMenu(menu);
		m.onOptionsItemSelected(menu.findItem(R.id.addNew));
		ShadowActivity.IntentForResult req = shadowOf(m).getNextStartedActivityForResult();
		// The chat's own request intent starts the list, so it arrives with the type that makes a
		// tap return a result.
		RoomDefinitionActivity a = start(req.intent);
		ListView l = (ListView) a.findViewById(R.id.rooms);
		Room r = (Room) l.getItemAtPosition(0);
		shadowOf(l).performItemClick(0);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Handing the result back adds the picked room as the shown page next to the first, giving
		// two opened rooms.
		shadowOf(m).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		assertEquals(r.getID(), MultipleChatActivity.chat.get(MultipleChatActivity.vf.getDisplayedChild()).getRoom().getID());
		assertEquals(2, RoomDefinitionActivity.openedRooms.size());
	}
}
