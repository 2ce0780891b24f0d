package com.my.sbtwCore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ContentHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import twitterstub.TwitterStandIn;

/**
 * Plays the device's part for the app under Robolectric: the launcher, the browser, the system's
 * intent resolution and the user's waiting. The Twitter stand-in answers for Twitter.
 */
public class Device {
	// The consumer that ShabetwiActivity signs with, registered with the stand-in as an app is with Twitter.
	static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	private static TwitterStandIn twitter;

	/** A fresh Twitter stand-in; twitter4j's settings point at its port, which stays the same for the run. */
	public static TwitterStandIn twitter() throws IOException {
		if (twitter == null) {
			twitter = new TwitterStandIn(0);
			String base = "http://127.0.0.1:" + twitter.port();
			System.setProperty("twitter4j.http.useSSL", "false");
			System.setProperty("twitter4j.restBaseURL", base + "/1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
			System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
			// On Android, URL.getContent() gives a stream for images; the JVM would decode them itself.
			try {
				URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
					@Override
					public Object getContent(URLConnection connection) throws IOException {
						return connection.getInputStream();
					}
				});
			} catch (Error alreadySet) {
			}
		} else {
			twitter.stop();
			twitter = new TwitterStandIn(twitter.port());
		}
		twitter.addConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		return twitter;
	}

	/** Launches the app as the launcher does; an activity that finishes in onCreate is only created. */
	public static ActivityController<ShabetwiActivity> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app(), ShabetwiActivity.class.getName());
		return start(ShabetwiActivity.class, intent);
	}

	/** Signs in from the launcher through the browser and gives the screen that the callback starts. */
	public static ActivityController<ShabetwiActivity> signIn(String screenName) throws IOException {
		launch();
		Intent callback = browse(nextStarted(), screenName);
		start(CallBackActivity.class, callback);
		return start(ShabetwiActivity.class, nextStarted());
	}

	/** The browser: opens the authorization page, approves as the user and gives the redirect's intent. */
	public static Intent browse(Intent view, String screenName) throws IOException {
		HttpURLConnection page = (HttpURLConnection) new URL(view.getDataString()).openConnection();
		if (page.getResponseCode() != 200) throw new IOException("authorization page: " + page.getResponseCode());
		String token = view.getData().getQueryParameter("oauth_token");
		HttpURLConnection approve = (HttpURLConnection) page.getURL().openConnection();
		approve.setInstanceFollowRedirects(false);
		approve.setRequestMethod("POST");
		approve.setDoOutput(true);
		try (OutputStream out = approve.getOutputStream()) {
			out.write(("oauth_token=" + URLEncoder.encode(token, "UTF-8") + "&screen_name="
					+ URLEncoder.encode(screenName, "UTF-8")).getBytes("UTF-8"));
		}
		if (approve.getResponseCode() != 302) throw new IOException("approval: " + approve.getResponseCode());
		return new Intent(Intent.ACTION_VIEW, Uri.parse(approve.getHeaderField("Location")))
				.addCategory(Intent.CATEGORY_BROWSABLE);
	}

	/** Starts the activity that the system resolves for the intent, as far as a device would. */
	public static <T extends android.app.Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		ResolveInfo resolved = app().getPackageManager().resolveActivity(intent, 0);
		if (resolved == null || !resolved.activityInfo.name.equals(type.getName()))
			throw new IllegalStateException("no " + type.getSimpleName() + " resolves " + intent);
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
		if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
		return controller;
	}

	/** The user opens the options menu and chooses the item with this title. */
	public static void choose(android.app.Activity activity, int title) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
				activity.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no menu item " + activity.getString(title));
	}

	/** The intent that the app started last, or null. */
	public static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Lets the app's threads and posts run until the condition holds, then lays out a frame. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Waits until the progress dialog that the app shows is gone. */
	public static void waitForProgress() {
		waitUntil(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog == null || !dialog.isShowing();
		});
	}

	/** What each row of the list shows: its icon, screen name, text and the RT line if shown. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			ImageView icon = (ImageView) row.findViewById(R.id.profile_image);
			boolean placeholder = shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_launcher;
			TextView rt = (TextView) row.findViewById(R.id.rt_by_text);
			rows.add((placeholder ? "[ic_launcher] " : "[icon] ")
					+ ((TextView) row.findViewById(R.id.screen_name_text)).getText() + ": "
					+ ((TextView) row.findViewById(R.id.status_text)).getText()
					+ (rt.getVisibility() == View.VISIBLE ? " (" + rt.getText() + ")" : ""));
		}
		return rows;
	}

	/** True once every row shows its fetched icon rather than ic_launcher. */
	public static boolean iconsLoaded(ListView list) {
		for (String row : rows(list))
			if (row.startsWith("[ic_launcher]")) return false;
		return true;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
