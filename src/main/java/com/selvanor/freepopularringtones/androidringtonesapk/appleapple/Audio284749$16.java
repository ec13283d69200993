package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

/**
 * Receives the track metadata result; the error message is kept for the
 * error codes -3 and -1.
 */
final class Audio284749$16 implements MetadataFetchTask.DownloadListener {
	
	final Audio284749 audio;
	
	final AudioItem item;
	
	Audio284749$16(Audio284749 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		Audio284749.access$3100(audio, item, trackMetadata);
	}
	
	@Override
	public final void onError(String message, int statusCode) {
		
		switch (statusCode) {
		
			case -3:
			case -1:
				// Any other status code leaves metadataError unchanged.
				audio.metadataError = message;
				break;
			
			default:
				break;
		}
	}
}
