package com.lanvenix;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvenix.chat.MultipleChatActivity;
import com.lanvenix.chat.RoomDefinitionActivity;
import com.lanvenix.stub.AppRunner;
import com.lanvenix.stub.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.fail;

/** Runs each test class against a fresh stand-in server on the sample data, with the app's statics reset. */
@RunWith(AppRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void startServer() {
		StubServer.start(new File(System.getProperty("stubs.data")));
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void resetApp() {
		RoomDefinitionActivity.openedRooms.clear();
		MultipleChatActivity.updatedRooms.clear();
		MultipleChatActivity.userPhoto.clear();
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
	}

	/** How a test changes the sample data. */
	protected interface Change {
		void to(JSONObject data) throws Exception;
	}

	/** Restarts the stand-in server on the sample data so changed; returns the sample data's file. */
	protected static File restartWith(Change change) throws Exception {
		File data = new File(System.getProperty("stubs.data")), f = File.createTempFile("data", ".json");
		JSONObject d = new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
		change.to(d);
		Files.write(f.toPath(), d.toString().getBytes("UTF-8"));
		StubServer.start(f);
		return data;
	}

	/** Stores a signed-in user as the sign-in screens do ("vk" or "fb"). */
	protected static void signIn(String auth, String id, String nick) {
		String net = auth.equals("vk") ? "vkontakte" : "facebook";
		prefs().edit().putString("authorized", auth).putString(net + "_token", auth + "-token-" + id)
				.putLong(net + "_expires", 0).putString(net + "_username", id).putString(net + "_nick", nick).commit();
	}

	/** Runs the main looper until the condition holds, failing after 20 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(50);
		}
	}
}
