/*
 * Listener for a metadata download for one AudioItem. It passes received metadata to its
 * Audio284735 through access$3100. On error codes -3 and -1 it keeps the error string in
 * lastBadHtml and ignores any other code.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284735$16 implements MetadataDownloader.DownloadListener {
    final Audio284735 audio;
    final AudioItem item;

    Audio284735$16(Audio284735 audio284735, AudioItem audioItem) {
        this.audio = audio284735;
        this.item = audioItem;
    }

    @Override
    public final void onError(String str, int i) {
        switch (i) {
            case -3:
            case -1:
                this.audio.lastBadHtml = str;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onMetadataReceived(TrackMetadata trackMetadata) {
        Audio284735.access$3100(this.audio, this.item, trackMetadata);
    }
}
