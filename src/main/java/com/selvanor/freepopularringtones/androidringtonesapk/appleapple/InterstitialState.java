package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

/**
 * When InterstitialHelperBase runs the action that goes with an interstitial, as its
 * currentState() gives it.
 */
public final class InterstitialState {
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_STOP = 2;
    public static final int RUN_ON_FINISH = 3;

    private InterstitialState() {
    }
}
