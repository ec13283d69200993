/*
 * Download listener bound to an Audio284747 and one AudioItem: loaded metadata is passed to the
 * outer showTrackInfo for that item, and some errors leave their HTML on the outer object.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284747$16 implements RemoteTrackInfoTask.DownloadListener {
	
	final Audio284747 outer;
	final AudioItem item;

    Audio284747$16(Audio284747 arg0, AudioItem item) {
        super();
        outer = arg0;
        this.item = item;
    }

	@Override
	public final void onTrackInfoLoaded(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int httpConnection) {
		// Only codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
		switch (httpConnection) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
