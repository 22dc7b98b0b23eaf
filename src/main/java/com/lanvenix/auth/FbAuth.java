/*
 * Signs a user in through Facebook and keeps the session in shared preferences. fb_login restores
 * a stored token and expiry, and opens the authorize dialog only when that session is not valid.
 * After authorization it saves the token, then asynchronously requests the "me" profile, stores id
 * and name, reports age and gender to Flurry, and saves the profile picture in the app's private
 * "img" directory before finishing or moving on to RoomDefinitionActivity. fb_check rebuilds a
 * session from the stored values without any UI. Both methods overwrite the same static fields, so
 * each call replaces the state left by the previous one.
 */
package com.lanvenix.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.lanvenix.chat.RoomDefinitionActivity;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FbAuth {

	static GoogleAnalyticsTracker tracker;
	static boolean empatika;

	static Facebook Facebook;
	static AsyncFacebookRunner AsyncRunner;
	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String[] PERMS = new String[] { "offline_access",
			"user_about_me", "user_birthday", "user_education_history",
			"user_location", "user_photos" };

	/**
	 * Slots: 0 login kind, 1 token, 2 expiry as a decimal string, 3 user id, 4 picture path, 5
	 * display name.
	 */
	static String result[];

	/**
	 * The callbacks write through this editor and commit it themselves, so it must be set before
	 * authorize runs.
	 */
	static SharedPreferences.Editor Prefeditor;

	/**
	 * Created only once authorization completes, which is why the dialog error callbacks check it
	 * for null before dismissing.
	 */
	static ProgressDialog progress;

	static Bitmap UserPic;
	static URL UserPicUrl;

	public static void fb_login(SharedPreferences Prefs, final Activity activ) {
		Prefeditor = Prefs.edit();
		Facebook = new Facebook(APP_ID);
		AsyncRunner = new AsyncFacebookRunner(Facebook);
		result = new String[6];
		result[0] = Prefs.getString("authorized", null);
		tracker= GoogleAnalyticsTracker.getInstance();

		empatika = Prefs.getBoolean("empatika", false);

		if ("fb".equals(result[0])) {
			result[1] = Prefs.getString("facebook_token", "none");
			// The default here is 0, which passes the check below, so an expiry is always set in
			// this path; fb_check uses -1 and skips it instead.
			result[2] = Long.toString(Prefs.getLong("facebook_expires", 0));
			result[3] = Prefs.getString("facebook_username", "none");
			result[4] = Prefs.getString("facebook_img", "none");
			result[5] = Prefs.getString("facebook_nick", "none");

			if (result[1] != null) {
				Facebook.setAccessToken(result[1]);
			}
			if (Long.parseLong(result[2]) >= 0) {
				Facebook.setAccessExpires(Long.parseLong(result[2]));
			}
		}
		// With a still-valid stored session the method returns without showing anything or
		// starting another activity.
		if (!Facebook.isSessionValid())
			{
				Facebook.authorize(activ, PERMS, new DialogListener() {
					public void onComplete(Bundle values) {
						progress = ProgressDialog.show(activ, "",
								" Loading. Please wait ... ");
						Prefeditor.putString("authorized", "fb");
						Prefeditor.putString("facebook_token",
								Facebook.getAccessToken());
						Prefeditor.putLong("facebook_expires",
								Facebook.getAccessExpires());

						// Committed before the profile request, so the token survives even if the
						// profile or picture steps fail.
						Prefeditor.commit();

						AsyncRunner.request("me", new RequestListener() {
							@Override
							public void onFacebookError(FacebookError e,
									Object state) {
							}

							@Override
							public void onFileNotFoundException(
									FileNotFoundException e, Object state) {
								progress.dismiss();
							}

							@Override
							public void onIOException(IOException e, Object state) {
								progress.dismiss();
							}

							@Override
							public void onMalformedURLException(
									MalformedURLException e, Object state) {
							}

							@Override
							public void onComplete(String response, Object state) {
								try {
									JSONObject json = Util.parseJson(response);
									result[3] = json.getString("id");
									Prefeditor.putString("facebook_username",
											result[3]);
									result[5] = json.getString("name");
									Prefeditor.putString("facebook_nick",
											result[5]);

									// Only a birthday with three slash-separated parts is used,
									// with the year taken from the last part; a value with two
									// parts is ignored.
									String date = json.optString("birthday", null);
									if (date != null) {
										String[] bdate = date.split("/");
										if (bdate.length == 3)

										{
											int byear = Integer
													.parseInt(bdate[2]);
											Date cdate = new Date();
											// getYear counts from 1900, so adding 1900 gives the
											// calendar year; the age is that year minus the birth
											// year, whether or not the birthday has passed yet.
											FlurryAgent.setAge(cdate.getYear() + 1900
													- byear);
										}
									}

									String gen = json.optString("gender", null);
									if (gen != null) {
										// Any gender value other than "male" keeps 0, the same
										// code as "female".
										byte bgen = 0;
										if (gen.equals("female"))
											bgen = 0;
										if (gen.equals("male"))
											bgen = 1;

										FlurryAgent.setGender(bgen);
									}

									Prefeditor.commit();

									try {

										// The picture URL is built from the id read above.
										UserPicUrl = new URL(
												"http://graph.facebook.com/"
														+ result[3] + "/picture");
										UserPic = BitmapFactory
												.decodeStream(UserPicUrl
														.openConnection()
														.getInputStream());
										// The file name is fixed, so each login overwrites the
										// previous picture.
										result[4] = LoginActivity
												.getContext()
												.getDir("img", Context.MODE_PRIVATE)
												.getAbsolutePath()
												+ "/fb_userpic.png";

										Prefeditor.putString("facebook_img",
												result[4]);

										FileOutputStream fos = new FileOutputStream(
												result[4]);
										UserPic.compress(
												Bitmap.CompressFormat.PNG, 100,
												fos);
										fos.close();
										Prefeditor.commit();
										progress.dismiss();

										FlurryAgent.onEvent("didFacebookLogin");
										if (!empatika)
											 tracker.trackEvent("Events", "didFacebookLogin", "", 1);
										// An intent of type "Registration" means the caller only
										// needed a sign-in and gets control back; otherwise the
										// user is sent on to the room screen.
										if ((activ.getIntent().getType() != null)
												&& activ.getIntent().getType()
														.equals("Registration")) {
											activ.finish();
										} else {
											Intent passChat = new Intent(
													activ,
													RoomDefinitionActivity.class);

											activ.startActivity(passChat);

											activ.finish();
										}

									} catch (Exception e) {

										// A failure while fetching or saving the picture leaves
										// the token, id and name committed but starts no activity.
										e.printStackTrace();
										progress.dismiss();
									}

								} catch (JSONException e) {
									progress.dismiss();
								} catch (FacebookError e) {
									progress.dismiss();
								}
							}
						});

					}

					public void onError(DialogError e) {

						Log.v("Error", e.getMessage());
						if (progress != null)
							progress.dismiss();

					}

					@Override
					public void onFacebookError(FacebookError error) {
						Log.v("Error", error.getMessage());
						if (progress != null)
							progress.dismiss();
					}

					@Override
					public void onCancel() {

						if (progress != null)
							progress.dismiss();
						FlurryAgent.onEvent("didNotLogin");
						if (!empatika)
							 tracker.trackEvent("Events", "didNotLogin", "", 1);
						

					}
				});
			}
	}

	/**
	 * Returns true only when the stored login kind is "fb" and the token rebuilt from preferences
	 * makes a valid session.
	 */
	public static boolean fb_check(SharedPreferences Prefs) {
		Facebook = new Facebook(APP_ID);
		result = new String[6];
		boolean auth = false;

		result[0] = Prefs.getString("authorized", null);
		if (result[0] == null)
			return false;

		if (result[0].equals("fb")) {
			result[1] = Prefs.getString("facebook_token", null);
			// Defaulting to -1 means a missing expiry skips setAccessExpires.
			result[2] = Long.toString(Prefs.getLong("facebook_expires", -1));

			if (result[1] != null) {
				Facebook.setAccessToken(result[1]);
			}
			if (Long.parseLong(result[2]) >= 0) {
				Facebook.setAccessExpires(Long.parseLong(result[2]));
			}

			auth = Facebook.isSessionValid();
		}
		return auth;
	}

}
