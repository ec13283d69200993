/*
 * Handles the AudioInfo result for one AudioItem: it closes dialog 3, fills the activity's track
 * fields from the item and the info, marks the info ready and then shows dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284748$17
  implements AudioInfoListener
{
  final Audio284748 audio;
  final AudioItem item;

  Audio284748$17(Audio284748 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onAudioInfo(AudioInfo audioInfo)
  {
    this.audio.removeDialog(3);

    Audio284748.access$5100(this.audio);
    this.audio.trackTitle = this.item.title;
    // A null result blanks the artist, album and genre instead of failing, so dialog 2 is still
    // shown with just the item's title and path.
    if (audioInfo != null) {
      this.audio.trackArtist = audioInfo.artist;
      this.audio.trackAlbum = audioInfo.album;
      this.audio.trackGenre = audioInfo.genre;
    }
    else {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackGenre = "";
    }
    this.audio.trackComment = "";
    this.audio.trackPath = this.item.path;

    Audio284748.access$4900(this.audio);
    // The ready flag is set only after every track field has been filled in.
    this.audio.trackInfoReady = true;

    Audio284748.access$5300(this.audio);
    this.audio.showDialog(2);
  }
}
