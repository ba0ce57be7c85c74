/*
 * Base for interstitial helpers that run a caller's action at a point chosen by getState: before
 * showing, after showing, on close, or on close or failure. show stores the action, and
 * runPendingAction runs it at most once and then clears it. onClosed and onFailed are the
 * callbacks subclasses invoke to finish a cycle, and they release InterstitialLock. Static fields
 * and a broadcast receiver share the audio service's reported current item across all helpers.
 */
package com.mivorio.dev710560.app757509;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    boolean enabled = true;

    private Runnable pendingAction;

    static Context appContext;

    /**
     * While true, the next Paused state broadcast stores its item in currentItem and clears this
     * flag, so one item is captured per request.
     */
    static boolean awaitingItem;

    static AudioItem currentItem;

    static boolean isPlaying;

//<editor-fold desc="AudioBroadcaster Registration">
    private static AudioServiceReceiver audioReceiver;
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
                // valueOf needs the extra to be the exact name of a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev710560.app757509.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    static void registerStateReceiver(Context context) {
        // The null check keeps registration to a single shared static receiver however many times
        // this is called.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, intentFilter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                (new StringBuilder("IllegalArgumentException calling unRegisterReceiver: "))
                        .append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so a later registerStateReceiver registers a
            // fresh receiver.
            audioReceiver = null;
        }
    }
//</editor-fold>

    protected abstract void load();

    protected abstract int getState();

    protected abstract boolean isReady();

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Clearing after running makes later calls no-ops, which lets show and the close
            // callbacks each call this without running the action twice.
            pendingAction = null;
        }
    }

    protected void onShown() {
        //nothing by default
    }

    protected final void onClosed() {
        if ((getState() == ActionTiming.ON_CLOSE)
                || (getState() == ActionTiming.ON_CLOSE_OR_FAIL)) {
            runPendingAction();
        }
        InterstitialLock.release();
    }

    protected final void onFailed() {
        if (getState() == ActionTiming.ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        InterstitialLock.release();
    }

    protected abstract boolean canShow(Activity activity);

    /**
     * With ON_CLOSE and canShow true nothing runs here; the action waits for onClosed. If canShow
     * returns false, the action runs at once whatever the state, unless BEFORE_SHOW has already
     * run and cleared it.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;

        if (getState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            InterstitialLock.release();
        }

        boolean didShow = canShow(activity);

        if (!didShow || (getState() == ActionTiming.AFTER_SHOW)) {
            runPendingAction();
            InterstitialLock.release();
        }

        return didShow;
    }
    protected abstract boolean canShowFor(Activity activity);

}
