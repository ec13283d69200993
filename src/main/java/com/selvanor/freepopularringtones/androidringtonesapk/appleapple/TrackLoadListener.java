/*
 * Download listener tied to one activity and item. A successful metadata load is passed to
 * showTrackInfo with that item, and an error only records the failed content for two specific
 * codes.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class TrackLoadListener implements TrackMetadataFetcher.DownloadListener {
        final Audio284741 activity;
        final AudioItem item;

        TrackLoadListener(final Audio284741 _activity, final AudioItem _item) {
            activity = _activity;
            item = _item;
        }

        @Override
		public final void onLoaded(final TrackMetadata metadata) {
            activity.showTrackInfo(item, metadata);
        } // End onLoaded(TrackMetadata)

        @Override
		public final void onError(final String content, final int error) {
            // Keep the failed content for these error codes.
            switch (error) {
                // Any other code leaves lastBadHtml unchanged, and nothing else is signalled from
                // here.
                case -3:
                case -1:
                    activity.lastBadHtml = content;
                    break;
            }
        } // End onError(String, int)
    } // TrackLoadListener
