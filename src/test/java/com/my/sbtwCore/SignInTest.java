package com.my.sbtwCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import twitterstub.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private static final String[] TOKEN_FILES = {ShabetwiActivity.IV, ShabetwiActivity.ENC_TOKEN,
			ShabetwiActivity.ENC_TOKEN_SEC, ShabetwiActivity.PRIVATE_KEY};
	private TwitterStandIn twitter;

	@Before
	public void setUp() throws Exception {
		twitter = Device.twitter();
		twitter.addUser("you");
		twitter.post("alice", "Good morning");
	}

	@Test
	public void signInEndsOnTheTimelineAndALaterLaunchReadsTheSavedToken() throws Exception {
		ShabetwiActivity activity = Device.signIn("you").get();
		Device.waitForProgress();
		assertEquals(1, timeline(activity));
		for (String file : TOKEN_FILES) assertTrue(file, activity.getFileStreamPath(file).exists());

		List<String> callbacks = new ArrayList<>();
		Device.app().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				Application.class.getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
				(proxy, method, args) -> callbacks.add(method.getName())));
		ShabetwiActivity later = Device.launch().get();
		assertFalse(later.isFinishing());
		assertTrue(callbacks.contains("onActivityStarted"));
		assertNull(Device.nextStarted());
		Device.waitForProgress();
		assertEquals(1, timeline(later));
	}

	@Test
	public void aTokenLeftInThePreferencesIsRemovedAndSignInStartsAgain() throws Exception {
		Device.signIn("you");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Device.app());
		preferences.edit().putString("Token", "1-old").commit();

		ActivityController<ShabetwiActivity> launch = Device.launch();
		assertTrue(launch.get().isFinishing());
		assertFalse(preferences.contains("Token"));
		Intent browser = Device.nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().contains("/oauth/authorize?oauth_token="));
	}

	@Test
	public void aRefusedVerifierSavesNoTokenAndShowsTwitterUnavailable() throws Exception {
		Device.launch();
		Uri callback = Device.browse(Device.nextStarted(), "you").getData();
		Uri refused = Uri.parse(callback.toString().replace(callback.getQueryParameter("oauth_verifier"), "refused"));

		CallBackActivity activity = Device.start(CallBackActivity.class,
				new Intent(Intent.ACTION_VIEW, refused)).get();
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.twitter_anavailable), ShadowToast.getTextOfLatestToast());
		assertNull(Device.nextStarted());
		for (String file : TOKEN_FILES) assertFalse(file, activity.getFileStreamPath(file).exists());

		assertTrue(Device.start(CallBackActivity.class, new Intent(Device.app(), CallBackActivity.class)).get().isFinishing());
		assertNull(Device.nextStarted());
	}

	@Test
	public void anUnreachableTwitterShowsNetworkUnavailable() {
		twitter.stop();
		ActivityController<ShabetwiActivity> launch = Device.launch();
		assertTrue(launch.get().isFinishing());
		assertEquals(launch.get().getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
		assertNull(Device.nextStarted());
	}

	private static int timeline(ShabetwiActivity activity) {
		return ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount();
	}
}
