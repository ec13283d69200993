package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * The audio screen jobs on Audio284732 and the other screens of AudioScreenTest.screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio284732Test extends AudioScreenTest {
    public Audio284732Test(Class<? extends AndromoActivity> screen) {
        super(screen);
    }
}
