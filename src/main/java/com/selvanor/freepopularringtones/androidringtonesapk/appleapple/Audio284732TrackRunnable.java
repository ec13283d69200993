/*
 * Fallback that fills the Audio284732 track fields from the item's title and description only,
 * leaving the rest blank, then marks the info ready and shows dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284732TrackRunnable implements Runnable {
  final Audio284732 audio;
  final AudioItem   item;

  Audio284732TrackRunnable(Audio284732 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio284732.resetTrackInfo(audio);
    // Views refresh here, before the fields are refilled.
    Audio284732.refreshTrackInfoViews(audio);
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackYear = "";
    audio.trackGenre = "";
    audio.trackDescription = item.description;
    Audio284732.updateTrackInfo(audio);
    audio.trackInfoReady = true;
    audio.showDialog(2);
  }
}
