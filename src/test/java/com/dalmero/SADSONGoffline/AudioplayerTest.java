/*
 * Robolectric tests that drive the audio player activity through view intents and its Info button,
 * checking the title text, player states, dialogs and toasts. Files are registered with
 * ShadowMediaPlayer and ShadowMediaMetadataRetriever so the activity can play and read them
 * without real audio. The field c holds one activity controller per test: open builds it on the
 * first call and sends later files through newIntent, so the same activity switches tracks.
 * Results arrive through the main looper after the call that asks for them, so the helpers poll
 * with await rather than checking at once.
 */
package com.dalmero.SADSONGoffline;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * The activity's title shows only the name part of these paths, for example "a.mp3".
     */
    private static final String A = "/music/a.mp3", B = "/music/b.mp3";
    /**
     * Expected both when nothing is loaded and when the metadata retriever throws.
     */
    private static final String TOAST = "Unable to get track info";
    private ActivityController<Audioplayer_1623330657_7e6b9834bc> c;

    /** registers a playable file with its artist, album and year, if given */
    private static void addFile(String path, String... tags) {
        DataSource ds = DataSource.toDataSource(path);
        // MediaInfo takes a duration of 1000 ms and a preparation delay of 0, so the player can
        // prepare with no wait.
        ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(1000, 0));
        int[] keys = {METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR};
        // Tags fill keys by position, so addFile(A, "Artist") sets only the artist and leaves
        // album and year unset; a fourth tag would overrun keys.
        for (int i = 0; i < tags.length; i++) ShadowMediaMetadataRetriever.addMetadata(ds, keys[i], tags[i]);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 300 times, 10 ms apart, about three seconds, and returns silently on
        // timeout; the caller's own assert then reports the failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs whatever has been posted to the main looper, so results from other threads can
            // reach the views.
            ShadowLooper.idleMainLooper();
        }
    }

    private String title() {
        return ((TextView)c.get().findViewById(R.id.title)).getText().toString();
    }

    /** opens the file, in the running activity if there is one, and waits for the title to show text */
    private void open(String path, String text) throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + path));
        // setup() takes the activity through create, start and resume with the intent as its
        // launch intent.
        if (c == null) c = Robolectric.buildActivity(Audioplayer_1623330657_7e6b9834bc.class, intent).setup();
        else c.newIntent(intent);
        await(() -> title().equals(text));
        // await does not fail by itself, so this assert is what makes a timeout fail the test.
        assertEquals(text, title());
    }

    /**
     * Comment is always expected empty, because addFile never sets a comment tag.
     */
    private static String info(String title, String artist, String album, String year, String path) {
        return "Title: " + title + "\nArtist: " + artist + "\nAlbum: " + album + "\nYear: " + year
                + "\nComment: \nPath: " + path;
    }

    /** clicks Info and waits for progress dialog 3 to give way to another dialog */
    private Dialog clickInfo() throws InterruptedException {
        c.get().findViewById(R.id.info).performClick();
        // The progress dialog must already be showing when performClick returns, before any looper
        // work runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // A toast also ends the wait, since an unreadable file never replaces the progress dialog.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || ShadowToast.shownToastCount() > 0);
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        assertTrue(dialog.isShowing());
        return shadowOf((AlertDialog)dialog).getMessage().toString();
    }

    @Test
    public void playsEachFileItIsOpenedWith() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Shadows are collected in creation order, so index 0 is the player for A and index 1 the
        // player for B.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        addFile(A);
        addFile(B);
        open(A, "a.mp3");
        assertEquals(STARTED, players.get(0).getState());
        open(B, "b.mp3");
        // Opening a second file ends the first player rather than leaving it running.
        assertEquals(END, players.get(0).getState());
        assertEquals(STARTED, players.get(1).getState());
        c.destroy();
        assertEquals(END, players.get(1).getState());
    }

    @Test
    public void missingFileShowsOpenError() throws Exception {
        // Nothing was registered for this path, so the player cannot open it and the title shows
        // the error.
        open("/music/missing.mp3", "Unable to open /music/missing.mp3");
    }

    @Test
    public void infoShowsTagsOfFilePlaying() throws Exception {
        addFile(A, "Artist", "Album", "2001");
        addFile(B);
        open(A, "a.mp3");
        assertEquals(info("a.mp3", "Artist", "Album", "2001", A), message(clickInfo()));
        open(B, "b.mp3");
        // B has no tags, so each field appears as an empty string, not as "null".
        assertEquals(info("b.mp3", "", "", "", B), message(clickInfo()));
    }

    @Test
    public void infoWithNothingLoadedGivesToast() {
        // Built with no intent, so no file is loaded.
        c = Robolectric.buildActivity(Audioplayer_1623330657_7e6b9834bc.class).setup();
        assertEquals("No audio file loaded", title());
        c.get().findViewById(R.id.info).performClick();
        assertEquals(TOAST, ShadowToast.getTextOfLatestToast());
        // The toast comes instead of any dialog, including the progress dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreadableFileGivesToastAndNoInfo() throws Exception {
        addFile(A);
        // The retriever now throws for A, while playback still works because its media info is
        // registered.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(A), new IllegalArgumentException());
        open(A, "a.mp3");
        Dialog progress = clickInfo();
        // Ten simulated seconds let any delayed dialog post run before the check that none
        // appeared.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(TOAST, ShadowToast.getTextOfLatestToast());
        assertSame(progress, ShadowDialog.getLatestDialog()); // no dialog 2, nor later
    }

    @Test
    public void lateTagsGiveFallbackAndAreDropped() throws Exception {
        addFile(A, "Artist", "Album", "2001");
        open(A, "a.mp3");
        Object queue = Looper.getMainLooper().getQueue();
        // While this thread holds the queue's monitor, other threads cannot enqueue messages, so
        // the tags read off the main thread stay blocked.
        synchronized (queue) { // holds the tags back
            c.get().findViewById(R.id.info).performClick();
            // Within these five simulated seconds the activity shows the info dialog with empty
            // tags.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(info("a.mp3", "", "", "", A), message(dialog));
        // Waits until the held-back tags message reaches the queue after the monitor is released.
        await(() -> !shadowOf(Looper.getMainLooper()).isIdle());
        ShadowLooper.idleMainLooper();
        // Handling the late tags leaves the fallback dialog in place and shows no new one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
