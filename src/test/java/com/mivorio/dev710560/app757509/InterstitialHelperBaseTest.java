/*
 * Tests InterstitialHelperBase through a subclass whose timing and readiness are fixed at
 * construction, counting each run of the action given to show(). The cases cover every
 * ActionTiming value, the static InterstitialLock held while an ad shows, the home screen opening
 * a screen through the helper, and the static state receiver that records the current item from
 * playback broadcasts.
 */
package com.mivorio.dev710560.app757509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

	/** A helper whose timing and whether an ad shows are set by the test. */
	static final class Helper extends InterstitialHelperBase {
		final int timing;
		final boolean shows;

		Helper(int timing, boolean shows) {
			this.timing = timing;
			this.shows = shows;
		}

		@Override protected void load() {}
		@Override protected int getState() { return timing; }
		@Override protected boolean isReady() { return shows; }
		/**
		 * The lock is taken only when shows is true, and this is what lets a test see it held
		 * while an ad shows.
		 */
		@Override protected boolean canShow(Activity activity) { return shows && InterstitialLock.acquire(); }
		@Override protected boolean canShowFor(Activity activity) { return shows; }
	}

	final List<String> runs = new ArrayList<String>();

	/** Shows an ad with the given timing; returns how often the action had run right after show(). */
	int runsAfterShow(Helper helper) {
		// Each call builds a new activity, and the count is read as soon as show() returns, before
		// any close or failure callback.
		helper.show(Robolectric.setupActivity(Activity.class), new Runnable() {
			@Override
			public void run() {
				runs.add("run");
			}
		});
		return runs.size();
	}

	@Test
	public void actionRunsAsItsTimingSays() {
		// BEFORE_SHOW and AFTER_SHOW both run the action within show().
		assertEquals(1, runsAfterShow(new Helper(ActionTiming.BEFORE_SHOW, true)));
		runs.clear();
		assertEquals(1, runsAfterShow(new Helper(ActionTiming.AFTER_SHOW, true)));
		runs.clear();

		Helper onClose = new Helper(ActionTiming.ON_CLOSE, true);
		// ON_CLOSE waits. A failure does not run the action, the first close does, and a second
		// close does not run it again.
		assertEquals(0, runsAfterShow(onClose));
		onClose.onFailed();
		assertEquals(0, runs.size());
		onClose.onClosed();
		assertEquals(1, runs.size());
		onClose.onClosed();
		assertEquals("the action runs once a show", 1, runs.size());
		runs.clear();

		Helper onCloseOrFail = new Helper(ActionTiming.ON_CLOSE_OR_FAIL, true);
		assertEquals(0, runsAfterShow(onCloseOrFail));
		// Under ON_CLOSE_OR_FAIL, the lock taken in canShow stays held until the failure callback
		// runs the action.
		assertFalse("the lock is held while the ad shows", InterstitialLock.acquire());
		onCloseOrFail.onFailed();
		assertEquals(1, runs.size());
		assertTrue("failing releases the lock", InterstitialLock.acquire());
		// Releases the lock just taken, so later code finds it free.
		InterstitialLock.release();
	}

	@Test
	public void actionRunsAtOnceWhenNothingIsShown() {
		// When nothing is shown, even ON_CLOSE runs the action at once.
		assertEquals(1, runsAfterShow(new Helper(ActionTiming.ON_CLOSE, false)));
	}

	@Test
	public void homeScreenOpensAScreenThroughTheAdStandIn() {
		Activity000 home = Robolectric.setupActivity(Activity000.class);
		HomeScreenTest.homeList(home).performItemClick(null, 0, 0);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Tapping row 0 starts the first class in home_classes.
		assertEquals(home.getResources().getStringArray(R.array.home_classes)[0], started.getComponent().getClassName());
	}

	@Test
	public void firstPausedBroadcastAfterAwaitingRecordsTheCurrentItem() {
		// The receiver is static: drop one that an earlier test registered with its own application.
		InterstitialHelperBase.unregisterStateReceiver(RuntimeEnvironment.getApplication());
		Robolectric.setupActivity(Activity000.class);
		AudioItem item = new AudioItem("Tone A", "tone_a.wav", "", AudioItem.TrackType.ASSET);
		// The fields are static, so they are set here to make the receiver wait for an item,
		// starting with none.
		InterstitialHelperBase.awaitingItem = true;
		InterstitialHelperBase.currentItem = null;

		Intent playing = new Intent("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
		playing.putExtra("com.mivorio.dev710560.app757509.extra.STATE", AudioService.PlaybackState.Playing.name());
		playing.putExtra("com.mivorio.dev710560.app757509.extra.CURRENT_ITEM", item);
		RuntimeEnvironment.getApplication().sendBroadcast(playing);
		shadowOf(Looper.getMainLooper()).idle();
		// A Playing broadcast does not record the item.
		assertNull(InterstitialHelperBase.currentItem);

		Intent paused = new Intent(playing).putExtra("com.mivorio.dev710560.app757509.extra.STATE", AudioService.PlaybackState.Paused.name());
		RuntimeEnvironment.getApplication().sendBroadcast(paused);
		shadowOf(Looper.getMainLooper()).idle();
		// The first Paused broadcast records the item from its extra and ends the wait.
		assertEquals("Tone A", InterstitialHelperBase.currentItem.title);
		assertFalse(InterstitialHelperBase.awaitingItem);
	}
}
