package com.my.sbtwCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Status;
import twitterstub.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
	private TwitterStandIn twitter;
	private ShabetwiActivity activity;
	private ListView list;
	private EditText text;

	@Before
	public void setUp() throws Exception {
		twitter = Device.twitter();
		twitter.addUser("you");
		twitter.retweet("bob", twitter.post("alice", "Good morning"));
		activity = Device.signIn("you").get();
		Device.waitForProgress();
		list = (ListView) activity.findViewById(R.id.listView);
		text = (EditText) activity.findViewById(R.id.editText);
	}

	@Test
	public void theTimelineShowsStatusesRetweetsAndIconsAndUpdateFetchesItAgain() {
		Device.waitUntil(() -> Device.iconsLoaded(list));
		assertEquals(Arrays.asList("[icon] alice: Good morning (RT by bob)", "[icon] alice: Good morning"),
				Device.rows(list));

		twitter.post("carol", "Hi");
		Device.choose(activity, R.string.list_update_button);
		Device.waitForProgress();
		assertEquals("[icon] carol: Hi", Device.rows(list).get(0));
	}

	@Test
	public void aRowBelowTheScreenShowsIcLauncherUntilItsIconArrives() {
		for (int i = 0; i < 10; i++) twitter.post("dave", "Status " + i);
		Device.choose(activity, R.string.list_update_button);
		Device.waitForProgress();
		assertTrue(list.getLastVisiblePosition() < 11);
		View row = list.getAdapter().getView(11, null, list);
		ImageView icon = (ImageView) row.findViewById(R.id.profile_image);
		assertEquals(R.drawable.ic_launcher, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
		Device.waitUntil(() -> Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.ic_launcher);
	}

	@Test
	public void anIconStillLoadingWhenTheListIsClearedIsNotShownForTheNextStatus() throws Exception {
		twitter.post("carol", "Hi");
		Device.choose(activity, R.string.list_update_button);
		Device.waitForProgress();
		Device.waitUntil(() -> Device.iconsLoaded(list));
		Status carol = (Status) list.getAdapter().getItem(0), alice = (Status) list.getAdapter().getItem(2);
		TweetAdapter<Status> adapter = new TweetAdapter<Status>(activity, R.layout.list_item);
		ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
		synchronized (twitter) { // the stand-in answers no request, so carol's icon stays in flight
			adapter.add(carol);
			adapter.getView(0, null, list);
			adapter.clear();
			adapter.add(alice);
			looper.idle();
		}
		while (looper.isIdle()) Thread.sleep(10); // until carol's icon has arrived
		looper.idle();
		ImageView icon = (ImageView) adapter.getView(0, null, list).findViewById(R.id.profile_image);
		assertEquals(R.drawable.ic_launcher, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aPostReachesTwitterAndShowsAfterUpdate() {
		text.setText("  Hello from sbtw ");
		activity.findViewById(R.id.post_button).performClick();
		Device.waitForProgress();
		assertEquals(activity.getString(R.string.please_update), ShadowToast.getTextOfLatestToast());
		assertEquals("", text.getText().toString());

		Device.choose(activity, R.string.list_update_button);
		Device.waitForProgress();
		Device.waitUntil(() -> Device.iconsLoaded(list));
		assertEquals("[icon] you: Hello from sbtw", Device.rows(list).get(0));
	}

	@Test
	public void exitClosesTheScreen() {
		Device.choose(activity, R.string.menu_exit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void textThatIsEmptyOrTooLongIsNotSent() {
		int dialogs = ShadowDialog.getShownDialogs().size();
		text.setText(" \n ");
		activity.findViewById(R.id.post_button).performClick();
		assertEquals(activity.getString(R.string.tweet_is_empty), ShadowToast.getTextOfLatestToast());

		char[] tooLong = new char[141];
		Arrays.fill(tooLong, 'a');
		text.setText(new String(tooLong));
		activity.findViewById(R.id.post_button).performClick();
		assertEquals(activity.getString(R.string.char_limit_over, 1, 140), ShadowToast.getTextOfLatestToast());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void failuresShowTheirCauseAndKeepTheText() {
		twitter.post("you", "Hello");
		text.setText("Hello");
		activity.findViewById(R.id.post_button).performClick();
		Device.waitForProgress();
		assertEquals(activity.getString(R.string.twitter_anavailable), ShadowToast.getTextOfLatestToast());
		assertEquals("Hello", text.getText().toString());

		twitter.stop();
		Device.choose(activity, R.string.list_update_button);
		Device.waitForProgress();
		assertEquals(activity.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
	}
}
