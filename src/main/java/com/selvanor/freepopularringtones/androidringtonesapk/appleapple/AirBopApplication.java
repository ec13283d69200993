package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.app.Application;

/**
 * Base of the application class. The push-message service it came with is not part of this
 * build, so it is a plain Application.
 */
public class AirBopApplication extends Application {
}
