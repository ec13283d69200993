package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

/**
 * How the audio is played; the stored DEFAULT_PLAY_MODE preference names one of these.
 */
public enum PlayerType {
    STREAM
}
