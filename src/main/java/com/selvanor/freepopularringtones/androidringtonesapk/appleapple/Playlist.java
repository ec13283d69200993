package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks, with its current index and its repeat and shuffle modes. It is built
 * from the screen's resource arrays by a {@link PlaylistExpander} and saved and loaded by a
 * {@link PlaylistLoader}.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the playlist moves on: MANUAL for the next button, TRACK_ENDED when a track has played
     * to its end (only then does ONE_TRACK repeat the track).
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistLoadMode { AUTOMATIC }

    /** The key of the playlist: copies with the same id are the same playlist. */
    public String id;
    public String name;
    /** The asset folder of the tracks; null or empty when they are at the top of the assets. */
    public String folder;
    public String description;
    public String author;
    public String category;
    public String version;
    public PlaylistLoadMode loadMode;
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
    /** The service's state when a screen last took this playlist from it; Stopped until then. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;
    /** The shuffled play order (item indexes), or null until shuffle() is first called. */
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Does nothing: the screens call it before comparing their playlist with the service's.
     */
    public static void prepare() {
    }

    /**
     * True when the other playlist is a copy of this one (the same id), as the service's copy,
     * a reloaded or an expanded one are.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * True when the other playlist plays its tracks in the same order as this one.
     */
    public boolean hasSameOrder(Playlist other) {
        return other != null && (other == this || Arrays.equals(order, other.order));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * @return the item at the index, or null when the index is not valid
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * @return the index of the first item that is the same track, or -1
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /**
     * Makes a new random play order that starts at the current track.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) indexes.add(i);
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) order[i] = indexes.get(i);
    }

    /**
     * Moves to the next track of the play order: in shuffle mode the shuffled order, else the
     * list's. Past the last track it wraps only with ALL_TRACKS; a track that ended is played
     * again with ONE_TRACK.
     * @return false when there is no next track (the current index is kept)
     */
    public boolean advance(AdvanceReason reason) {
        if (!isValidIndex(currentIndex)) return false;
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK)) return true;
        return step(1);
    }

    /**
     * Moves to the previous track of the play order; before the first it wraps only with
     * ALL_TRACKS.
     * @return false when there is no previous track (the current index is kept)
     */
    public boolean previous() {
        return isValidIndex(currentIndex) && step(-1);
    }

    private boolean step(int by) {
        if ((shuffleMode == PlaylistMode.SHUFFLE) && (order == null)) shuffle();
        int position = currentIndex;
        if (shuffleMode == PlaylistMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) position = i;
            }
        }
        position += by;
        if (!isValidIndex(position)) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = (position < 0) ? items.size() - 1 : 0;
        }
        currentIndex = (shuffleMode == PlaylistMode.SHUFFLE) ? order[position] : position;
        return true;
    }

    /**
     * True when any entry of the two arrays is a remote playlist file, which must be expanded by
     * the playlist manager before its streams can be played.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(trackTypesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (isPlaylistFile(AudioItem.Type.parse(types[i]), files[i])) return true;
        }
        return false;
    }

    /**
     * A remote (non-asset) entry whose path ends in .m3u or .pls.
     */
    private static boolean isPlaylistFile(AudioItem.Type type, String file) {
        String path = Uri.parse(file).getPath();
        path = (path != null) ? path.toLowerCase(Locale.US) : "";
        return (type != AudioItem.Type.ASSET) && (path.endsWith(".m3u") || path.endsWith(".pls"));
    }

    /**
     * Builds a playlist. A screen sets the id, modes and owner, adds its arrays with
     * fromResources and builds; a playlist manager makes one with the id and name of the playlist
     * to expand, and expand resolves each remote playlist file into the streams it lists.
     */
    public static class PlaylistExpander {
        public String id;
        public PlaylistLoadMode loadMode;
        public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String author;
        public String category;
        public String version;

        private String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track for each entry of the four parallel arrays, as they are.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            String[] files = context.getResources().getStringArray(filesResId);
            String[] titles = context.getResources().getStringArray(titlesResId);
            String[] descriptions = context.getResources().getStringArray(descriptionsResId);
            String[] types = context.getResources().getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four parallel arrays, reading each remote playlist file and
         * adding one track (with the entry's title, description and type) for each stream it
         * lists. Stops between entries once cancelled; a playlist file that can't be read makes
         * build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.State.PENDING) state = PlaylistLoader.State.RUNNING;
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.parse(trackTypes[i]);
                if (!isPlaylistFile(type, files[i])) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    for (String stream : readPlaylistFile(files[i])) {
                        items.add(new AudioItem(stream, titles[i], descriptions[i], type));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (!isCancelled()) state = PlaylistLoader.State.FAILED;
                    return this;
                }
            }
            if (state == PlaylistLoader.State.RUNNING) state = PlaylistLoader.State.DONE;
            return this;
        }

        /**
         * The stream urls of an m3u file (its lines that are not comments) or a pls file (its
         * FileN= entries), resolved against the file's own url.
         */
        private static List<String> readPlaylistFile(String file) throws IOException {
            URL url = new URL(file);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<String> streams = new ArrayList<String>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                boolean pls = url.getPath().toLowerCase(Locale.US).endsWith(".pls");
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (pls && line.toLowerCase(Locale.US).startsWith("file") && (line.indexOf('=') > 0)) {
                        streams.add(new URL(url, line.substring(line.indexOf('=') + 1).trim()).toString());
                    } else if (!pls && (line.length() > 0) && !line.startsWith("#")) {
                        streams.add(new URL(url, line).toString());
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            return streams;
        }

        /**
         * @return the playlist, or null when expanding failed
         */
        public Playlist build() {
            if (state == PlaylistLoader.State.FAILED) return null;
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.version = version;
            playlist.loadMode = loadMode;
            playlist.ownerClassName = ownerClassName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == PlaylistMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON to an app-private file and loads it back. timestamp is the time
     * the loaded file was last written.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is no saved
         * playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == State.CANCELLED) return;
            state = State.RUNNING;
            File file = context.getFileStreamPath(filename);
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) text.append(line);
            } finally {
                reader.close();
            }
            timestamp = file.lastModified();
            try {
                playlist = fromJson(new JSONObject(text.toString()));
                if (state == State.RUNNING) state = State.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                if (state == State.RUNNING) state = State.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                writer.write(toJson(playlist).toString());
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } finally {
                writer.close();
            }
            if (state == State.RUNNING) state = State.DONE;
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("version", playlist.version);
            json.put("loadMode", (playlist.loadMode != null) ? playlist.loadMode.name() : null);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("type", (item.type != null) ? item.type.name() : null);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray entries = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null),
                        entry.has("type") ? AudioItem.Type.valueOf(entry.getString("type")) : null);
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.version = json.optString("version", null);
            playlist.loadMode = json.has("loadMode") ? PlaylistLoadMode.valueOf(json.getString("loadMode")) : null;
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.currentIndex = json.optInt("currentIndex", playlist.currentIndex);
            return playlist;
        }
    }
}
