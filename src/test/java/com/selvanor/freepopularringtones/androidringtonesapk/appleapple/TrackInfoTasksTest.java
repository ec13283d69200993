/*
 * Drives the remote, local-file and asset track-info tasks and checks, in order, every listener
 * call each task makes. A loopback HttpServer serves the remote task a status page whose body and
 * HTTP status each test sets first, and ShadowMediaMetadataRetriever supplies the file and asset
 * tags. Each test starts a task and waits in finish for its background work. It then idles the
 * main looper so the posted result reaches the listener, whose calls pile up as strings in events.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /** One of the placeholder tracks the screens open with getAssets().openFd. */
    private static final String ASSET = "audio284732_1.wav";

    private HttpServer server;
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it on each
     * request; status below is shared the same way.
     */
    private volatile String page;
    private volatile int status = 200;
    private String streamUri;
    /**
     * Shared by every task a test runs, so one list holds the calls of several tasks in order;
     * JUnit builds a new instance, and so a fresh list, for each test.
     */
    private final List<String> events = new ArrayList<String>();

    /** Writes down each call in the order the task makes them. */
    private final TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
        @Override
        public void onTrackInfoLoaded(TrackMetadata m) {
            // An identity check: only the very instance TrackMetadata.empty() returns counts as
            // empty. Other metadata prints in the order online, current, unique, peak and max
            // listeners, bitrate, title.
            events.add(m == TrackMetadata.empty() ? "empty" : m.online + " " + m.currentListeners + " "
                    + m.uniqueListeners + " " + m.peakListeners + " " + m.maxListeners + " " + m.bitrate + " " + m.getTitle());
        }

        @Override
        public void onBadContent(String uri) {
            events.add("bad " + uri);
        }

        @Override
        public void onError(String message) {
            // Records only whether the message had text, so the tests need not match error
            // wording.
            events.add(message.isEmpty() ? "error without text" : "error");
        }

        @Override
        public void onTrackInfoLoaded(String title, String album, String artist, String year) {
            events.add(title + "/" + album + "/" + artist + "/" + year);
        }
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build streamUri.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page.getBytes("ISO-8859-1");
                // The length is the page's byte count; every page here is non-empty, so the
                // response is sent with that fixed length.
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // The server answers only /7.html, so the remote tests pass only if the task fetches that
        // page on the stream's host and port.
        streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Waits for the started task, then runs what it posted to the main thread. */
    private List<String> finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get returns once the background work is done but before the result is delivered; after
        // 10 seconds it throws TimeoutException, failing the test instead of hanging it.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    @Test
    public void remoteTaskDeliversTheStatusPageValues() throws Exception {
        // The fields map as 12 current, 1 online, 30 peak, 100 max, 25 unique and 128 bitrate.
        // Everything after the sixth comma, commas included, is the title, giving "1 12 25 30 100
        // 128 Artist - Song, Part 1, Live" and no further call.
        page = "<html><head></head><body>12,1,30,100,25,128,Artist - Song, Part 1, Live</body></html>";
        assertEquals(Arrays.asList("1 12 25 30 100 128 Artist - Song, Part 1, Live"),
                finish(new RemoteTrackInfoTask(listener).execute(streamUri)));
    }

    @Test
    public void remotePagesThatDoNotParseAreReportedByStreamUri() throws Exception {
        // In turn: no title field, a non-numeric field, no body tags, and a 404 page.
        String[] pages = {"<html><body>12,1,30,100,25,128</body></html>", "<body>12,one,30,100,25,128,Song</body>",
                "12,1,30,100,25,128,Song", "<html><body>Not found</body></html>"};
        for (String badPage : pages) {
            page = badPage;
            status = badPage.contains("Not found") ? 404 : 200;
            finish(new RemoteTrackInfoTask(listener).execute(streamUri));
        }
        String bad = "bad " + streamUri;
        // A page that does not parse gives onBadContent with the stream URI, and the 404 gives an
        // error. Either failure is then followed by the empty metadata.
        assertEquals(Arrays.asList(bad, "empty", bad, "empty", bad, "empty", "error", "empty"), events);
    }

    @Test
    public void remoteConnectionRefusedReportsAnError() throws Exception {
        // Binding and then closing an ephemeral port leaves a port on which nothing listens, so
        // the task's connection is refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int closedPort = socket.getLocalPort();
        socket.close();
        assertEquals(Arrays.asList("error", "empty"),
                finish(new RemoteTrackInfoTask(listener).execute("http://127.0.0.1:" + closedPort + "/")));
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        page = "<body>12,1,30,100,25,128,Song</body>";
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
        task.execute(streamUri);
        // Cancelled once its result waits on the main looper, as when the progress dialog is
        // cancelled just before the result arrives.
        task.get(10, TimeUnit.SECONDS);
        // The background work is done, but its result still waits on the looper. AsyncTask hands a
        // cancelled task's result to onCancelled instead of onPostExecute, so the listener hears
        // nothing.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), events);
    }

    @Test
    public void fileTasksDeliverTheirTagsOrNone() throws Exception {
        File file = File.createTempFile("track", ".mp3", RuntimeEnvironment.getApplication().getCacheDir());
        // The shadow keys tags by the data source path, so the task gets these tags only if it
        // gives the retriever that same path.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        finish(new LocalTrackInfoTask(listener).execute(file.getPath()));
        // A file the retriever cannot read gives no tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/gone.mp3"), new IllegalArgumentException());
        finish(new LocalTrackInfoTask(listener).execute("/sdcard/gone.mp3"));
        // Asset tags are keyed by file descriptor, start offset and length, the data source the
        // asset task hands the retriever.
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset song");
        finish(new AssetTrackInfoTask(listener).execute(asset));
        // Each file task follows its tags with the empty metadata. An unreadable file and a
        // missing tag both come through as null, not as an error.
        assertEquals(Arrays.asList("Song/Album/Artist/2001", "empty", "null/null/null/null", "empty",
                "Asset song/null/null/null", "empty"), events);
    }
}
