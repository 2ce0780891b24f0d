package com.my.sbtwCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VoiceAndExpanderTest {
	@Before
	public void setUp() throws Exception {
		Device.twitter().addUser("you");
	}

	@Test
	public void theRecognizerStartsWithTheScreenAndOnTheButtonAndItsBestResultIsInserted() throws Exception {
		installRecognizer();
		ShabetwiActivity activity = Device.signIn("you").get();
		Intent listen = Device.nextStarted();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());
		assertEquals(activity.getString(R.string.recognizer_prompt), listen.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
		activity.findViewById(R.id.speak_button).performClick();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, Device.nextStarted().getAction());

		speak(activity, listen, "Good morning", "Could morning");
		assertEquals("Good morning", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
	}

	@Test
	public void theResultGoesInAtTheCursorInTheMiddleOrAtTheEnd() throws Exception {
		installRecognizer();
		ShabetwiActivity activity = Device.signIn("you").get();
		Intent listen = Device.nextStarted();
		EditText text = (EditText) activity.findViewById(R.id.editText);

		text.setText("abc");
		text.setSelection(1);
		speak(activity, listen, "XY");
		assertEquals("aXYbc", text.getText().toString());
		assertEquals(3, text.getSelectionStart());

		text.setSelection(5);
		speak(activity, listen, "Z");
		assertEquals("aXYbcZ", text.getText().toString());
		assertEquals(6, text.getSelectionStart());
	}

	@Test
	public void withoutARecognizerTheSpeakButtonIsDisabledAndNothingStarts() throws Exception {
		ShabetwiActivity activity = Device.signIn("you").get();
		assertFalse(activity.findViewById(R.id.speak_button).isEnabled());
		assertNull(Device.nextStarted());
	}

	@Test
	public void theExpanderHidesAndShowsTheInputAndAStartShowsItAgain() throws Exception {
		ActivityController<ShabetwiActivity> screen = Device.signIn("you");
		ImageButton expander = (ImageButton) screen.get().findViewById(R.id.expander_button);
		InputMethodManager keyboard = (InputMethodManager) screen.get().getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(screen.get().findViewById(R.id.editText), 0);
		expander.performClick();
		assertTable(screen.get(), 0, android.R.drawable.arrow_down_float);
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		expander.performClick();
		assertTable(screen.get(), LayoutParams.WRAP_CONTENT, android.R.drawable.arrow_up_float);

		expander.performClick();
		screen.pause().stop().restart();
		assertTable(screen.get(), LayoutParams.WRAP_CONTENT, android.R.drawable.arrow_up_float);
	}

	private static void assertTable(ShabetwiActivity activity, int height, int arrow) {
		assertEquals(height, activity.findViewById(R.id.TableLayout1).getLayoutParams().height);
		ImageButton expander = (ImageButton) activity.findViewById(R.id.expander_button);
		assertEquals(arrow, shadowOf(expander.getDrawable()).getCreatedFromResId());
	}

	private static void installRecognizer() {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.recognizer";
		recognizer.activityInfo.name = "com.example.recognizer.Recognize";
		shadowOf(Device.app().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
	}

	private static void speak(ShabetwiActivity activity, Intent listen, String... results) {
		shadowOf(activity).receiveResult(listen, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(results))));
	}
}
