// Stand-in for the analytics agent's listener interface, FlurryAgentListener; the app's
// FlurryListener implements it.
package com.flurry.android;

public interface FlurryAgentListener {
}
