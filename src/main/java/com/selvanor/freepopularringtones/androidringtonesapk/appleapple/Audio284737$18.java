/*
 * Shows the info dialog with only the item's title and file name, leaving artist, album, genre and
 * comment empty, after removing the progress dialog.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284737$18 implements Runnable {
	final Audio284737 outer;
	final AudioItem item;
	
    Audio284737$18(final Audio284737 outerArg,
		final AudioItem itemArg)
	{
		outer = outerArg;
		item = itemArg;
    }
    @Override
    public final void run()
    {
		// progress dialog
		outer.removeDialog(
		    3);
		Audio284737.access$5100(outer);
		// Unlike the details-loaded path, access$5300 runs here before the info fields are set and
		// infoLoaded becomes true.
		Audio284737.access$5300(outer);
		
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoFileName = item.fileName;
		Audio284737.access$4900(outer);
		outer.infoLoaded = true;
		// ringtone info dialog
    	outer.showDialog(2);
	}
};
