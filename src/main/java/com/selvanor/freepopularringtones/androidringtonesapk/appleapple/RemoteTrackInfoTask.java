package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Loads the status of a live SHOUTcast stream from the server's status page, /7.html on the
 * stream's host. Its body holds seven values: current listeners, stream status, peak listeners,
 * max listeners, unique listeners, bitrate, and the song title, which may itself hold commas.
 * A page that does not hold them is reported with onBadContent, a failed fetch with onError.
 */
public class RemoteTrackInfoTask extends TrackInfoLoader<String, TrackMetadata> {
    private static final int TIMEOUT_MS = 15000;
    /** Enough for any status page, and an end to reading a server that sends its audio instead. */
    private static final int MAX_PAGE_LENGTH = 16384;

    private String uri;
    private String error;

    public RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    /**
     * Returns the stream's status, TrackMetadata.empty() for a page that does not parse, or null
     * when the page could not be fetched.
     */
    @Override
    protected TrackMetadata doInBackground(String... uris) {
        uri = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            try {
                // The server answers other clients with the audio stream itself.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                    return null;
                }
                String type = connection.getContentType();
                int charsetAt = type != null ? type.toLowerCase(Locale.US).indexOf("charset=") : -1;
                String charset = charsetAt >= 0 ? type.substring(charsetAt + 8).trim() : "ISO-8859-1";
                StringBuilder page = new StringBuilder();
                Reader reader = new InputStreamReader(connection.getInputStream(), charset);
                try {
                    char[] buffer = new char[1024];
                    int count;
                    while (page.length() < MAX_PAGE_LENGTH && (count = reader.read(buffer)) != -1) {
                        page.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                return parse(page.toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            return null;
        }
    }

    private static TrackMetadata parse(String page) {
        String lowerCase = page.toLowerCase(Locale.US);
        int bodyAt = lowerCase.indexOf("<body");
        int start = bodyAt < 0 ? -1 : lowerCase.indexOf('>', bodyAt);
        int end = start < 0 ? -1 : lowerCase.indexOf("</body>", start);
        if (end < 0) {
            return TrackMetadata.empty();
        }
        String[] values = page.substring(start + 1, end).split(",", 7);
        if (values.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            return new TrackMetadata(Integer.parseInt(values[1].trim()), Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(error);
        } else if (metadata == TrackMetadata.empty()) {
            listener.onBadContent(uri);
        }
        listener.onTrackInfoLoaded(metadata != null ? metadata : TrackMetadata.empty());
    }
}
