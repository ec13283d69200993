/*
 * Serves a status page with no commas from a local HTTP server, so RemoteTrackInfoTask parses it
 * to TrackMetadata.empty() and reports onBadContent. The test binds a real AudioService through
 * Robolectric, opens dialog 3 for the same stream twice, waits for any fetch and runs the main
 * looper so onPostExecute is delivered. Each round must show the stream's title, and the server
 * must see a single request.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Audio284739's own rule: a live stream whose status page does not parse is remembered by its
 * stream uri, and its track info is then shown without fetching the page again.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio284739Test {
    /** The bound service; its binder holds it weakly. */
    private AudioService service;

    @Test
    public void aBadStatusPageIsNotFetchedAgain() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back below from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            // With no comma the body splits into one value, fewer than the seven needed.
            byte[] page = "<html><body>Not a status page</body></html>".getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            // The path is ignored by the fetch: "/7.html" is resolved against this uri, keeping
            // only its host and port.
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            AudioItem radio = new AudioItem(uri, "Radio", "A live stream", AudioItem.Type.STREAM);
            Application app = RuntimeEnvironment.getApplication();
            Intent bind = new Intent(app, AudioService.class);
            service = Robolectric.buildService(AudioService.class, bind).create().get();
            // Makes bindService from the activity return this service's own binder.
            shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
            Audio284739 activity = Robolectric.buildActivity(Audio284739.class).setup().get();
            for (int i = 0; i < 2; i++) {
                activity.gettingTrackInfo = radio;
                activity.showDialog(3);
                // A null task means the dialog was filled without a fetch, as expected on the
                // second round.
                if (activity.trackInfoTask != null) {
                    activity.trackInfoTask.get(10, TimeUnit.SECONDS);
                }
                shadowOf(Looper.getMainLooper()).idle();
                TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
                assertEquals("Radio", title.getText().toString());
            }
            // One request in two rounds shows the bad page was remembered after the first.
            assertEquals(1, fetches.get());
        } finally {
            server.stop(0);
        }
    }
}
