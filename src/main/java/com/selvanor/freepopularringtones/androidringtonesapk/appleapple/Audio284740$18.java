/*
 * Shows track info for one item without fetching any: it removes dialog 3, clears artist, album,
 * year and shoutcast, takes title and description from the item and opens dialog 2. Unlike the
 * audio info listener, it calls access$5300 before filling the fields.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284740$18 implements Runnable {
    final Audio284740 owner;
    final AudioItem     item;
    Audio284740$18(Audio284740 app, AudioItem newItem) {
        owner = app;
        item     = newItem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio284740.access$5100(owner);
        Audio284740.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio284740.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
