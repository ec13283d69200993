/*
 * Opens the detail dialog for one item without track info. It removes dialog 3, keeps only the
 * title and file, clears the other fields, sets detailsVisible and shows dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284749$18 implements Runnable {
	
	final Audio284749 audio;
	
	final AudioItem item;
	
	Audio284749$18(Audio284749 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		audio.removeDialog(3);
		
		Audio284749.access$5100(audio);
		
		Audio284749.access$5300(audio);
		
		audio.detailTitle = item.title;
		audio.detailArtist = "";
		audio.detailAlbum = "";
		audio.detailGenre = "";
		audio.detailComment = "";
		audio.detailFile = item.file;
		
		Audio284749.access$4900(audio);
		
		audio.detailsVisible = true;
		
		audio.showDialog(2);
	}
}
