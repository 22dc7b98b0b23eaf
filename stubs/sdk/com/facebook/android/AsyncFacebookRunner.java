// Stand-in for the Facebook Android SDK's AsyncFacebookRunner: a real GET of
// https://graph.facebook.com/<path>?access_token=… on a background thread.
package com.facebook.android;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(final String graphPath, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					String url = "https://graph.facebook.com/" + graphPath;
					// The token is added whenever one is set, even past its expiry, while the SDK
					// adds it only when isSessionValid() holds; no format=json parameter is sent
					// either.
					if (fb.getAccessToken() != null)
						url += "?access_token=" + URLEncoder.encode(fb.getAccessToken(), "UTF-8");
					HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0;)
						out.write(buf, 0, n);
					in.close();
					listener.onComplete(out.toString("UTF-8"), null);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, null);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, null);
				} catch (IOException e) {
					listener.onIOException(e, null);
				}
			}
		}.start();
	}
}
