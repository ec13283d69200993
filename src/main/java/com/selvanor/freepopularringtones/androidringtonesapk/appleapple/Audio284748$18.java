/*
 * A fallback path that closes dialog 3, fills the track fields with only the item's title and
 * path, blanks the rest, marks the info ready and shows dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284748$18
  implements Runnable
{
  final Audio284748 audio;
  final AudioItem item;

  Audio284748$18(Audio284748 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);

    Audio284748.access$5100(this.audio);
    // access$5300 runs here before the fields are set, whereas in Audio284748$17 it runs after
    // them.
    Audio284748.access$5300(this.audio);
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackGenre = "";
    this.audio.trackComment = "";
    this.audio.trackPath = this.item.path;

    Audio284748.access$4900(this.audio);
    this.audio.trackInfoReady = true;

    this.audio.showDialog(2);
  }
}
