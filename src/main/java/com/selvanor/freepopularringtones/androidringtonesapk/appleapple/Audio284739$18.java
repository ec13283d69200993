/*
 * Shows dialog 2 with only the item's title and description, setting artist, album, year and
 * shoutcast to empty strings. Unlike the AudioInfoListener in Audio284739$17, it calls access$5300
 * before filling the fields rather than after setting showingTrackInfo.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284739$18 implements Runnable {
	final Audio284739 outer;
	final AudioItem item;
	
	Audio284739$18(final Audio284739 outer,
		final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// dismiss progress-dialog before showing title
		outer.removeDialog(3);
		Audio284739.access$5100(outer);
		
		Audio284739.access$5300(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio284739.access$4900(outer);
		outer.showingTrackInfo =
			true;
		outer.showDialog(2);
	}
}
