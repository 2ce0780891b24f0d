/*
 * Binds twitter4j statuses to list rows, showing a retweet's original author and text plus a line
 * naming the retweeter. Profile icons load lazily: on a cache miss getView shows a placeholder and
 * starts a thread that downloads the image into the position-keyed map. The thread then posts to
 * the handler, which sets the image and calls notifyDataSetChanged so rows rebind from the cache.
 * clear() swaps in an empty map.
 */
package com.my.sbtwCore;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import twitter4j.Status;
import twitter4j.User;

public class TweetAdapter<T> extends ArrayAdapter<Status> {
	/**
	 * Created with no Looper argument, so posted runnables run on the thread that built the
	 * adapter, where the views may be touched.
	 */
	private Handler _handler = new Handler();
	private LayoutInflater inflater;
	/**
	 * Icons are cached by list position, not by user, until clear(). Icon threads share the map.
	 */
	private Map<Integer, Drawable> _iconMap = Collections.synchronizedMap(new HashMap<Integer, Drawable>());

	public TweetAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		inflater  = (LayoutInflater)context
	    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void clear() {
		super.clear();
		// Positions are reused by the next items, so their cached icons must go too. A fresh map
		// keeps icons still in flight out of it.
		_iconMap = Collections.synchronizedMap(new HashMap<Integer, Drawable>());
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.list_item, null);
		}
		
		Status s = getItem(position);
		final String userName = s.getUser().getScreenName();
		final boolean isRT = s.isRetweet();
		// For a retweet the row shows the retweeted status, while userName keeps the retweeter: if
		// A retweets B, the row shows B's name and text and the rt_by_text string followed by A.
		final Status item = (s != null && isRT)? s.getRetweetedStatus(): s;
		if (item != null) {
			final User u = item.getUser();
			TextView scText = (TextView) view.findViewById(R.id.screen_name_text);
			scText.setText(u.getScreenName());
			TextView stText = (TextView) view.findViewById(R.id.status_text);
			stText.setText(item.getText());
			TextView rtText = (TextView) view.findViewById(R.id.rt_by_text);
			if (isRT) {
				rtText.setVisibility(View.VISIBLE);
				rtText.setText(view.getContext().getString(R.string.rt_by_text) + " " + userName);
			} else {
				rtText.setVisibility(View.GONE);
			}
			Drawable d = _iconMap.get(position);
			final ImageView profImage = (ImageView) view.findViewById(R.id.profile_image);
			if (d != null) {
				profImage.setImageDrawable(d);
			} else {
				profImage.setImageResource(R.drawable.ic_launcher);
				// Captured so the download stores into the map that was current when it started;
				// after clear() the result goes to the discarded map.
				final Map<Integer, Drawable> iconMap = _iconMap;
				// Fetch the profile icon off the UI thread, then show it via the handler
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Skips the download when another thread already cached this position.
						if(iconMap.get(position) == null) {
							URL url = u.getProfileImageURL();
							InputStream is = null;
							try {
								is = (InputStream) url.getContent();
							} catch (IOException e) {
								Log.e("TweetAdapter", e.getMessage());
							}
							if (is != null) {
								Drawable d = Drawable.createFromStream(is, "");
								iconMap.put(position, d);
								try {
									is.close();
								} catch (IOException e) {
									Log.e("TweetAdapter", e.getMessage());
								}
							}
						}
						// Posted even when nothing was fetched; the runnable acts only if a
						// drawable is now cached.
						_handler.post(new Runnable() {
							@Override
							public void run() {
								// Reads the field, not the captured map, so after clear() it
								// checks the new map.
								Drawable d = _iconMap.get(position);
								if (d != null) {
									profImage.setImageDrawable(d);
									// The ImageView may have been recycled for another position
									// meanwhile; rebinding every row makes each show its own
									// cached icon.
									sendNotification();
								}
							}
						});
					}
				}).start();
			}
		}
		return view;
	}
	
	private void sendNotification() {
		notifyDataSetChanged();
	}
}
