/*
 * Handles audio info for one item: it dismisses dialog 3, clears and refills the activity's track
 * fields, marks the info as loaded, refreshes the display and shows dialog 2. Title and URL always
 * come from the item, while artist, album and genre come from the info or become empty strings
 * when info is null.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284744$17 implements com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioInfoListener {
  final com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744 activity;
  final com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioItem item;
  
  Audio284744$17(com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744 activity, com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onAudioInfo(com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioInfo info) {
    activity.removeDialog(3);
    com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.clearTrackInfo(activity);
    activity.trackTitle = item.title;
    if (info != null) {
      activity.trackArtist = info.artist;
      activity.trackAlbum = info.album;
      activity.trackGenre = info.genre;
    } else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    }
    // The comment field is reset to empty whether or not info arrived.
    activity.trackComment = "";
    activity.trackUrl = item.url;
    // updateTrackFields runs only after every field is set, and refreshDisplay runs after
    // trackInfoLoaded becomes true.
    com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.updateTrackFields(activity);
    activity.trackInfoLoaded = true;
    com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.refreshDisplay(activity);
    activity.showDialog(2);
  }
}
