package com.dalmero.SADSONGoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Player screen: plays the audio file it is opened with, and shows the file's tags on Info
 */
public class Audioplayer_1623330657_7e6b9834bc extends Activity {
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean trackInfoLoaded;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView titleView;
    private MediaPlayer player;
    /** item that plays, null until one does */
    private AudioItem currentItem;
    /** fallback posted while the tags are read */
    private Runnable infoFallback;
    /** tag reading whose result is awaited, null when none is */
    private Object infoReading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        titleView = (TextView)findViewById(R.id.title);
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        open(intent);
    }

    @Override
    protected void onDestroy() {
        if (player != null) player.release();
        super.onDestroy();
    }

    /**
     * Load the file of the intent's URI, if it has one
     */
    private void open(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) return;
        AudioItem item = new AudioItem(uri.getLastPathSegment(), uri.getPath());
        new AudioLoader(this).load(item, new Audioplayer_1623330657_7e6b9834bc$16(this, item));
    }

    /**
     * Play the loaded item in place of the one playing, or show why it failed
     */
    static void access$3300(Audioplayer_1623330657_7e6b9834bc activity, AudioItem item, LoadResult result) {
        if (result.player == null) {
            activity.titleView.setText(activity.errorMessage);
            return;
        }
        if (activity.player != null) activity.player.release();
        activity.player = result.player;
        activity.player.start();
        activity.currentItem = item;
        activity.titleView.setText(item.title);
    }

    /**
     * Drop info dialog 2, so that it is made again with the new fields
     */
    static void access$5100(Audioplayer_1623330657_7e6b9834bc activity) {
        activity.removeDialog(2);
    }

    /**
     * Remove the pending fallback of the tag reading
     */
    static void access$5300(Audioplayer_1623330657_7e6b9834bc activity) {
        activity.handler.removeCallbacks(activity.infoFallback);
    }

    /**
     * End the tag reading, so that a late result is dropped
     */
    static void access$5500(Audioplayer_1623330657_7e6b9834bc activity) {
        activity.infoReading = null;
    }

    /**
     * Info button: read the tags of the current item off the main thread, with progress dialog 3
     */
    public void showInfo(View view) {
        AudioItem item = currentItem;
        if (item == null) {
            new Audioplayer_1623330657_7e6b9834bc$19(this).run();
            return;
        }
        showDialog(3);
        infoFallback = new Audioplayer_1623330657_7e6b9834bc$18(this, item);
        handler.postDelayed(infoFallback, 5000);
        InfoCallback callback = new Audioplayer_1623330657_7e6b9834bc$17(this, item);
        Object reading = new Object();
        infoReading = reading;
        new Thread(() -> {
            TrackInfo info = readTags(item.path);
            handler.post(() -> {
                if (infoReading != reading) return;
                if (info != null) {
                    callback.onTrackInfo(info);
                } else {
                    access$5300(this);
                    new Audioplayer_1623330657_7e6b9834bc$19(this).run();
                }
            });
        }).start();
    }

    /**
     * @return the file's tags, or null when it can't be read
     */
    private static TrackInfo readTags(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.info)
                    .setMessage(getString(R.string.track_info, blank(infoTitle), blank(infoArtist),
                            blank(infoAlbum), blank(infoYear), blank(infoComment), blank(infoPath)))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private static String blank(String s) {
        return s != null ? s : "";
    }
}
