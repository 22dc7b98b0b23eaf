/*
 * Drives LoginActivity under Robolectric against StubServer. The start helper builds the activity
 * with an optional intent type, click presses a view and idles the main looper, and shows checks
 * that exactly the given panel views are visible. The tests cover the panel states, guest and
 * stored sessions, Facebook sign-in through the facebook.token system property, and VK sign-in by
 * feeding redirects straight to VkAuth's WebViewClient. Success expects RoomDefinitionActivity to
 * start and the screen to finish; a failed sign-in expects the screen to stay. The property is
 * cleared after every test.
 */
package com.lanvenix.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvenix.AppTest;
import com.lanvenix.R;
import com.lanvenix.chat.RoomDefinitionActivity;
import com.lanvenix.stub.StubServer;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {
	static final int SIGN = R.id.button_sign_in, SNEAK = R.id.button_sneak, FB = R.id.button_facebook, VK = R.id.button_vkontakte,
			ARROW = R.id.button_arrow, ANON = R.id.button_anon, SIGN2 = R.id.button_sign_in_2, WARN = R.id.warn_layout,
			BAD = R.id.badconnection;
	/**
	 * These are all the views that shows examines; any view not named in a call must be hidden.
	 */
	static final int[] PANEL = { SIGN, SNEAK, FB, VK, ARROW, ANON, SIGN2, WARN, BAD };
	ActivityController<LoginActivity> c;
	LoginActivity a;

	@After
	public void noToken() {
		System.clearProperty("facebook.token");
	}

	void start(String type) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).setType(type);
		a = (c = Robolectric.buildActivity(LoginActivity.class, i).setup()).get();
		// Idles for up to a second so that work posted during startup runs before the assertions.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	void click(int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Exactly these panel views show, and the buttons among them take clicks. */
	void shows(int... ids) {
		for (int id : PANEL) {
			View v = a.findViewById(id);
			boolean on = false;
			for (int i : ids)
				on |= i == id;
			assertEquals(on, v.getVisibility() == View.VISIBLE);
			if (on && v instanceof ImageButton)
				assertTrue(v.isClickable());
		}
	}

	void startsRooms() {
		// getNextStartedActivity takes the intent off the queue, so each call checks the next
		// start in order.
		assertEquals(RoomDefinitionActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	static boolean logged(String tag, String msg) {
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(tag))
			if (l.msg.equals(msg))
				return true;
		return false;
	}

	@Test
	public void start() {
		start(null);
		shows(SIGN, SNEAK);
		assertTrue(logged("FlurryAgent", "onStartSession LoginActivity"));
		assertTrue(logged("GoogleAnalyticsTracker", "startNewSession UA-00000000-0"));
		ImageView w = a.findViewById(R.id.warning);
		Bitmap b = ((BitmapDrawable) w.getDrawable()).getBitmap();
		// Both the view's layout size and the bitmap's pixel size must be 320x276.
		assertEquals("320x276 320x276", w.getLayoutParams().width + "x" + w.getLayoutParams().height + " " + b.getWidth() + "x" + b.getHeight());
	}

	@Test
	public void storedSession() {
		signIn("vk", "1", "N");
		// An expiry of 1 ms after the epoch is long past, so vk_check treats the VK session as
		// expired and no room list starts.
		prefs().edit().putLong("vkontakte_expires", 1).commit();
		start(null);
		assertNull(shadowOf(a).getNextStartedActivity());
		// signIn stores expiry 0, which never expires, so both networks go straight to the rooms.
		for (String net : new String[] { "fb", "vk" }) {
			signIn(net, "1", "N");
			start(null);
			startsRooms();
		}
	}

	@Test
	public void noNetwork() {
		c = Robolectric.buildActivity(LoginActivity.class);
		a = c.get();
		// No active network is set before setup, so it is already in effect when the activity is
		// created.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		c.setup();
		shows(BAD);
		for (int id : PANEL)
			assertFalse(a.findViewById(id).hasOnClickListeners());
	}

	@Test
	public void panels() {
		start(null);
		click(SIGN);
		shows(FB, VK, ARROW);
		click(ARROW);
		shows(SIGN, SNEAK);
		click(SNEAK);
		shows(WARN, ANON, SIGN2);
		click(SIGN2);
		shows(FB, VK, ARROW);
	}

	@Test
	public void guest() {
		start(null);
		click(SNEAK);
		click(ANON);
		assertTrue(LoginActivity.anon_check(prefs()));
		startsRooms();
	}

	@Test
	public void facebook() throws Exception {
		start(null);
		click(SIGN);
		click(FB);
		// Without the token property the first Facebook click stores nothing and keeps the screen
		// open.
		assertNull(prefs().getString("authorized", null));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
		System.setProperty("facebook.token", "fb-token-100001");
		click(FB);
		// Sign-in finishes in the background, so the main looper is idled until the activity
		// finishes.
		waitFor(a::isFinishing);
		startsRooms();
		SharedPreferences p = prefs();
		assertEquals("fb fb-token-100001 0 100001 Anna Smirnova", p.getString("authorized", null) + " " + p.getString("facebook_token", null) + " "
				+ p.getLong("facebook_expires", -1) + " " + p.getString("facebook_username", null) + " " + p.getString("facebook_nick", null));
		assertTrue(new File(p.getString("facebook_img", "")).length() > 0);
		assertTrue(logged("FlurryAgent", "setAge " + (Calendar.getInstance().get(Calendar.YEAR) - 1988)));
	}

	/** Restarts the stand-in server on the sample data less these fields of the Facebook account. */
	static File without(String... fields) throws Exception {
		// Drops the named fields from the first "fb" account in a copy of the data and restarts
		// the server on that copy; the original file is returned so the caller can restart on it
		// afterwards.
		return restartWith(d -> {
			for (String field : fields)
				d.getJSONArray("fb").getJSONObject(0).remove(field);
		});
	}

	@Test
	public void facebookNoBirthdayNoGender() throws Exception {
		File data = without("birthday", "gender");
		try {
			start(null);
			System.setProperty("facebook.token", "fb-token-100001");
			click(FB);
			waitFor(a::isFinishing);
			startsRooms();
			assertEquals("100001", prefs().getString("facebook_username", null));
		} finally {
			// Restarts on the unchanged data so the tests that follow see the full account.
			StubServer.start(data);
		}
	}

	/** A profile that can't be read, or no answer at all, closes the progress dialog and keeps the screen. */
	@Test
	public void facebookProfileFails() throws Exception {
		File data = without("name");
		try {
			start(null);
			System.setProperty("facebook.token", "fb-token-100001");
			// The first pass gets a profile without a name; the second runs after the server has
			// stopped, so there is no answer at all. Prefs are cleared between the passes.
			for (int i = 0; i < 2; i++) {
				click(FB);
				// The latest dialog is the progress dialog opened by the click, and its closing
				// marks the attempt as done.
				waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
				assertFalse(a.isFinishing());
				prefs().edit().clear().commit();
				StubServer.stop();
			}
		} finally {
			StubServer.start(data);
		}
	}

	@Test
	public void vk() throws Exception {
		start(null);
		click(SIGN);
		click(VK);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(VkAuth.class.getName(), i.getComponent().getClassName());
		// An error redirect finishes VkAuth at once and stores nothing.
		assertTrue(redirect(i, "error=access_denied").isFinishing());
		assertNull(prefs().getString("authorized", null));
		// With expires_in=0 the stored expiry must be 0; the nick comes from the VK profile in the
		// sample data.
		final VkAuth v = redirect(i, "access_token=vk-token-1001&expires_in=0&user_id=1001");
		waitFor(v::isFinishing);
		SharedPreferences p = prefs();
		assertEquals("vk vk-token-1001 0 1001 Ivan Petrov", p.getString("authorized", null) + " " + p.getString("vkontakte_token", null) + " "
				+ p.getLong("vkontakte_expires", -1) + " " + p.getString("vkontakte_username", null) + " " + p.getString("vkontakte_nick", null));
		assertTrue(new File(p.getString("vkontakte_img", "")).length() > 0);
		// Pausing and resuming the login screen after VkAuth lets it find the stored session and
		// start the rooms.
		c.pause().resume();
		startsRooms();
	}

	static VkAuth redirect(Intent i, String fragment) {
		VkAuth v = Robolectric.buildActivity(VkAuth.class, i).setup().get();
		WebView w = v.findViewById(R.id.vk_web_view);
		// The WebView must already have loaded the authorize URL that asks for a token response.
		assertTrue(shadowOf(w).getLastLoadedUrl().matches("https://oauth\\.vk\\.com/authorize\\?.*response_type=token.*"));
		// Calls the client directly with the blank-page redirect, as if the WebView had started
		// loading it.
		shadowOf(w).getWebViewClient().onPageStarted(w, "https://oauth.vk.com/blank.html#" + fragment, null);
		return v;
	}

	@Test
	public void registration() throws Exception {
		start("Registration");
		shows(FB, VK, ARROW);
		signIn("vk", "1001", "Ivan Petrov");
		// In registration mode, a session stored while the screen is paused finishes it on resume
		// without starting the rooms.
		c.pause().resume();
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		prefs().edit().clear().commit();
		start("Registration");
		System.setProperty("facebook.token", "fb-token-100001");
		click(FB);
		waitFor(a::isFinishing);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void debugScreen() {
		int[] tv = { R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5, R.id.tv6 };
		for (String net : new String[] { "fb", "vk" }) {
			signIn(net, net + "1", net + "N");
			prefs().edit().putString((net.equals("vk") ? "vkontakte" : "facebook") + "_img", net + ".png").commit();
			// b1 on the test activity fills six text views with the stored auth, token, expiry,
			// id, image path and nick.
			test t = Robolectric.setupActivity(test.class);
			t.findViewById(R.id.b1).performClick();
			String s = "";
			for (int id : tv)
				s += ((TextView) t.findViewById(id)).getText() + " ";
			// For vk the expected text is "vk vk-token-vk1 0 vk1 vk.png vkN ", with a trailing
			// space after each field.
			assertEquals(net + " " + net + "-token-" + net + "1 0 " + net + "1 " + net + ".png " + net + "N ", s);
		}
	}
}
