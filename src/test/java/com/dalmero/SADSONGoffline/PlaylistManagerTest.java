/*
 * Parameterized Robolectric tests that run the same checks against two playlist IntentServices,
 * which differ in action prefix and in the name of their load-intent builder. Each run builds a
 * fresh service, handles one intent at once, drains the main looper so LocalBroadcastManager
 * delivers, and returns the last broadcast for checks on its action suffix and STATUS extra. The
 * current playlist is static state in each service, read and set by reflection, so it carries over
 * between service instances within a test. The cancel test instead reuses one service instance, so
 * a cancel it receives applies to the later load and expand.
 */
package com.dalmero.SADSONGoffline;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.IntentService;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Run against both playlist services */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both services share these extra keys; only the action prefix differs.
     */
    static final String X = "com.dalmero.SADSONGoffline.PlaylistManager.extra.";

    /**
     * The name pattern labels each run with the service class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> services() {
        return Arrays.asList(new Object[][] {
            {Audioplayer_1623330657_7e6b9834bc_PlaylistManager.class, "createLoadIntent"},
            {Audioplayer_1623330629_bc7055ca73_PlaylistManager.class, "buildLoadIntent"}});
    }

    final Class<? extends IntentService> cls;
    final String loadBuilder;
    final String prefix;
    final Context context = RuntimeEnvironment.getApplication();
    final List<Intent> got = new ArrayList<>();

    public PlaylistManagerTest(Class<? extends IntentService> cls, String loadBuilder) {
        this.cls = cls;
        this.loadBuilder = loadBuilder;
        // Actions are built as prefix + "action." + name and broadcasts as prefix + "broadcast." +
        // name.
        prefix = ReflectionHelpers.callStaticMethod(cls, "getActionPrefix");
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // With this category in the filter, broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(prefix + "broadcast." + b);
        // Every matching broadcast is appended to got in the order received.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, filter);
    }

    Intent action(String name) {
        // Explicit intent, so it goes straight to the service class under test.
        return new Intent(prefix + "action." + name, null, context, cls);
    }

    Intent load(String file, long maxAge) {
        return action("LOAD").putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Runs the intent on a new service; the last broadcast it sent */
    Intent run(Intent intent) {
        got.clear();
        Robolectric.buildIntentService(cls, intent).create().handleIntent();
        // LocalBroadcastManager delivers through the main looper, so got stays empty until it is
        // idled.
        ShadowLooper.idleMainLooper();
        // Throws if the service sent nothing.
        return got.get(got.size() - 1);
    }

    static void is(Intent b, String action, String status) {
        assertTrue(b.getAction(), b.getAction().endsWith("broadcast." + action));
        // Success broadcasts carry no STATUS, so null is expected for them.
        assertEquals(status, b.getStringExtra(X + "STATUS"));
    }

    Playlist current() {
        return ReflectionHelpers.callStaticMethod(cls, "getCurrentPlaylist");
    }

    void setCurrent(Playlist p) {
        ReflectionHelpers.callStaticMethod(cls, "setCurrentPlaylist", from(Playlist.class, p));
    }

    static Playlist playlist(String id) {
        Playlist p = new Playlist();
        p.id = id;
        p.name = id + " name";
        return p;
    }

    @Test
    public void loadChecksFileAndAge() throws Exception {
        new Playlist.PlaylistFile(playlist("p1")).save(context, "p1.json");
        Intent b = run(load("p1.json", 60000L));
        is(b, "PLAYLIST_LOADED", null);
        assertEquals("p1", b.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("p1", current().id);
        // Makes the saved file at least 5 ms old, past the 1 ms limit, so the load reports STALE.
        Thread.sleep(5);
        is(run(load("p1.json", 1L)), "PLAYLIST_NOT_LOADED", "STALE");
        // A max age of 0 does not by itself reject a file: the builder intent at the end of
        // cancelStopsLoadAndExpand also uses 0 and loads.
        is(run(load("none.json", 0L)), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
        // An empty file name is a load error, not NOT_FOUND.
        is(run(load("", 0L)), "ERROR", "ERROR_LOADING");
    }

    @Test
    public void expandMakesTracksAndSaves() throws Exception {
        setCurrent(playlist("p2"));
        // Four resource arrays of equal length build the tracks; the assertions below show three
        // of them.
        run(action("EXPAND").putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILENAME", "p2.json"));
        // Expanding with saving on sends exactly two broadcasts, expanded first and saved second.
        assertEquals(2, got.size());
        is(got.get(0), "PLAYLIST_EXPANDED", null);
        assertEquals("p2", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        is(got.get(1), "PLAYLIST_SAVED", null);
        assertEquals(3, current().tracks.size());
        assertEquals("Track 2", current().tracks.get(1).title);
        // The expanded playlist is the very object AudioService plays, not a copy.
        assertSame(current(), AudioService.playlist);
        Playlist.PlaylistFile f = new Playlist.PlaylistFile();
        f.load(context, "p2.json");
        // Reads the file back separately to prove the save wrote all three tracks.
        assertEquals(3, f.getPlaylist(context).tracks.size());
    }

    @Test
    public void saveWritesWhatLoadReads() {
        setCurrent(playlist("p3"));
        is(run(action("SAVE").putExtra(X + "FILENAME", "p3.json")), "PLAYLIST_SAVED", null);
        // Clearing the current playlist first proves that the load is what sets it.
        setCurrent(null);
        is(run(load("p3.json", 60000L)), "PLAYLIST_LOADED", null);
        assertEquals("p3", current().id);
        setCurrent(null);
        // With no current playlist, saving fails with ERROR_SAVING.
        is(run(action("SAVE").putExtra(X + "FILENAME", "p3.json")), "ERROR", "ERROR_SAVING");
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        new Playlist.PlaylistFile(playlist("p4")).save(context, "p4.json");
        setCurrent(playlist("p4"));
        // buildService: IntentServiceController.startCommand skips onStartCommand
        IntentService service = Robolectric.buildService(cls, action("CANCEL")).create()
                .startCommand(0, 1).get();
        // Drops anything sent while the cancel was handled.
        got.clear();
        for (Intent i : new Intent[] {load("p4.json", 0L), action("EXPAND")})
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", from(Intent.class, i));
        ShadowLooper.idleMainLooper();
        is(got.get(0), "ERROR", "CANCELLED_LOADING");
        is(got.get(1), "ERROR", "CANCELLED_EXPANDING");

        ContextWrapper w = new ContextWrapper(context);
        // The status preference has not been written yet, so the service reports no work in
        // progress.
        assertFalse(ReflectionHelpers.<Boolean>callStaticMethod(cls, "isLoadingOrExpanding",
                from(ContextWrapper.class, w)));
        // The preferences file is named after the prefix without its last character; writing
        // EXPANDING there makes every status helper report work in progress.
        context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        for (String helper : new String[] {"isLoadingOrExpanding", "isExpanding", "isSavingOrExpanding"})
            assertTrue(helper, ReflectionHelpers.<Boolean>callStaticMethod(cls, helper,
                    from(ContextWrapper.class, w)));

        // Each service names its builder differently, so the name comes from the parameters.
        Intent li = ReflectionHelpers.callStaticMethod(cls, loadBuilder,
                from(Context.class, context), from(String.class, "p4.json"));
        // The builder sets a max age of 0, and the load below still succeeds with it.
        assertEquals(0L, li.getLongExtra(X + "MAX_AGE_MILLISECS", -1L));
        is(run(li), "PLAYLIST_LOADED", null);
    }
}
