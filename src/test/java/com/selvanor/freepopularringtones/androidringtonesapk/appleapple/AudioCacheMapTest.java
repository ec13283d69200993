/*
 * Checks AudioCacheMap's status bookkeeping and its temporary paths. A lookup of an unknown uri
 * gives state NONE without adding an entry, while setStatus adds one and calls the listener.
 * Temporary paths lie under the external cache directory, end in the file name without its query,
 * differ between uris, and move on when a file already takes the path.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void statusOfAnUnknownUriCreatesItsEntryAndIsReported() {
        AudioCacheMap map = new AudioCacheMap();
        List<String> reported = new ArrayList<>();
        // Records each report as "name status", so the assertion shows the full uri is passed as
        // the name.
        map.setListener((fileName, status) -> reported.add(fileName + " " + status));
        String uri = "http://example.com/a/song.mp3";

        assertEquals(CacheItem.CacheState.NONE, map.getItem(uri).state);
        // getItem above returned NONE without storing an entry.
        assertFalse(map.contains(uri));
        map.setStatus(uri, CacheItem.CacheState.QUEUED);
        assertTrue(map.contains(uri));
        assertEquals(CacheItem.CacheState.QUEUED, map.getStatus(uri));
        assertEquals(List.of(uri + " QUEUED"), reported);
    }

    @Test
    public void tempPathsAreInTheAppCacheAndDistinct() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        String first = map.getTempPath("http://example.com/a/song.mp3?x=1");
        String second = map.getTempPath("http://example.com/b/song.mp3");
        assertTrue(first.startsWith(RuntimeEnvironment.getApplication().getExternalCacheDir().getPath()));
        // The query "?x=1" is not part of the name, which ends in "_song.mp3".
        assertTrue(first.endsWith("_song.mp3"));
        assertNotEquals(first, second);

        // A path that a file already takes is not handed out again.
        new File(map.getCacheDirectory()).mkdirs();
        // createNewFile returns true only when no file was there before, so this path was free
        // when it was handed out.
        assertTrue(new File(second).createNewFile());
        assertNotEquals(second, map.getTempPath("http://example.com/b/song.mp3"));
    }
}
