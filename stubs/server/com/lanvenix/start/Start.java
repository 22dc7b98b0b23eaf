// The start: runs the stand-in server on its sample data (stubs/data.json), launches the manifest's
// launcher activity under Robolectric as a phone's launcher would, and prints what the screen
// shows. Run by surefire (see README), not a test.
package com.lanvenix.start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvenix.stub.AppRunner;
import com.lanvenix.stub.StubServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StubServer.start(new File(System.getProperty("stubs.data")));
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName())
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
					.resolveActivity(launch, 0).activityInfo;
			launch.setClassName(info.packageName, info.name);
			// Unlike on a phone, setup() runs create, start, resume and visible at once;
			// idleMainLooper then runs queued main-thread work, though background threads may
			// still be busy.
			Activity activity = Robolectric.buildActivity(
					Class.forName(info.name).asSubclass(Activity.class), launch).setup().get();
			ShadowLooper.idleMainLooper();
			System.out.println("Screen of " + info.name + ":");
			print(activity.getWindow().getDecorView(), "  ");
		} finally {
			StubServer.stop();
		}
	}

	private static void print(View v, String indent) {
		if (!v.isShown())
			return;
		if (v.getId() > 0 && (v.getId() >>> 24) == 0x7f) {
			String line = indent + v.getResources().getResourceEntryName(v.getId()) + " ("
					+ v.getClass().getSimpleName() + ")";
			if (v instanceof TextView)
				line += ": " + ((TextView) v).getText();
			System.out.println(line);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
	}
}
