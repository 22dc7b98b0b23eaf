// Stand-in for the Flurry analytics SDK: it only logs what it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	/**
	 * apiKey is ignored; unlike the Flurry SDK, nothing is sent, only logged.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession " + context.getClass().getSimpleName());
	}

	public static void onEvent(String event) {
		Log.i(TAG, "onEvent " + event);
	}

	public static void onPageView() {
		Log.i(TAG, "onPageView");
	}

	public static void setAge(int age) {
		Log.i(TAG, "setAge " + age);
	}

	public static void setGender(byte gender) {
		Log.i(TAG, "setGender " + gender);
	}
}
