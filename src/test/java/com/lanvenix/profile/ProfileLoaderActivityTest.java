/*
 * Tests ProfileLoaderActivity, which takes auth and id extras, shows a VK or Facebook profile's
 * name, details and picture, and appends photo thumbnails a page at a time. A ProgressBar stays
 * last in the row while pages are still coming. Pictures are identified by the RGB of pixel (0,0),
 * compared with hue of the path the test expects. Other tests cover leaving by back, by destroy
 * and on an unknown user, all of which stop the loading, and a photo count that is larger than the
 * photos that exist.
 */
package com.lanvenix.profile;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvenix.AppTest;
import com.lanvenix.R;
import com.lanvenix.chat.MultipleChatActivity;
import com.lanvenix.chat.Room;
import com.lanvenix.stub.StubServer;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileLoaderActivityTest extends AppTest {

	/** Opened as the chat's context menu opens it. */
	private static ActivityController<ProfileLoaderActivity> start(String auth, String id) {
		Bundle b = new Bundle();
		b.putString("id", id);
		b.putString("auth", auth);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfileLoaderActivity.class).putExtras(b);
		return Robolectric.buildActivity(ProfileLoaderActivity.class, i).setup();
	}

	private static ProfileLoaderActivity open(String auth, String id) {
		return start(auth, id).get();
	}

	/** Waits for n thumbnails, 10 at a time, with the spinner after the last one until all are in. */
	private static LinearLayout thumbs(ProfileLoaderActivity a, int n) throws Exception {
		final LinearLayout l = (LinearLayout) a.findViewById(R.id.layoutPhotos);
		// For n = 60 this checks pages ending at 10 through 50 and then the 60th; for n = 28 it
		// checks 10 and 20, then 28.
		for (int k = 10; k < n; k += 10) {
			final int m = k;
			waitFor(() -> l.getChildAt(m - 1) instanceof ImageView);
			assertTrue(l.getChildAt(l.getChildCount() - 1) instanceof ProgressBar);
		}
		waitFor(() -> l.getChildAt(n - 1) instanceof ImageView);
		assertEquals(n, l.getChildCount());
		return l;
	}

	/** The colour of the stand-in server's picture at that path. */
	private static int hue(String path) {
		// Keeps the low 24 bits, the RGB part, in the same form as the pixel check below.
		return path.hashCode() & 0xFFFFFF;
	}

	private static int hue(ImageView v) {
		// Alpha is masked off so the pixel compares with hue(path).
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(0, 0) & 0xFFFFFF;
	}

	private static String text(ProfileLoaderActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void vkProfileAndPicture() throws Exception {
		ProfileLoaderActivity a = open("vk", "1001");
		LinearLayout l = thumbs(a, 60);
		assertEquals("Ivan Petrov ", text(a, R.id.userName));
		assertEquals("Birthday: 5 марта 1990\nCity: Moscow\nUniversity: Moscow State University'2012\nFaculty: Faculty of Physics",
				text(a, R.id.userInfo));
		// The VK profile picture is its photo_medium image.
		assertEquals(hue("/img/u1001/photo_medium.png"), hue((ImageView) a.findViewById(R.id.userPic)));
		for (int i = 0; i < 60; i++)
			assertEquals(hue("/img/u1001/p" + (i + 1) + "_small.png"), hue((ImageView) l.getChildAt(i)));

		// Thumbnail 55 carries id "55" and opens p56_big, so photo ids count from 0 and file
		// numbers from 1.
		l.getChildAt(55).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("55", i.getStringExtra("id"));
		final ImageSwitcher s = (ImageSwitcher) Robolectric.buildActivity(PictureActivity.class, i).setup().get().findViewById(R.id.iSwitcher);
		waitFor(() -> ((ImageView) s.getCurrentView()).getDrawable() != null);
		assertEquals(hue("/img/u1001/p56_big.png"), hue((ImageView) s.getCurrentView()));
	}

	@Test
	public void fbProfileAndSendMessage() throws Exception {
		signIn("fb", "100001", "Anna");
		// A chat must already be open, because the send button writes into chat 0's input field.
		Robolectric.buildActivity(MultipleChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), MultipleChatActivity.class)
				.putExtra("Selected Room", new Room("1", 0, false, "Red Square", 0, 0))).setup();
		ProfileLoaderActivity a = open("fb", "100001");
		LinearLayout l = thumbs(a, 28);
		assertEquals("Anna Smirnova", text(a, R.id.userName));
		assertEquals("Birthday: 21 июля 1988\nCity: Novgorod\nEducation:\nSchool: School No. 1'2005\n"
				+ "University: Saint Petersburg State University'2010\nFaculty: Economics\n", text(a, R.id.userInfo));
		assertEquals(hue("/100001/picture"), hue((ImageView) a.findViewById(R.id.userPic)));
		for (int i = 0; i < 28; i++)
			assertEquals(hue("/img/a" + (i < 25 ? "3001/" + (i + 1) : "3002/" + (i - 24)) + "_s.png"), hue((ImageView) l.getChildAt(i)));

		// Send puts the mention into the chat, returns to MultipleChatActivity with CLEAR_TOP, and
		// finishes the profile.
		a.findViewById(R.id.sendMessage).performClick();
		assertEquals("@Anna Smirnova ", MultipleChatActivity.chat.get(0).newMess.getText().toString());
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(MultipleChatActivity.class.getName(), i.getComponent().getClassName());
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(a.isFinishing());
	}

	@Test
	public void backCancelsAndUnknownCloses() throws Exception {
		ProfileLoaderActivity a = open("vk", "1001");
		final LinearLayout l = (LinearLayout) a.findViewById(R.id.layoutPhotos);
		waitFor(() -> l.getChildAt(0) instanceof ImageView);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		// The child count is taken after posted work has run, and again 2.5 s later; if it is
		// unchanged, no page loaded after back.
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		int n = l.getChildCount();
		Thread.sleep(2500);
		ShadowLooper.idleMainLooper();
		assertEquals(n, l.getChildCount());

		// An unknown VK id closes the activity by itself.
		final ProfileLoaderActivity u = open("vk", "999");
		waitFor(() -> u.isFinishing());
	}

	@Test
	public void destroyStopsLoader() throws Exception {
		ActivityController<ProfileLoaderActivity> c = start("vk", "1001");
		// A dialog is already showing right after setup and is dismissed on destroy, and no
		// thumbnails arrive afterwards.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		c.destroy();
		assertFalse(d.isShowing());
		Thread.sleep(2500);
		ShadowLooper.idleMainLooper();
		assertEquals(0, ((LinearLayout) c.get().findViewById(R.id.layoutPhotos)).getChildCount());
	}

	/** Loading ends after a page without photos, though VK's count names more. */
	@Test
	public void vkCountAbovePhotos() throws Exception {
		// The server restarts with data where the first VK user reports 2 photos and is marked
		// hidden, and restartWith returns the data file to restore later.
		File data = restartWith(d -> d.getJSONArray("vk").getJSONObject(0).put("photos", 2).put("hidden", 1));
		try {
			ProfileLoaderActivity a = open("vk", "1001");
			LinearLayout l = (LinearLayout) a.findViewById(R.id.layoutPhotos);
			waitFor(() -> l.getChildAt(1) instanceof ImageView);
			// Waits until no AsyncTask is running, which shows the loader stopped asking for more
			// pages.
			waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		} finally {
			// Restarts the server with the returned data file so later tests do not see the
			// changed profile.
			StubServer.start(data);
		}
	}
}
