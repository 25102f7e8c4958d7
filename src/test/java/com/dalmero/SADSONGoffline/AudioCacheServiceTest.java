/*
 * Drives AudioCacheService under Robolectric against a real loopback HTTP server, checking the
 * state a bound client sees and the local broadcasts the service sends. setUp binds the service
 * and collects every matching broadcast into a list. Where the service asks Android to start
 * another service, runStartedService plays that part synchronously, so the resulting state can be
 * asserted right away. Work finished off the main thread is awaited with waitFor, which keeps
 * idling the main looper so posted broadcasts arrive. tearDown destroys the service, frees any
 * slow response still held back and stops the server.
 */
package com.dalmero.SADSONGoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes joined with a short suffix to make the intent actions and extra keys the service
     * reads and sends, e.g. BROADCAST + "DOWNLOADED".
     */
    private static final String ACTION = "com.example.SADSONGoffline.AudioCache.action.";
    private static final String BROADCAST = "com.example.SADSONGoffline.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.SADSONGoffline.extra.";
    /**
     * 40000 zero bytes served as every audio body; the slow path sends it as two 20000-byte
     * halves.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counted down by the server once half of a slow response is out. release, below, holds back
     * the second half until the test has cancelled.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Empties the shared cache folder so that files from an earlier test can't make a download
        // look already cached or make an existence check pass.
        File cacheFolder = new File(AudioCacheMap.EMPTY.getCachePath());
        cacheFolder.mkdirs();
        for (File f : cacheFolder.listFiles()) f.delete();
        // Port 0 lets the OS pick a free port; uri() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Words in the path pick the reply: "page" gets an HTML type, "missing" a 404, and
            // "slow" a response paused halfway; anything else gets the whole body at once. The
            // declared length is always the full 40000 bytes, even for the 404.
            exchange.getResponseHeaders().add("Content-Type", path.contains("page") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.contains("slow")) {
                    out.write(AUDIO, 0, 20000);
                    out.flush();
                    firstChunkSent.countDown();
                    // Waits at most 10 seconds, so a test that never releases still lets the
                    // handler finish.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, 20000, 20000);
                } else {
                    out.write(AUDIO);
                }
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();

        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Binding returns a LocalBinder whose getService gives the live service instance, so the
        // tests call its methods directly.
        service = ((LocalBinder<AudioCacheService>)controller.get().onBind(new Intent())).getService();
        IntentFilter filter = new IntentFilter();
        // The filter carries the default category so that it still matches broadcasts which add
        // it, such as the one built in the last test.
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "DELETED", "SAVED", "LOADED"}) filter.addAction(BROADCAST + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Frees any slow handler still parked on release before the server stops.
        release.countDown();
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Returns the first collected broadcast with the given action suffix whose string extra equals
     * value, or null if none matches. Because the first match wins, a later duplicate is never
     * seen.
     */
    private Intent broadcast(String name, String extra, String value) {
        for (Intent i : broadcasts) {
            if (i.getAction().equals(BROADCAST + name) && value.equals(i.getStringExtra(EXTRA + extra))) return i;
        }
        return null;
    }

    /** Plays Android's part: runs the service that was asked for, as a client's start would */
    @SuppressWarnings("unchecked")
    private void runStartedService() throws Exception {
        // Takes the next start request Android recorded, builds that IntentService class with the
        // same intent and runs handleIntent on this thread, so the work is done when this returns.
        // Idling the main looper then delivers the broadcasts that work queued.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends IntentService> cls =
                (Class<? extends IntentService>)Class.forName(intent.getComponent().getClassName());
        Robolectric.buildIntentService(cls, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds in all, idling the main looper each
        // round so that broadcasts posted from other threads reach the receiver. The final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void download(String uri) throws Exception {
        // startCommand only makes the service record a start request; runStartedService then runs
        // that download to its end.
        controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 1);
        runStartedService();
    }

    @Test
    public void createMakesNotificationChannel() {
        NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel exists straight after create() in setUp, under the id "audio_cache".
        assertNotNull(nm.getNotificationChannel("audio_cache"));
    }

    @Test
    public void boundClientSetsAndReadsItems() {
        service.setStatus("k", CacheItem.Status.QUEUED);
        service.setItemWithProgress("k", 40, CacheItem.Status.DOWNLOADING);
        service.setProgress2("k", 50);
        service.setItemFlag("k", true);
        // Lets any broadcast the setters posted reach the receiver before the list is read.
        ShadowLooper.idleMainLooper();

        CacheItem item = service.getItem("k");
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals(50, item.progress);
        assertTrue(service.hasItem("k") && service.isCached("k"));
        // Index 1 is the second broadcast, from the change to DOWNLOADING. The count of two below
        // shows that the progress and flag calls sent none.
        assertEquals("DOWNLOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("k", broadcasts.get(1).getStringExtra(EXTRA + "FILE"));
        assertEquals(2, broadcasts.size());
        // An unknown key still yields an item, READY by default, without being added. Path lookups
        // in both directions give an empty string instead of null.
        assertEquals(CacheItem.Status.READY, service.getItem("unknown").status);
        assertFalse(service.hasItem("unknown"));
        assertEquals("", service.getFilePath("unknown"));
        assertEquals("", service.getItemName("/nowhere"));
        assertEquals(AudioCacheMap.EMPTY.getCachePath(), service.getCachePath());
    }

    @Test
    public void downloadsIntoCacheAndPlays() throws Exception {
        // Immutable broadcast with action "play"; it is counted after the loop to check one per
        // autoplay download.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri(name))
                    .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play)).startCommand(0, 1);
            runStartedService();

            String path = service.getFilePath(uri(name));
            // The cached file is named after the URI's last segment inside the cache folder, e.g.
            // <cache>/a.mp3.
            assertEquals(new File(service.getCachePath(), name).getPath(), path);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri(name)).status);
            assertTrue(service.isCached(uri(name)));
            assertEquals(path, broadcast("DOWNLOADED", "FROM_URI", uri(name)).getStringExtra(EXTRA + "TO_PATH"));
            assertEquals(uri(name), service.getItemName(path));
        }
        // Two downloads with autoplay must give exactly two play broadcasts.
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(i -> "play".equals(i.getAction())).count());

        // A second request for a cached URI is answered by an ALREADY_IN_CACHE broadcast alone. No
        // downloader start is recorded, and the service leaves the foreground.
        service.downloadFile(uri("a.mp3"));
        ShadowLooper.idleMainLooper();
        assertNotNull(broadcast("ALREADY_IN_CACHE", "FROM_URI", uri("a.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() throws Exception {
        // page.mp3 comes back as text/html and missing.mp3 as a 404. Both must end in ERROR, not
        // cached, with no file left in the cache folder.
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            download(uri(name));
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri(name)).status);
            assertFalse(service.isCached(uri(name)));
            assertFalse(new File(service.getCachePath(), name).exists());
        }
        // One ERROR broadcast for each download, each naming the file in a non-empty FILE extra.
        assertEquals(2, broadcasts.stream().filter(i -> i.getAction().equals(BROADCAST + "ERROR")
                && i.getStringExtra(EXTRA + "FILE").length() > 0).count());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = uri("slow.mp3");
        service.downloadFile(uri);
        // Unlike download(), this keeps the downloader as a running service, so a later cancel
        // intent can reach it while the transfer is under way.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(
                FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Blocks until the server has sent half the body, so the cancel below lands mid-transfer.
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));

        service.cancelDownload(uri);
        // The cancel makes the service record another start request. Passing that intent to the
        // same downloader with start id 2 delivers it; release then lets the server finish its
        // side.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        release.countDown();

        // The status change is not in place when the call returns, so the test polls until it
        // reads CANCELLED and then checks that no partial file remains.
        waitFor(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getCachePath(), "slow.mp3").exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        download(uri("a.mp3"));
        String path = service.getFilePath(uri("a.mp3"));

        // The test waits for the DELETED broadcast carrying the file's path before it checks the
        // disk.
        controller.withIntent(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri("a.mp3"))).startCommand(0, 2);
        waitFor(() -> broadcast("DELETED", "TO_PATH", path) != null);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri("a.mp3")));
        // A deleted item stays in the map, but it is back at READY and no longer cached.
        assertEquals(CacheItem.Status.READY, service.getItem(uri("a.mp3")).status);
    }

    @Test
    public void fullCacheDropsLeastRecentlyUsed() throws Exception {
        download(uri("a.mp3"));
        download(uri("b.mp3"));
        String a = service.getFilePath(uri("a.mp3"));
        String b = service.getFilePath(uri("b.mp3"));
        // Removing b's file by hand makes its later eviction fail, which the final check relies
        // on.
        new File(b).delete();

        // With cache size N, the two downloads plus N - 1 new items make N + 1, one over the
        // limit. Only the least recently used item, a, is evicted, and its file is deleted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 1; ++i) service.setStatus("k" + i, CacheItem.Status.READY);
        ShadowLooper.idleMainLooper();
        assertFalse(service.hasItem(uri("a.mp3")));
        assertFalse(new File(a).exists());
        assertNotNull(broadcast("DELETED", "TO_PATH", a));
        assertTrue(service.hasItem(uri("b.mp3")));

        // One more item evicts b, whose file is already gone. The service therefore sends an ERROR
        // carrying the formatted unable_to_delete_file message.
        service.setStatus("last", CacheItem.Status.READY);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.unable_to_delete_file, b),
                broadcast("ERROR", "FILE", uri("b.mp3")).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void saveCacheWritesItsFile() throws Exception {
        service.setStatus("k1", CacheItem.Status.READY);
        service.setItemFlag("k2", true);
        // SAVE_CACHE makes the service request a saver, run here, which writes the map to the
        // app's private file named by FILENAME.
        controller.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")).startCommand(0, 1);
        runStartedService();
        assertNotNull(broadcast("SAVED", "FILENAME", "saved"));
        AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath("saved"), 10);
        assertTrue(saved.hasItem("k1") && saved.isCached("k2"));

        // Nothing has changed since the save, so with ONLY_IF_CHANGED no saver is requested at
        // all.
        controller.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void activeCacheLoadsKeepingChangesMadeMeanwhile() throws Exception {
        AudioCacheMap disk = new AudioCacheMap(10, null);
        disk.setCached("old", true);
        disk.writeTo(app.getFileStreamPath("loaded"));
        // Switching the active cache requests a loader. The item set before that loader runs
        // checks that loading merges the file into memory rather than replacing what is there.
        service.setActiveCache("loaded");
        service.setStatus("new", CacheItem.Status.QUEUED);
        runStartedService();
        assertNotNull(broadcast("LOADED", "FILENAME", "loaded"));
        assertTrue(service.isCached("old") && service.hasItem("new"));

        // A lone brace gives a file that exists but can't be read as a cache, the counterpart to
        // the absent file below. Each of the two must give one ERROR broadcast.
        Files.write(app.getFileStreamPath("corrupt").toPath(), "{".getBytes());
        for (String name : new String[] {"absent", "corrupt"}) {
            controller.withIntent(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", name)).startCommand(0, 2);
            runStartedService();
        }
        assertEquals(2, broadcasts.stream().filter(i -> i.getAction().equals(BROADCAST + "ERROR")).count());
    }

    @Test
    public void mergeAndDeleteFoldsOtherCacheIn() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached("theirs", true);
        File file = app.getFileStreamPath("other");
        other.writeTo(file);
        service.setStatus("mine", CacheItem.Status.READY);

        // Requests a service that merges the named file into the live map and removes the file.
        // The removal is polled for with waitFor rather than checked at once.
        service.mergeAndDeleteCache("other");
        runStartedService();
        assertTrue(service.isCached("theirs") && service.hasItem("mine"));
        waitFor(() -> !file.exists());
        // With the file gone, a second call records no start request.
        service.mergeAndDeleteCache("other");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadOfOtherCacheLandsInItsFile() throws Exception {
        String key = "http://host/c.mp3";
        String path = new File(service.getCachePath(), "c.mp3").getPath();
        // Fakes a downloader's DOWNLOADED broadcast tagged with another cache's file name,
        // "elsewhere". The service's receiver then requests a service, run below, which records
        // the download in that file.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.example.SADSONGoffline.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere")
                        .putExtra(EXTRA + "FROM_URI", key).putExtra(EXTRA + "TO_PATH", path));
        ShadowLooper.idleMainLooper();
        runStartedService();

        // The service still relays DOWNLOADED with the path. The item, with its status, cached
        // flag and path, goes into the "elsewhere" file and never into the live map.
        assertEquals(path, broadcast("DOWNLOADED", "FROM_URI", key).getStringExtra(EXTRA + "TO_PATH"));
        AudioCacheMap elsewhere = AudioCacheMap.readFrom(app.getFileStreamPath("elsewhere"), 10);
        assertTrue(elsewhere.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, elsewhere.getStatus(key));
        assertEquals(path, elsewhere.getFilePath(key));
        assertFalse(service.hasItem(key));
    }
}
