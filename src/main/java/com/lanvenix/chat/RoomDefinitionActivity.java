/*
 * Shows the rooms in four tabs. onCreate saves the last known GPS or network location in "Prefs"
 * and then fetches the room list in the background, sending that position and, when signed in, the
 * user's auth and id. The result replaces rooms and show redraws. show builds the visible list
 * from the static selected tab: opened uses openedRooms, favourite filters rooms by isMine, and
 * popular and nearby sort a copy. selected and openedRooms are static, so they outlive this
 * activity and are shared with other screens.
 */
package com.lanvenix.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvenix.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Room list with four tabs: 0 popular, 1 nearby, 2 favourite, 3 opened. With intent type
 * "new room" a tapped room goes back to the caller as its result; otherwise it opens the chat.
 */
public class RoomDefinitionActivity extends Activity implements View.OnClickListener {
	/** The rooms of MultipleChatActivity's pages, index for index. */
	public static List<Room> openedRooms = new ArrayList<Room>();
	/** The tab to open on. */
	public static int selected;
	/**
	 * TABS, OFF and ON are parallel arrays: index i gives tab i's button, its normal image and its
	 * highlighted image.
	 */
	private static final int[] TABS = { R.id.popular, R.id.nearby, R.id.favourite, R.id.opened };
	private static final int[] OFF = { R.drawable.popular, R.drawable.nearby, R.drawable.favorite, R.drawable.opened };
	private static final int[] ON = { R.drawable.popular_on, R.drawable.nearby_on, R.drawable.favarite_on, R.drawable.opened_on };
	private List<Room> rooms = new ArrayList<Room>();
	private ListView list;
	private ProgressBar bar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rooms);
		for (int t : TABS)
			findViewById(t).setOnClickListener(this);
		list = (ListView) findViewById(R.id.rooms);
		bar = (ProgressBar) findViewById(R.id.bar);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				Room r = (Room) parent.getItemAtPosition(pos);
				// The intent type picks the mode; without "new room" the chat opens on top and
				// this list stays underneath.
				if ("new room".equals(getIntent().getType())) {
					setResult(RESULT_OK, new Intent().putExtra("Selected Room", r));
					finish();
				} else {
					startActivity(new Intent(RoomDefinitionActivity.this, MultipleChatActivity.class).putExtra("Selected Room", r));
				}
			}
		});

		final SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc == null)
			loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// A position is saved only when a fix exists, so the query below falls back to the last
		// saved one, or to 0,0 if none was ever stored.
		if (loc != null)
			prefs.edit().putFloat("lat", (float) loc.getLatitude()).putFloat("lon", (float) loc.getLongitude()).commit();

		bar.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, List<Room>>() {
			@Override
			protected List<Room> doInBackground(Void... v) {
				List<Room> result = new ArrayList<Room>();
				try {
					String query = "rooms?lat=" + prefs.getFloat("lat", 0) + "&lon=" + prefs.getFloat("lon", 0);
					String auth = prefs.getString("authorized", null);
					if (auth != null) {
						// The id key follows the stored network: "vk" in any case uses
						// vkontakte_username, and every other value uses facebook_username.
						String id = prefs.getString(auth.equalsIgnoreCase("vk") ? "vkontakte_username" : "facebook_username", null);
						query += "&auth=" + URLEncoder.encode(auth, "UTF-8") + "&id=" + URLEncoder.encode(id, "UTF-8");
					}
					JSONArray a = new JSONArray(Chat.get(query));
					for (int i = 0; i < a.length(); i++) {
						JSONObject o = a.getJSONObject(i);
						result.add(new Room(o.getString("roomID"), o.getInt("distance"), o.getBoolean("mine"),
								o.getString("name"), o.getInt("online"), o.getInt("stars")));
					}
				} catch (Exception e) {
					// A failed request or parse is only logged, and the rooms read so far are
					// returned, possibly none.
					Log.e("rooms", "" + e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(List<Room> result) {
				// The list is replaced even when empty and redrawn for whichever tab is selected
				// by the time the answer arrives.
				rooms = result;
				bar.setVisibility(View.GONE);
				show();
			}
		}.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redrawn on every return, so the opened tab and its unread counts reflect pages changed
		// in the chat meanwhile.
		show();
	}

	public void onClick(View v) {
		// A view id that matches no tab leaves selected unchanged.
		for (int i = 0; i < TABS.length; i++)
			if (v.getId() == TABS[i])
				selected = i;
		show();
	}

	/** Fills the list with the selected tab's rooms and marks its button. */
	private void show() {
		for (int i = 0; i < TABS.length; i++)
			((ImageButton) findViewById(TABS[i])).setImageResource(i == selected ? ON[i] : OFF[i]);
		List<Room> shown = new ArrayList<Room>();
		if (selected == 3) {
			shown.addAll(openedRooms);
		} else if (selected == 2) {
			for (Room r : rooms)
				if (r.isMine())
					shown.add(r);
		} else {
			shown.addAll(rooms);
			Collections.sort(shown, new Comparator<Room>() {
				public int compare(Room a, Room b) {
					// Popular sorts by online count, highest first, so 12 comes before 5; nearby
					// sorts by distance in metres, nearest first.
					return selected == 0 ? b.getOnline() - a.getOnline() : a.getDistance() - b.getDistance();
				}
			});
		}
		list.setAdapter(new ArrayAdapter<Room>(this, R.layout.roomrow, shown) {
			@Override
			public View getView(int pos, View row, ViewGroup parent) {
				// Rows are reused when passed in, so every field below is set each time, including
				// clearing the unread badge.
				if (row == null)
					row = getLayoutInflater().inflate(R.layout.roomrow, parent, false);
				Room r = getItem(pos);
				((TextView) row.findViewById(R.id.room)).setText(r.getName());
				((TextView) row.findViewById(R.id.dist)).setText(r.getDistance() + " m");
				((TextView) row.findViewById(R.id.online)).setText("" + r.getOnline());
				((TextView) row.findViewById(R.id.stars)).setText("" + r.getStars());
				// Unread badges appear only on the opened tab; a missing or zero count leaves the
				// badge empty.
				Integer n = selected == 3 ? MultipleChatActivity.updatedRooms.get(r.getID()) : null;
				((TextView) row.findViewById(R.id.room_updates)).setText(n != null && n > 0 ? "" + n : "");
				return row;
			}
		});
	}
}
