/*
 * Fills the outer activity's track-info fields from an AudioInfo result and shows dialog 2. Title
 * and description always come from the item; artist, album and year come from info, or are set to
 * empty strings when info is null; the shoutcast field is always cleared. showingTrackInfo is set
 * before access$5300 and showDialog(2) run.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284739$17 implements AudioInfoListener {
	final Audio284739 outer;
	final AudioItem item;
	
	Audio284739$17(final Audio284739 outer,
		final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onAudioInfo(AudioInfo info) {
		// dismiss progress-dialog before showing title
		outer.removeDialog(3);
		Audio284739.access$5100(outer);
		// show trackinfo dialog
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio284739.access$4900(outer);
		outer.showingTrackInfo =
			true;
		Audio284739.access$5300(outer);
		outer.showDialog(2);
	}
}
