/*
 * Callback that runs once audio info for an item arrives. It resets the activity's track-info
 * fields, fills them from the item and from the info, marks track info as shown, and swaps dialog
 * 3 for dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class TrackInfoCallback implements AudioInfoListener {
        final Audio284741 activity;
        final AudioItem item;

        TrackInfoCallback(final Audio284741 _activity, final AudioItem _item) {
            activity = _activity;
            item = _item;
        }

        @Override
		public final void onAudioInfo(final AudioInfo info) {
            activity.removeDialog(3);

            activity.clearTrackInfo();
            activity.trackInfoTitle = item.title;

            // A null info still shows the dialog, with artist, album and year set to empty
            // strings; title and description come from the item either way.
            if (info != null) {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }

            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;

            activity.populateTrackInfo();

            activity.showingTrackInfo = true;

            activity.refreshTrackInfoViews();

            activity.showDialog(2);
        } // End onAudioInfo(AudioInfo)
    } // TrackInfoCallback
