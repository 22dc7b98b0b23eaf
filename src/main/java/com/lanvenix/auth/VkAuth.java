/*
 * Signs the user in with VK. onCreate loads the OAuth authorize page into a WebView, and its
 * client checks every page start for the redirect to REDIRECT, then reads the token, lifetime and
 * user id from that URL's fragment. On success these go into the shared "Prefs" editor, and
 * ProfileTask fetches the profile's name and medium photo in the background. ProfileTask adds them
 * to the same editor, commits everything at once and finishes the activity. An error redirect or a
 * missing token finishes the activity before anything is committed. vk_check reads back the keys
 * written here.
 */
package com.lanvenix.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvenix.R;
import com.lanvenix.profile.DownloadImage;

import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;

/**
 * VK login through the OAuth page in a WebView; the token comes back in the fragment of the
 * redirect to the blank page.
 */
public class VkAuth extends Activity {

	private static final String APP_ID = "YOUR_VK_APP_ID";
	private static final String REDIRECT = "https://oauth.vk.com/blank.html";
	/**
	 * The redirect handler and ProfileTask share this one editor, and nothing put into it is saved
	 * until ProfileTask calls commit.
	 */
	private SharedPreferences.Editor Prefeditor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vkauth);
		Prefeditor = getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
		WebView web = (WebView) findViewById(R.id.vk_web_view);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Every page start passes through here, including the authorize page itself; only
				// the blank redirect page is handled.
				if (!url.startsWith(REDIRECT))
					return;
				// Uri does not split a fragment into parameters, so '#' becomes '?' and
				// getQueryParameter can read it; for example,
				// blank.html#access_token=t&expires_in=0&user_id=1 becomes
				// blank.html?access_token=t&expires_in=0&user_id=1.
				Uri u = Uri.parse(url.replace('#', '?'));
				String token = u.getQueryParameter("access_token");
				if (u.getQueryParameter("error") != null || token == null) {
					finish();
					return;
				}
				long expires = Long.parseLong(u.getQueryParameter("expires_in"));
				String uid = u.getQueryParameter("user_id");
				Prefeditor.putString("authorized", "vk");
				Prefeditor.putString("vkontakte_token", token);
				// expires_in is in seconds. A value of 0 is kept as 0, which vk_check treats as
				// never expiring; any other value becomes an absolute time in milliseconds, so
				// 86400 s gives now plus 86,400,000 ms.
				Prefeditor.putLong("vkontakte_expires", expires == 0 ? 0 : System.currentTimeMillis() + expires * 1000);
				Prefeditor.putString("vkontakte_username", uid);
				// This handler runs on the main thread, so the network work and the commit are
				// left to the task, which finishes the activity when it is done.
				new ProfileTask().execute(uid, token);
			}
		});
		web.loadUrl("https://oauth.vk.com/authorize?client_id=" + APP_ID
				+ "&scope=photos,offline&redirect_uri=" + REDIRECT
				+ "&display=touch&response_type=token");
	}

	/** Stores the nick and the picture from getProfiles, commits and finishes. */
	private class ProfileTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... p) {
			try {
				HttpGet get = new HttpGet("https://api.vkontakte.ru/method/getProfiles.xml?uid=" + p[0]
						+ "&fields=photo_medium&access_token=" + p[1]);
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new DefaultHttpClient().execute(get).getEntity().getContent());
				Prefeditor.putString("vkontakte_nick", text(doc, "first_name") + " " + text(doc, "last_name"));
				Bitmap pic = DownloadImage.download(text(doc, "photo_medium"));
				// The picture is written as vk_userpic.png in the app's private "img" directory,
				// replacing any earlier one; only its path goes into the preferences.
				String img = getDir("img", Context.MODE_PRIVATE).getAbsolutePath() + "/vk_userpic.png";
				FileOutputStream fos = new FileOutputStream(img);
				pic.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				Prefeditor.putString("vkontakte_img", img);
			} catch (Exception e) {
				Log.e("VK", "profile: " + e);
			}
			// The commit is outside the try, so the token, expiry and id put in on redirect are
			// saved even when the profile request fails, just without nick or picture.
			Prefeditor.commit();
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			finish();
		}
	}

	/**
	 * Returns the trimmed text of the first element with this tag anywhere in the answer.
	 */
	private static String text(Document doc, String tag) {
		return doc.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	/** True only when the stored login is VK and its token has not expired (0 never expires). */
	public static boolean vk_check(SharedPreferences Prefs) {
		if (!"vk".equals(Prefs.getString("authorized", null))
				|| Prefs.getString("vkontakte_token", null) == null)
			return false;
		// This is reached only when a token is stored; a missing expiry defaults to 0 and so
		// counts as never expiring.
		long expires = Prefs.getLong("vkontakte_expires", 0);
		return expires == 0 || expires > System.currentTimeMillis();
	}
}
