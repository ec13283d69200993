/*
 * Receives metadata-fetch callbacks for one AudioItem: loaded metadata is handed to the activity
 * through access$3100, and status messages with certain codes are stored on it.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284748$16
  implements MetadataFetchTask.DownloadListener
{
  final Audio284748 audio;
  final AudioItem item;

  Audio284748$16(Audio284748 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    Audio284748.access$3100(this.audio, this.item, metadata);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 store the message in statusMessage; all other codes are ignored.
    switch (code)
    {
    case -3:
    case -1:
      this.audio.statusMessage = message;
      break;
    default:
      break;
    }
  }
}
