/*
 * Robolectric tests for Playlist's file storage and its expander. PlaylistFile save and load must
 * round-trip the playlist fields and the save time. A missing or broken file fails, and a
 * CANCELLED state stops a load or save. PlaylistExpander builds tracks from four parallel arrays
 * and gives null when the array lengths differ or after cancel.
 */
package com.dalmero.SADSONGoffline;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.*;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Passed as all four arrays, so each playlist gets two tracks.
     */
    final String[] two = {"a", "b"};

    @Test
    public void fileRoundTripKeepsPlaylistAndSaveTime() throws Exception {
        // Equal two-element arrays give a playlist with two tracks.
        Playlist p = new Playlist.PlaylistExpander("id", "name").expand(two, two, two, two).build();
        p.author = "me";
        p.metadata = new JSONObject().put("k", 1);
        long before = System.currentTimeMillis();
        Playlist.PlaylistFile out = new Playlist.PlaylistFile(p);
        out.save(context, "p.json");
        Playlist.PlaylistFile in = new Playlist.PlaylistFile();
        in.load(context, "p.json");
        Playlist q = in.getPlaylist(context);
        assertEquals(Playlist.PlaylistFile.StoreState.DONE, in.state);
        // The timestamp is set when saving and comes back unchanged when loading.
        assertEquals(out.timestamp, in.timestamp);
        assertTrue(in.timestamp >= before && in.timestamp <= System.currentTimeMillis());
        assertEquals("id", q.id);
        assertEquals("me", q.author);
        assertEquals(1, q.metadata.getInt("k"));
        // Settings were never set, so they stay null after the round trip.
        assertNull(q.settings);
        assertEquals(2, q.tracks.size());
        // The second track's file comes from the second element of the first array.
        assertEquals("b", q.tracks.get(1).file);
    }

    @Test
    public void fileFailsOnMissingOrBadFileAndStopsWhenCancelled() throws Exception {
        Playlist.PlaylistFile f = new Playlist.PlaylistFile();
        try {
            // A missing file raises FileNotFoundException.
            f.load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream o = context.openFileOutput("bad.json", 0)) {
            // "{" alone is truncated JSON, so the load fails with an IOException and marks the
            // file as failed.
            o.write("{".getBytes(StandardCharsets.UTF_8));
        }
        try {
            f.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(f.hasFailed());
        }
        new Playlist.PlaylistFile(new Playlist()).save(context, "p.json");
        f = new Playlist.PlaylistFile();
        // Marking the file CANCELLED before loading leaves getPlaylist returning null.
        f.state = Playlist.PlaylistFile.StoreState.CANCELLED;
        f.load(context, "p.json");
        assertNull(f.getPlaylist(context));
        f = new Playlist.PlaylistFile(new Playlist());
        f.state = Playlist.PlaylistFile.StoreState.CANCELLED;
        try {
            f.save(context, "q.json");
            fail();
        } catch (IOException expected) {
            // A cancelled save throws and leaves no file on disk.
            assertFalse(context.getFileStreamPath("q.json").exists());
        }
    }

    @Test
    public void expanderCopiesFieldsAndGivesNothingOnMismatchOrCancel() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "name");
        assertTrue(e.isPending());
        e.extras = new JSONObject();
        e.title = "t";
        // One array of length 1 against arrays of length 2 makes build return null.
        Playlist p = e.expand(two, two, two, new String[] {"a"}).build();
        assertNull(p);
        p = e.expand(two, two, two, two).build();
        // Extras are passed on as the same object, not copied.
        assertSame(e.extras, p.extras);
        assertEquals("t", p.title);
        assertEquals("name", p.name);
        e.cancel();
        assertTrue(e.isCancelled());
        // After cancel, build returns null, even after a new expand.
        assertNull(e.build());
        assertNull(e.expand(two, two, two, two).build());
    }
}
