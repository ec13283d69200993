/*
 * Runnable that shows track info for one AudioItem with only its title and description, leaving
 * artist, album, year and shoutcast empty.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284747$18 implements Runnable {

    final Audio284747 outer;
    final AudioItem item;

    Audio284747$18(Audio284747 arg0, AudioItem item) {
        super();
        outer = arg0;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // The panel is shown before the fields are filled; the values reach the views only through
        // refreshTrackInfoViews below.
        outer.showTrackInfoPanel();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
