/*
 * Receives remote track metadata for one item: on success it shows the activity's track info
 * dialog for that item with the metadata, and on failure it stores the message in the activity's
 * lastBadHtml only for statuses -3 and -1, ignoring all other codes.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284743$16 implements RemoteTrackInfoTask.DownloadListener {
    final Audio284743 activity;
    final AudioItem item;
    
    Audio284743$16(Audio284743 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        Audio284743.showTrackInfoDialog(activity, item, metadata);
    }
    
    @Override
    public final void onError(String msg, int status) {
        // only these two error codes keep the message on the activity
        switch (status) {
            case -3:
            case -1: {
                this.activity.lastBadHtml = msg;
                break;
            }
            default:
                break;
        }
    }
}
