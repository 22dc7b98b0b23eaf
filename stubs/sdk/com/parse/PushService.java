// Stand-in for the Parse push service: subscribing only logs. A push message reaches the app as an
// intent whose extra "com.parse.Data" holds the payload.
package com.parse;

import android.content.Context;
import android.util.Log;

public class PushService {
	public static void subscribe(Context context, String channel, Class<?> cls) {
		Log.i("PushService", "subscribe '" + channel + "' " + cls.getName());
	}
}
