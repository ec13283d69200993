/*
 * On receiving audio info, dismisses dialog 3 and rebuilds the screen's track fields from the
 * item's title and description and the info's artist, album and year. It then refreshes the views
 * and shows dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284732InfoListener implements AudioInfoListener {
  final Audio284732 audio;
  final AudioItem   item;

  Audio284732InfoListener(Audio284732 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onAudioInfo(AudioInfo airbopAudio) {
    audio.removeDialog(3);
    Audio284732.resetTrackInfo(audio);
    audio.trackTitle = item.title;
    // A null info still completes the flow, with artist, album and year left blank.
    if (airbopAudio != null) {
      audio.trackArtist = airbopAudio.artist;
      audio.trackAlbum = airbopAudio.album;
      audio.trackYear = airbopAudio.year;
    }
    else {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
    }
    audio.trackGenre = "";
    audio.trackDescription = item.description;
    Audio284732.updateTrackInfo(audio);
    audio.trackInfoReady = true;
    Audio284732.refreshTrackInfoViews(audio);
    audio.showDialog(2);
  }
}
