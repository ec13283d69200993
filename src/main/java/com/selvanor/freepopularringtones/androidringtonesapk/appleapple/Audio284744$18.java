/*
 * Runnable that dismisses dialog 3, then fills the activity's track fields from the item alone,
 * leaving artist, album, genre and comment empty. It then marks the info as loaded and shows
 * dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284744$18 implements Runnable {
  final com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744 activity;
  final com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioItem item;
  
  Audio284744$18(com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744 activity, com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.clearTrackInfo(activity);
    // Unlike the audio-info listener, this refreshes the display right after clearing, before the
    // new fields are set.
    com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.refreshDisplay(activity);
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackComment = "";
    activity.trackUrl = item.url;
    com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.updateTrackFields(activity);
    activity.trackInfoLoaded = true;
    activity.showDialog(2);
  }
}
