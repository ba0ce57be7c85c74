/*
 * Checks the home screen Activity000. Its list follows the home_titles array, a tapped row starts
 * what the home_classes array names, and the market row opens a store url. Events are expected
 * both at launch and once the home screen is built. A last test measures AspectRatioImageView by
 * itself.
 */
package com.mivorio.dev710560.app757509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	/**
	 * Also used by InterstitialHelperBaseTest to reach the home screen's list.
	 */
	static ListView homeList(Activity000 home) {
		return (ListView)home.findViewById(R.id.list);
	}

	@Test
	public void homeScreenListsEveryScreenByTitle() {
		Activity000 home = Robolectric.setupActivity(Activity000.class);
		ListView list = homeList(home);
		String[] titles = home.getResources().getStringArray(R.array.home_titles);
		// The two arrays run in parallel: title i belongs to the class at position i.
		assertEquals(home.getResources().getStringArray(R.array.home_classes).length, titles.length);
		assertEquals(titles.length, list.getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], list.getItemAtPosition(i));
		}
		// Printed so that a run shows what the home screen lists.
		System.out.println("Home screen: " + java.util.Arrays.toString(titles));
	}

	@Test
	public void marketEntryOpensTheStorePageOfTheSublink() {
		Activity000 home = Robolectric.setupActivity(Activity000.class);
		ListView list = homeList(home);
		int position = java.util.Arrays.asList(home.getResources().getStringArray(R.array.home_classes)).indexOf(Market233046.class.getName());
		list.performItemClick(null, position, position);
		Intent intent = shadowOf((Application)RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://" + home.getString(R.string.Market233046_sublink), intent.getDataString());
	}

	@Test
	public void launchAndPageViewEventsReachAnalytics() {
		// app_launch is expected before any activity is built.
		assertTrue(com.flurry.android.a.events.toString(), com.flurry.android.a.events.contains("app_launch {package_name=com.mivorio.dev710560.app757509}"));
		Robolectric.setupActivity(Activity000.class);
		// The newest event after building Activity000 is its page view.
		String last = com.flurry.android.a.events.get(com.flurry.android.a.events.size() - 1);
		assertTrue(last, last.startsWith("page_view ") && last.contains("activity_type=Home"));
	}

	@Test
	public void aspectRatioImageViewSizesFromItsAttributes() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		view.setImageDrawable(new android.graphics.drawable.ShapeDrawable() {
			{ setIntrinsicWidth(200); setIntrinsicHeight(100); }
		});
		// Adjusting by width: the width stays at the exact 300, and the height follows the 200x100
		// drawable, 300 * 100 / 200 = 150, within the 1000 limit.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}
}
