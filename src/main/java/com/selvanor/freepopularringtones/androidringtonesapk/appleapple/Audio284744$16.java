/*
 * Download listener bound to one item: metadata is passed to Audio284744.applyMetadata for that
 * item. Error codes -3 and -1 store the message in the activity's errorMessage, and any other code
 * is ignored.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284744$16 implements com.selvanor.freepopularringtones.androidringtonesapk.appleapple.TrackDownloader.DownloadListener {
  /**
   * Both fields are fixed at construction, so every callback refers to the activity and item the
   * listener was made for.
   */
  final com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744 activity;
  final com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioItem item;
  
  Audio284744$16(com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744 activity, com.selvanor.freepopularringtones.androidringtonesapk.appleapple.AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackMetadata(com.selvanor.freepopularringtones.androidringtonesapk.appleapple.TrackMetadata metadata) { com.selvanor.freepopularringtones.androidringtonesapk.appleapple.Audio284744.applyMetadata(this.activity, item, metadata); }
  
  @Override
  public final void onError(String message, int errorCode) { switch (errorCode) {
    case -3: 
    case -1: 
      activity.errorMessage = message;
      break;
    } }
}
