// Stand-in for the analytics agent's listener interface (FlurryAgentListener) under its
// obfuscated name; the app's FlurryListener implements it.
package com.flurry.android;

public interface b {
}
