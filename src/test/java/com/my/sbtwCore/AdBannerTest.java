package com.my.sbtwCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {
	@Test
	public void freeAppShowsTheMainScreenWithALoadedBanner() throws Exception {
		Device.twitter().addUser("you");
		ShabetwiActivity activity = Device.signIn("you").get();

		assertFalse(activity.isFinishing());
		assertNotNull(activity.findViewById(R.id.listView));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.TableLayout1).getVisibility());
		LinearLayout ad = (LinearLayout) activity.findViewById(R.id.linearLayoutAd);
		assertEquals(1, ad.getChildCount());
		assertTrue(ad.getChildAt(0) instanceof AdView);
		assertTrue(ad.getChildAt(0).getBackground() instanceof ColorDrawable);
	}

	@Test
	public void onlyThePayPackageIsThePayApp() {
		final Application app = RuntimeEnvironment.getApplication();
		assertFalse(Util.isPayApp(app));
		assertTrue(Util.isPayApp(new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "com.my.sbtwPay";
			}
		}));
	}
}
