package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * A helper base class for interstitial advertisements.
 */
public abstract class InterstitialHelperBase {
    static Context appContext;
    /**
     * {@code captureItem} tells AudioServiceReceiver that it should record
     * the current item when the next Paused state notification is received.
     */
    static boolean captureItem;
    static boolean captureItemPending;
    /**
     * The item recorded from the last Paused state notification.
     */
    static AudioItem pendingItem;
    /**
     * Receiver for playback state broadcasts.
     */
    private static AudioServiceReceiver stateReceiver;

    /**
     * Registers the {@code stateReceiver} for playback state transitions.
     *
     * @param appContext The enclosing Application Context.
     */
    static void registerStateReceiver(Context appContext) {
        // Registers at most one receiver. A second call while one is registered does nothing.
        if (stateReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            appContext.registerReceiver(stateReceiver, audioFilter);
        }
    }

    /**
     * Unregisters the {@code stateReceiver}.
     *
     * @param appContext The enclosing Application Context.
     */
    static void unregisterStateReceiver(Context appContext) {
        if (stateReceiver != null) {
            try {
                appContext.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException ex) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
                ex.printStackTrace();
            }
            // Cleared even when unregistering fails, so the next register call creates and
            // registers a fresh receiver.
            stateReceiver = null;
        }
    }

    boolean ready = true;
    /**
     * {@code pendingAction} is the action to run around an interstitial.
     */
    private Runnable pendingAction;

    /**
     * Shows an interstitial ad and runs the given action before or after it,
     * depending on the current state.
     *
     * @param activity  The activity to use to show the interstitial.
     * @param theAction The action.
     * @return Whether the ad was shown.
     */
    public final boolean show(Activity activity, Runnable theAction) {
        // Replaces any action still pending from an earlier call, and that earlier action never
        // runs.
        pendingAction = theAction;

        // Run the action before showing when the state asks for it.
        if (currentState() == InterstitialState.RUN_BEFORE_SHOW) {
            // Running here clears pendingAction, so the check after showAd cannot run it a second
            // time.
            runPendingAction();
            AdLoader.restart();
        }

        // When the ad does not open, the action runs just below, whatever the state.
        boolean isOpen = showAd(activity);

        // When not shown, or when the state asks for it after showing, run the action now.
        if (!isOpen || currentState() == InterstitialState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdLoader.restart();
        }

        return isOpen;
    }

    /**
     * Runs the pending action when the state is RUN_ON_STOP or RUN_ON_FINISH,
     * then restarts the ad loader.
     */
    protected final void stopSession() {
        // The loader restarts on every stop, even when no action runs.
        if ((currentState() == InterstitialState.RUN_ON_STOP) ||
                (currentState() == InterstitialState.RUN_ON_FINISH)) {
            runPendingAction();
        }
        AdLoader.restart();
    }

    /**
     * Runs the pending action when the state is RUN_ON_FINISH,
     * then restarts the ad loader.
     */
    protected final void finishSession() {
        if (currentState() == InterstitialState.RUN_ON_FINISH) {
            runPendingAction();
        }
        AdLoader.restart();
    }

    /**
     * Executes previously saved pending action, once.
     */
    private void runPendingAction() {
        // Cleared only after run returns. If the action throws, it stays pending for the next
        // show, stopSession or finishSession.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Records the current item from a Paused state broadcast when {@code captureItem} is set.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents, other actions, a missing state extra and unknown state names all
            // return quietly, so a malformed broadcast never throws here.
            if (intent == null) {
                return;
            }
            final String action = intent.getAction();
            if (!"com.selvanor.freepopularringtones.androidringtonesapk.appleapple.broadcast.STATE_CHANGED".equals(action)) {
                return;
            }
            String bundleState = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.STATE");
            if (bundleState == null) {
                return;
            }
            AudioService.PlaybackState playbackState;
            try {
                playbackState = AudioService.PlaybackState.valueOf(bundleState);
            } catch (IllegalArgumentException ex) {
                return;
            }
            switch (playbackState) {
                case Paused:
                    // Clearing captureItem means only the first Paused broadcast after it is set
                    // records an item. Other states are ignored.
                    if (captureItem) {
                        pendingItem = intent.getParcelableExtra("com.selvanor.freepopularringtones.androidringtonesapk.appleapple.extra.CURRENT_ITEM");
                        captureItem = false;
                    }
                    break;
            }
        }
    }

    /**
     * Checks whether the ad can be shown in the given activity.
     *
     * @param activity The activity to use to show the ad.
     * @return boolean indicating whether the ad can be shown in the given activity.
     */
    protected abstract boolean canShow(Activity activity);

    /**
     * Returns whether ad has been loaded.
     *
     * @return boolean indication.
     */
    protected abstract boolean isLoaded();

    /**
     * Gets the current state.
     *
     * @return InterstitialState.
     */
    protected abstract int currentState();

    /**
     * Show the interstitial.
     *
     * @param activity The activity to use to show the ad.
     * @return boolean indicating whether the ad was shown.
     */
    protected abstract boolean showAd(Activity activity);

    /**
     * Load the interstitial.
     */
    protected abstract void load();

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void onHidden() {
    }

}
