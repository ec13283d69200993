/*
 * Runs on one AssetFileDescriptor: its byte range goes to a MediaMetadataRetriever, readTags turns
 * the retriever into a tag array, and onPostExecute hands that array on through deliverTags. The
 * retriever and the descriptor are released on every path out of doInBackground.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its AssetFileDescriptor, which it closes afterwards. An
 * unreadable asset gives no tags.
 */
public class AssetTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor, String[]> {

    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor can point at a range
            // inside a larger packed file rather than at a whole file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A failed read still yields an array of four null tags, never null, so the listener
            // always has an array to index.
            return new String[4];
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliverTags(tags);
    }
}
