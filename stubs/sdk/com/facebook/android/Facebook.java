// Stand-in for the Facebook Android SDK's Facebook class (the sign-in service can't be had here).
// authorize completes with the token in the system property "facebook.token" (expiry 0, never),
// and cancels when that property is not set.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public boolean isSessionValid() {
		return accessToken != null
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		String token = System.getProperty("facebook.token");
		if (token == null) {
			listener.onCancel();
			return;
		}
		setAccessToken(token);
		setAccessExpires(0);
		Bundle values = new Bundle();
		values.putString("access_token", token);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}
}
