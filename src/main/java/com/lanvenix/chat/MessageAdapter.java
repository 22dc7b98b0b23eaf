/*
 * Binds chat messages to list rows: system messages get a short row with nick and time, others a
 * row with nick, time, text and avatar. Avatars come from a static cache in MultipleChatActivity,
 * keyed by room ID, auth and device ID. On a cache miss, getView queues the row position and
 * submits one shared Runnable to that activity's executor. Each run takes one position, downloads
 * the avatar over HTTP, rounds its corners and stores it in the cache, where later getView calls
 * find it.
 */
package com.lanvenix.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvenix.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MessageAdapter extends ArrayAdapter<Message> {

	private List<Message> messages;
	private Room room;

	private class SystemHolder {
		TextView initUser, initTime;

	}

	private class ViewHolder {
		TextView nick, text, time;
		ImageView photo;
	}

	private LayoutInflater mInflater;

	public MessageAdapter(Context context, int textViewResourceId,
			List<Message> messages, Room room) {
		super(context, textViewResourceId, messages);
		this.messages = messages;
		this.room = room;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Swaps the list that getView, the row count and the photo task read.
	 */
	public void update(List<Message> messages) {
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;

		if (messages.get(position) != null) {
			Message m = messages.get(position);

			if (m.isSystem()) {
				v = mInflater.inflate(R.layout.systemrow, null);
				SystemHolder systemHolder = new SystemHolder();
				systemHolder.initTime = (TextView) v.findViewById(R.id.initTime);
				systemHolder.initUser = (TextView) v.findViewById(R.id.initUser);
				v.setTag(systemHolder);
				systemHolder.initTime.setText(m.time);
				// The nick is put in front of the text the systemrow layout already gives
				// initUser; for example, a nick "Ann" and layout text " joined" give "Ann joined".
				systemHolder.initUser.setText(m.nick + systemHolder.initUser.getText().toString());
			} else {
				v = mInflater.inflate(R.layout.messagerow, null);
				ViewHolder holder = new ViewHolder();
				holder.nick = (TextView) v.findViewById(R.id.nick);
				holder.time = (TextView) v.findViewById(R.id.time);
				holder.text = (TextView) v.findViewById(R.id.text);
				holder.photo = (ImageView) v.findViewById(R.id.photo);

				v.setTag(holder);
				holder.nick.setText(m.nick);
				holder.time.setText(m.time);
				holder.text.setText(m.text);
				if (m.isPrivate()) {
					holder.nick.append(" Private");
				}
				// Key format is roomID.auth.deviceID, for example "12.fb.77". It is built the same
				// way in loadPhotoTask, so a downloaded photo is found here on a later getView.
				// The task does not refresh this row itself.
				String genID = room.getID() + "." + messages.get(position).getAuth() + "." + messages.get(position).getDeviceID();
				Bitmap photo = MultipleChatActivity.userPhoto.get(genID);
				if (photo != null) {
					holder.photo.setImageBitmap(photo);
				} else {
					// Each queued run of the task takes one position from this queue, so the
					// position must be added before the task is queued.
					positions.add(position);
					MultipleChatActivity.executer.execute(loadPhotoTask );
				}
			}
		}
		return v;
	}

	/**
	 * The queue is concurrent because getView adds to it and whichever thread runs loadPhotoTask
	 * polls it.
	 */
	private final Queue<Integer> positions = new ConcurrentLinkedQueue<Integer>();

	// Downloads the avatar of the message at the next queued position into the shared photo cache.
	private Runnable loadPhotoTask = new Runnable() {

		@Override
		public void run() {
			try {
				// Each run consumes exactly one position. The index is read against the list held
				// at run time, which update may have replaced.
				Message m = messages.get(positions.poll());

				String URL;
				if (m.getAuth().equals("vk")) {
					URL = "https://api.vkontakte.ru/method/getProfiles.xml?fields=photo&uid=" + m.getDeviceID();
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet httpget = new HttpGet(URL);
					HttpResponse response = httpClient.execute(httpget);

					int stat = response.getStatusLine().getStatusCode();
					InputStream is = null;

					// Any status other than 200 leaves is null, so parsing is skipped, doc stays
					// null and the run ends at the doc check.
					if (stat == 200) {
						is = response.getEntity().getContent();
					}

					Document doc = null;

					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// Reject DTDs so the remote response cannot pull in external entities.
					try {
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException e) {
						// If the parser does not support the feature, entity expansion is turned
						// off instead.
						dbf.setExpandEntityReferences(false);
					}
					try {
						DocumentBuilder db = dbf.newDocumentBuilder();
						if (is != null) doc = db.parse(is);
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}

					httpClient.getConnectionManager().shutdown();
					if (doc == null) return;
					// The image URL is the text of the first child of the first "photo" element.
					// If there is no such element, the run ends.
					NodeList nl = doc.getElementsByTagName("photo");
					Node nResponse = nl.item(0);
					if (nResponse == null) return;
					URL = nResponse.getChildNodes().item(0).getNodeValue();
				} else {
					URL = "http://graph.facebook.com/" + m.getDeviceID() + "/picture";
				}

				// A second request fetches the image bytes from the resolved URL.
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(URL);
				HttpResponse response = httpClient.execute(httpget);
				int stat = response.getStatusLine().getStatusCode();
				InputStream is = null;
				if (stat == 200) {
					is = response.getEntity().getContent();

					Bitmap bmImg = BitmapFactory.decodeStream(is);
					String genID = room.getID() + "." + m.getAuth() + "." + m.getDeviceID();
					// Only a successfully decoded bitmap is cached with a 5-pixel corner radius. A
					// failed decode leaves the key absent, so the next getView queues the download
					// again.
					if (bmImg != null) MultipleChatActivity.userPhoto.put(genID, getRoundedCornerBitmap(bmImg, 5));
				}
				httpClient.getConnectionManager().shutdown();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Fills a transparent ARGB_8888 canvas with an opaque rounded rectangle as a mask. SRC_IN then
	 * keeps the source pixels only where the mask has alpha, so the corners become transparent.
	 * Only the alpha of color matters here. pixels is used as the radius on both axes.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

}
