/*
 * Forwards track-info download callbacks to an Audio284732 screen. Metadata is applied for the
 * held item, while an error message is stored only for codes -3 and -1 and all other codes are
 * ignored.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284732DownloadListener implements RemoteTrackInfoTask.DownloadListener {
  final Audio284732 audio;
  final AudioItem   item;

  Audio284732DownloadListener(Audio284732 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackMetadata(TrackMetadata trackMetadata) {
    Audio284732.applyTrackMetadata(audio, item, trackMetadata);
  }

  @Override
  public final void onError(String error, int code) {
    switch (code) {
    case -3:
    case -1:
      audio.trackInfoError = error;
      break;
    default:
      break;
    }
  }
}
