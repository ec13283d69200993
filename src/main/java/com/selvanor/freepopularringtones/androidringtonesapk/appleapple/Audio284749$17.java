/*
 * Fills the Audio284749 detail fields for one item from an AudioInfo result, using empty artist,
 * album and genre when the result is null. It then removes dialog 3, sets detailsVisible and shows
 * dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

final class Audio284749$17 implements AudioInfoListener {
	
	final Audio284749 audio;
	
	final AudioItem item;
	
	Audio284749$17(Audio284749 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onAudioInfo(AudioInfo audioInfo) {
		
		audio.removeDialog(3);
		
		Audio284749.access$5100(audio);
		
		audio.detailTitle = item.title;
		
		if (audioInfo != null) {
			audio.detailArtist = audioInfo.artist;
			audio.detailAlbum = audioInfo.album;
			audio.detailGenre = audioInfo.genre;
		}
		else {
			audio.detailArtist = "";
			audio.detailAlbum = "";
			audio.detailGenre = "";
		}
		
		// The comment is cleared each time, since AudioInfo supplies only artist, album and genre.
		audio.detailComment = "";
		audio.detailFile = item.file;
		
		Audio284749.access$4900(audio);
		
		audio.detailsVisible = true;
		
		Audio284749.access$5300(audio);
		
		audio.showDialog(2);
	}
}
