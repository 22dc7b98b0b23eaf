package com.lanvenix.profile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DownloadImage {

	/** The picture at url, or null when it can't be had. */
	public static Bitmap download(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e("DownloadImage", url + ": " + e);
			return null;
		}
	}
}
