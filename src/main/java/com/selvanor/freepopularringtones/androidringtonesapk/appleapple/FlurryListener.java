package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

/**
 * Listener handed to the analytics agent when the application starts; it needs no callbacks.
 */
public class FlurryListener implements com.flurry.android.FlurryAgentListener {
}
