package com.lanvenix.profile;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/** Downloads the picture at the one URL it is given, off the UI thread. */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	@Override
	protected Bitmap doInBackground(String... urls) {
		return DownloadImage.download(urls[0]);
	}
}
