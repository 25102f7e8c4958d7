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
import android.widget.Toast;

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
        titleView = findViewById(R.id.title);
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
        new AudioLoader(this).load(item, new LoadListener(this, item));
    }

    /**
     * Play the loaded item in place of the one playing, or show why it failed
     */
    static void onLoadResult(Audioplayer_1623330657_7e6b9834bc activity, AudioItem item, LoadResult result) {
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
    static void removeInfoDialog(Audioplayer_1623330657_7e6b9834bc activity) {
        activity.removeDialog(2);
    }

    /**
     * Remove the pending fallback of the tag reading
     */
    static void removeInfoFallback(Audioplayer_1623330657_7e6b9834bc activity) {
        activity.handler.removeCallbacks(activity.infoFallback);
    }

    /**
     * End the tag reading, so that a late result is dropped
     */
    static void endInfoReading(Audioplayer_1623330657_7e6b9834bc activity) {
        activity.infoReading = null;
    }

    /**
     * Info button: read the tags of the current item off the main thread, with progress dialog 3
     */
    public void showInfo(View view) {
        AudioItem item = currentItem;
        if (item == null) {
            new InfoFailure(this).run();
            return;
        }
        showDialog(3);
        infoFallback = new InfoFallback(this, item);
        handler.postDelayed(infoFallback, 5000);
        InfoCallback callback = new TrackInfoListener(this, item);
        Object reading = new Object();
        infoReading = reading;
        new Thread(() -> {
            TrackInfo info = readTags(item.path);
            handler.post(() -> {
                if (infoReading != reading) return;
                if (info != null) {
                    callback.onTrackInfo(info);
                } else {
                    removeInfoFallback(this);
                    new InfoFailure(this).run();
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

    static final class LoadListener
        implements AudioLoader.ResultListener
    {
        final Audioplayer_1623330657_7e6b9834bc outer;
        final AudioItem item;

        LoadListener(Audioplayer_1623330657_7e6b9834bc outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(LoadResult result)
        {
            onLoadResult(this.outer, this.item, result);
        }

        @Override
        public final void onStatus(String message, int code)
        {
            // Only codes -3 and -1 overwrite the outer errorMessage, and the latest one wins. All other
            // codes are ignored.
            if ((code == -3) || (code == -1))
                this.outer.errorMessage = message;
        }
    }

    static final class TrackInfoListener
        implements InfoCallback
    {
        final Audioplayer_1623330657_7e6b9834bc outer;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1623330657_7e6b9834bc outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Every info field is overwritten on each result, so values from a previously shown track
            // never carry into dialog 2.
            this.outer.removeDialog(3);
            removeInfoFallback(this.outer);
            this.outer.infoTitle = this.item.title;
            if (info != null)
            {
                this.outer.infoArtist = info.artist;
                this.outer.infoAlbum = info.album;
                this.outer.infoYear = info.year;
            }
            else
            {
                // A null TrackInfo blanks artist, album and year rather than leaving them null. The title
                // and path still come from the item.
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoYear = "";
            }
            // No comment is taken from TrackInfo, so this field is always blank.
            this.outer.infoComment = "";
            this.outer.infoPath = this.item.path;
            removeInfoDialog(this.outer);
            this.outer.trackInfoLoaded = true;
            endInfoReading(this.outer);
            this.outer.showDialog(2);
        }
    }

    static final class InfoFallback
        implements Runnable
    {
        final Audioplayer_1623330657_7e6b9834bc outer;
        final AudioItem item;

        InfoFallback(Audioplayer_1623330657_7e6b9834bc outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        /**
          * Fallback that shows only the item's title and path, with the other fields blanked.
          * trackInfoLoaded is still set to true before dialog 2 opens.
          */
        public final void run()
        {
            this.outer.removeDialog(3);
            removeInfoFallback(this.outer);
            endInfoReading(this.outer);
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
            this.outer.infoComment = "";
            this.outer.infoPath = this.item.path;
            removeInfoDialog(this.outer);
            this.outer.trackInfoLoaded = true;
            this.outer.showDialog(2);
        }
    }

    static final class InfoFailure
        implements Runnable
    {
        final Audioplayer_1623330657_7e6b9834bc outer;

        InfoFailure(Audioplayer_1623330657_7e6b9834bc outer)
        {
            this.outer = outer;
        }

        /**
          * Closes dialog 3 and shows no info dialog.
          */
        public final void run()
        {
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
