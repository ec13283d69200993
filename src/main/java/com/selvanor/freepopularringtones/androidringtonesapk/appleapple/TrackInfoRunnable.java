/*
 * Runnable that shows track info from the item alone. Title and description come from the item,
 * the other fields are set empty, and dialog 3 is replaced by dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class TrackInfoRunnable implements Runnable {
        final Audio284741 activity;
        final AudioItem item;

        TrackInfoRunnable(final Audio284741 _activity, final AudioItem _item) {
            activity = _activity;
            item = _item;
        }

        @Override
		public final void run() {
            activity.removeDialog(3);

            activity.clearTrackInfo();
            // Views are refreshed here, before the fields are set and before showingTrackInfo is
            // true, whereas TrackInfoCallback refreshes after filling them.
            activity.refreshTrackInfoViews();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.populateTrackInfo();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        } // End run()
    } // TrackInfoRunnable
