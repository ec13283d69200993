package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is a file path or a URL. An unreadable track gives no tags.
 */
public class LocalTrackInfoTask extends TrackInfoLoader<String, String[]> {

    public LocalTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected String[] doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The one-argument form takes only paths; a URL needs the form with headers.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliverTags(tags);
    }
}
