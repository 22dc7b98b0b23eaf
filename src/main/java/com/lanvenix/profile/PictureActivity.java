/*
 * Reads the "id" extra as an index into ProfileLoaderActivity.bigPhotos, downloads that URL with
 * DownloadImageTask and, back on the UI thread, shows the bitmap in the ImageSwitcher, whose
 * factory supplies plain ImageViews.
 */
package com.lanvenix.profile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.lanvenix.R;

/** Shows the big photo ProfileLoaderActivity.bigPhotos[id] for the "id" extra. */
public class PictureActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture);
		final ImageSwitcher switcher = (ImageSwitcher) findViewById(R.id.iSwitcher);
		switcher.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				return new ImageView(PictureActivity.this);
			}
		});
		// The index arrives as a string extra and is parsed, so callers must put it as text, for
		// example "2".
		int id = Integer.parseInt(getIntent().getStringExtra("id"));
		new DownloadImageTask() {
			@Override
			protected void onPostExecute(Bitmap bmp) {
				switcher.setImageDrawable(new BitmapDrawable(getResources(), bmp));
			}
		}.execute(ProfileLoaderActivity.bigPhotos[id]);
	}
}
