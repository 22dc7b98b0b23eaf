// Stand-in for the Facebook Android SDK's Util: parses a Graph API answer.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	/** The answer as a JSONObject; an answer holding "error" throws FacebookError. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.optJSONObject("error");
			throw new FacebookError(error != null ? error.optString("message") : json.getString("error"));
		}
		return json;
	}
}
