/*
 * Exercises AudioCacheMap on its own: eviction by recent use within a capacity, the removal
 * callback, choosing file names from URIs, merging two maps and the round trip through a file.
 * Robolectric runs it, and each test builds fresh maps, so no state is shared between tests.
 */
package com.dalmero.SADSONGoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void useRefreshesAnItemAndOnlyCachedFilesAreReported() {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, and a callback that records only the removed key; its path and success
        // arguments are ignored here.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key));
        map.setCached("a", true);
        map.setFileName("a", "a.mp3");
        map.setStatus("plain", CacheItem.Status.READY);
        map.getItem("a");
        // A third item goes over capacity two. Since getItem just refreshed "a", "plain" is the
        // least recently used and is dropped. The empty list shows that removing an uncached item
        // fires no callback.
        map.setStatus("c", CacheItem.Status.READY);
        assertTrue(map.hasItem("a") && !map.hasItem("plain"));
        assertTrue(deleted.isEmpty());

        // The use order is now a, c, so adding d evicts "a", which is cached and so is reported
        // exactly once.
        map.setStatus("d", CacheItem.Status.READY);
        assertFalse(map.hasItem("a"));
        assertEquals(List.of("a"), deleted);
    }

    @Test
    public void fileNamesAreUniqueAmongItems() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        String first = "http://host/x/song.mp3";
        map.setFileName(first, map.createFileName(first));
        assertEquals("song.mp3", map.getItem(first).fileName);
        // Asking again for the key that already owns the name gives the same name back. A
        // different URI with the same last segment gets another name that still ends in it, so the
        // query string plays no part in the ending.
        assertEquals("song.mp3", map.createFileName(first));
        String second = map.createFileName("http://host/y/song.mp3?v=2");
        assertNotEquals("song.mp3", second);
        assertTrue(second.endsWith("song.mp3"));
        // A URI with no last path segment falls back to "audio".
        assertEquals("audio", map.createFileName("http://host/"));
    }

    @Test
    public void mergeTakesOtherItemsOverOwn() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setStatus("k", CacheItem.Status.QUEUED);
        map.setStatus("own", CacheItem.Status.READY);
        other.setStatus("k", CacheItem.Status.DOWNLOADED);
        other.setStatus("theirs", CacheItem.Status.READY);
        // Shared key k takes the other map's DOWNLOADED over its own QUEUED; keys found on only
        // one side all survive.
        map.merge(other);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("k"));
        assertTrue(map.hasItem("own") && map.hasItem("theirs"));
    }

    @Test
    public void fileFormKeepsItemsAndUseOrder() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setProgressAndStatus("old", 30, CacheItem.Status.ERROR);
        map.setCached("new", true);
        map.setFileName("new", "new.mp3");
        File file = folder.newFile();
        map.writeTo(file);

        // Read back with capacity 2, so the one extra item added below shows whether the written
        // use order survived. "old" was touched first and so is the one evicted.
        AudioCacheMap read = AudioCacheMap.readFrom(file, 2);
        assertEquals(CacheItem.Status.ERROR, read.getStatus("old"));
        assertEquals(30, read.getItem("old").progress);
        assertTrue(read.isCached("new"));
        assertEquals(map.getFilePath("new"), read.getFilePath("new"));
        read.setStatus("third", CacheItem.Status.READY);
        assertFalse(read.hasItem("old"));
        // A missing file surfaces as FileNotFoundException rather than as an empty map.
        assertThrows(FileNotFoundException.class, () -> AudioCacheMap.readFrom(new File(folder.getRoot(), "none"), 2));
    }
}
