package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that load what the track info dialog shows. The screens hold the running
 * task so they can cancel it. Results reach the Listener on the main thread, and none after
 * cancel.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the results of a loader. Each run that is not cancelled ends with one
     * onTrackInfoLoaded(TrackMetadata), TrackMetadata.empty() when there is no stream data. Before
     * it comes at most one of onBadContent, onError or the file tags. Every method does nothing
     * unless overridden.
     */
    public abstract static class Listener {
        /**
         * The live stream's status, or TrackMetadata.empty().
         */
        public void onTrackInfoLoaded(TrackMetadata metadata) {
        }

        /**
         * The stream at uri answered with a status page that could not be read.
         */
        public void onBadContent(String uri) {
        }

        /**
         * The status page could not be fetched; message tells the user why.
         */
        public void onError(String message) {
        }

        /**
         * The tags of an asset or a file, each null when the file holds none.
         */
        public void onTrackInfoLoaded(String title, String album, String artist, String year) {
        }
    }

    protected final Listener listener;

    protected TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    /**
     * The title, album, artist and year of the retriever's source.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands file tags to the listener, then the empty stream result that ends every run.
     */
    void deliverTags(String[] tags) {
        listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        listener.onTrackInfoLoaded(TrackMetadata.empty());
    }
}
