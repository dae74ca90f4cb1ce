/*
 * Base class for interstitial ad helpers that runs a caller's action at a point chosen by the
 * subclass's getState(): before showing, after showing or failing to show, on finish, or on finish
 * or skip. Whenever an ad path ends, AdsHelper.release() is called. A static receiver shared by
 * every helper listens for audio playback state broadcasts. When awaitingPausedItem is set, the
 * next Paused broadcast stores the item it carries in currentItem. registerReceiver and
 * unregisterReceiver manage that single receiver.
 */
package com.mivorio.dev614192.app765048;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * Only one receiver exists per process; it is non-null exactly while registered through this
     * class.
     */
    private static AudioServiceReceiver stateReceiver;
    /**
     * When true, the next Paused broadcast copies its CURRENT_ITEM extra into currentItem and then
     * clears this flag, so only that one broadcast is captured.
     */
    static boolean awaitingPausedItem;
    static Context appContext;
    boolean enabled = true;
    static boolean playing;
    static AudioItem currentItem;
    /**
     * Action supplied to the most recent show call; it is cleared once run so it runs at most
     * once.
     */
    private Runnable pendingAction;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            if ("com.mivorio.dev614192.app765048.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev614192.app765048.extra.STATE");
                    // valueOf throws if the extra is null or names no PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Paused:
                            if (awaitingPausedItem) {
                                currentItem = intent.getParcelableExtra("com.mivorio.dev614192.app765048.extra.CURRENT_ITEM");
                                awaitingPausedItem = false;
                            }
                            break;
                        default:
                            break;
                }
            }
        }
    }

    /**
     * For example, with BEFORE_SHOW the action runs before tryShow, so the later call finds it
     * null. With AFTER_SHOW, or when tryShow returns false, it runs right after tryShow. Otherwise
     * it waits for onAdFinished or onAdSkipped.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;

        if (getState() == AdState.BEFORE_SHOW) {
            runPendingAction();
            AdsHelper.release();
        }

        boolean showed = tryShow(activity);
        if (!showed || getState() == AdState.AFTER_SHOW) {
            runPendingAction();
            AdsHelper.release();
        }
        return showed;
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();
    protected abstract boolean canShowAd(Activity activity);
    protected abstract boolean isAvailable();
    protected abstract boolean tryShow(Activity activity);
    protected abstract void load();

    protected void onDismissed() {}

    /**
     * Subclasses call this when the ad completes; the action runs for either finish state, and
     * release happens in every case.
     */
    protected final void onAdFinished() {
        if (getState() == AdState.ON_FINISH || getState() == AdState.ON_FINISH_OR_SKIP) {
            runPendingAction();
        }
        AdsHelper.release();
    }

    /**
     * On a skip the action runs only in ON_FINISH_OR_SKIP mode; with ON_FINISH it is left pending.
     */
    protected final void onAdSkipped() {
        if (getState() == AdState.ON_FINISH_OR_SKIP) {
            runPendingAction();
        }
        AdsHelper.release();
    }

    static void registerReceiver(Context context) {
        // The null check keeps repeat calls from registering a second receiver.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app765048.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // The field is cleared even when unregistering threw, so a later registerReceiver call
            // can register again.
            stateReceiver = null;
        }
    }
}
