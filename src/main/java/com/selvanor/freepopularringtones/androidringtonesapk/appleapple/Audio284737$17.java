/*
 * Fills the outer info fields once details for an item arrive, using the item's title and file
 * name and the AudioInfo values, then marks them loaded and shows the info dialog after removing
 * the progress dialog.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284737$17 implements AudioInfoListener {
	final Audio284737 outer;
	final AudioItem item;
	
    Audio284737$17(final Audio284737 outerArg,
		final AudioItem itemArg)
	{
		outer = outerArg;
		item = itemArg;
    }
    @Override
    public final void onDetailsLoaded(AudioInfo info) {
    	// progress dialog
    	outer.removeDialog(3);
    	Audio284737.access$5100(outer);
		outer.infoTitle = item.title;
		// A null info still opens the dialog, with empty artist, album and genre so no values from
		// an earlier item remain.
		if (info != null) {
	        outer.infoArtist = info.artist;
	        outer.infoAlbum = info.album;
	    	outer.infoGenre = info.genre;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoFileName = item.fileName;
		Audio284737.access$4900(outer);
		outer.infoLoaded = true;
		Audio284737.access$5300(outer);
		// ringtone info dialog
    	outer.showDialog(2);
    }
};
