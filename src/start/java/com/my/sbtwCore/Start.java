package com.my.sbtwCore;

import android.widget.EditText;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import twitterstub.TwitterStandIn;

/**
 * Runs the app as a device would, against the Twitter stand-in: a first launch signs in through
 * the browser, posts the given text, updates the timeline, and a second launch uses the saved
 * sign-in. Started by ./start, which hands on its arguments in START_USER, START_POST and
 * START_STATUSES ("name: text" posts a status of that user, "name RT other" retweets other's last).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		TwitterStandIn twitter = Device.twitter();
		String user = env("START_USER", "you");
		twitter.addUser(user);
		Map<String, Long> last = new HashMap<>();
		for (String line : env("START_STATUSES", "").split("\n")) {
			if (line.matches("\\S+ RT \\S+")) {
				String[] words = line.split(" ");
				twitter.retweet(words[0], last.get(words[2]));
			} else if (line.contains(":")) {
				String name = line.substring(0, line.indexOf(':')).trim();
				last.put(name, twitter.post(name, line.substring(line.indexOf(':') + 1).trim()));
			}
		}

		System.out.println("== First launch: the browser signs in as " + user);
		ShabetwiActivity activity = Device.signIn(user).get();
		show(activity);
		String post = env("START_POST", "");
		if (!post.isEmpty()) {
			System.out.println("== Post: " + post);
			((EditText) activity.findViewById(R.id.editText)).setText(post);
			activity.findViewById(R.id.post_button).performClick();
			Device.waitForProgress();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
			System.out.println("== Update");
			Device.choose(activity, R.string.list_update_button);
			show(activity);
		}
		System.out.println("== Exit");
		Device.choose(activity, R.string.menu_exit);
		System.out.println(activity.isFinishing() ? "closed" : "still open");

		System.out.println("== Second launch");
		ActivityController<ShabetwiActivity> second = Device.launch();
		System.out.println(second.get().isFinishing() ? "sign-in again: " + Device.nextStarted() : "saved sign-in used");
		show(second.get());
	}

	private static void show(ShabetwiActivity activity) {
		Device.waitForProgress();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		try {
			Device.waitUntil(() -> Device.iconsLoaded(list));
		} catch (AssertionError timedOut) {
			System.out.println("(icons still loading)");
		}
		for (String row : Device.rows(list)) System.out.println("  " + row);
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
	}

	private static String env(String name, String otherwise) {
		String value = System.getenv(name);
		return value == null ? otherwise : value;
	}
}
