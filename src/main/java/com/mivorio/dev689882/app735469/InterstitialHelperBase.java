/*
 * Shared logic for interstitial ad helpers. show stores a pending action and runs it at once when
 * there is no ad or the ad did not show; otherwise it waits for a subclass to call onAdClosed or
 * onAdFinished. Every one of these paths ends with AdManager.loadNext. A single static receiver,
 * added by register and removed by unregister, watches playback state broadcasts and records the
 * current item once when awaitingItem is set.
 */
package com.mivorio.dev689882.app735469;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    private static AudioServiceReceiver receiver;
    private Runnable pendingAction;
    boolean enabled = true;
    static Context appContext;
    static AudioItem currentItem;
    static boolean awaitingItem;
    static boolean pending;

    static void register(Context context) {
        // Guarded so repeated calls never register a second receiver.
        if(receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev689882.app735469.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregister(Context context) {
        if(receiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered.
                context.unregisterReceiver(receiver);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so a later register builds and registers a
            // fresh receiver.
            receiver = null;
        }
    }

    /**
     * Clearing after the run keeps each pending action from running more than once.
     */
    private void runPending() {
        if(pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int state();
    protected abstract boolean tryShow(Activity owner);
    protected abstract void load();
    protected abstract boolean canShow(Activity owner);
    protected abstract boolean isReady();

    protected void onStateReset() {
        // derived classes can override
    }

    public final boolean show(Activity owner, Runnable pendingAction) {
        // Replaces any earlier action that has not run yet.
        this.pendingAction = pendingAction;

        // No ad to show: run pendingAction and get the next ad ready
        if(state() == AdState.NONE) {
            runPending();
            AdManager.loadNext();
            return false;
        }

        boolean shown = tryShow(owner);

        // The ad didn't show: run pendingAction and get the next ad ready
        if(!shown || state() == AdState.LOADING) {
            runPending();
            AdManager.loadNext();
        }

        return shown;
    }

    /**
     * Unlike onAdFinished, which needs SHOWN, this also runs the action for an ad that loaded but
     * was closed before showing.
     */
    protected final void onAdClosed() {
        // Run the pending action whenever the ad has been loaded or shown.
        if(state() == AdState.LOADED || state() == AdState.SHOWN)
            runPending();

        // Load next ad
        AdManager.loadNext();
    }

    protected final void onAdFinished() {
        if(state() == AdState.SHOWN)
            runPending();

        // Load next ad
        AdManager.loadNext();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null || !"com.mivorio.dev689882.app735469.broadcast.STATE_CHANGED".equals(intent.getAction()))
                return;

            String stateString = intent.getStringExtra("com.mivorio.dev689882.app735469.extra.STATE");
            // valueOf needs the STATE extra to be the exact name of a PlaybackState constant.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
            switch(state) {
                case Paused: {
                    // Only the first Paused broadcast after awaitingItem is set stores the item,
                    // because the flag is cleared right after.
                    if(awaitingItem) {
                        currentItem = intent.getParcelableExtra("com.mivorio.dev689882.app735469.extra.CURRENT_ITEM");
                        awaitingItem = false;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
