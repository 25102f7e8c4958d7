package com.dalmero.SADSONGoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: who and what it is, and its tracks in playing order
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public JSONObject metadata;
    public JSONObject settings;
    public JSONObject properties;
    public JSONObject extras;
    public List<Track> tracks = new ArrayList<>();

    /**
     * One entry of a playlist
     */
    public static class Track {
        public String file;
        public String title;
        public String description;
        public String type;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files, with the time it was written.
     * The state may be set to CANCELLED from another thread; a load or save checks it as it goes.
     */
    public static class PlaylistFile {
        public enum StoreState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Read a playlist that {@link #save} wrote; timestamp becomes the time it was saved.
         * A cancelled load leaves no playlist.
         *
         * @throws java.io.FileNotFoundException when there is no file
         * @throws IOException when the file cannot be read or is not a playlist
         */
        public void load(Context context, String filename) throws IOException {
            playlist = null;
            if (state == StoreState.CANCELLED)
                return;
            state = StoreState.LOADING;
            try {
                String text;
                try (InputStream in = context.openFileInput(filename)) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (state == StoreState.CANCELLED)
                            return;
                        data.write(buffer, 0, n);
                    }
                    text = new String(data.toByteArray(), StandardCharsets.UTF_8);
                }
                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                long savedAt = json.getLong("timestamp");
                if (state == StoreState.CANCELLED)
                    return;
                playlist = loaded;
                timestamp = savedAt;
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist read by {@link #load}, or the one given to be saved
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Write the playlist with the time of writing as its timestamp
         *
         * @throws IOException when it cannot be written, or was cancelled before writing
         */
        public void save(Context context, String filename) throws IOException {
            if (state == StoreState.CANCELLED)
                throw new IOException("Save of " + filename + " cancelled");
            state = StoreState.SAVING;
            final long now = System.currentTimeMillis();
            String text;
            try {
                text = new JSONObject()
                        .put("timestamp", now)
                        .put("playlist", toJson(playlist))
                        .toString();
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
            if (state == StoreState.CANCELLED)
                throw new IOException("Save of " + filename + " cancelled");
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            timestamp = now;
            state = StoreState.DONE;
        }

        public boolean isLoading() { return state == StoreState.LOADING; }
        public boolean isSaving() { return state == StoreState.SAVING; }
        public boolean isRunning() { return isLoading() || isSaving(); }
        public boolean isPending() { return state == StoreState.PENDING; }
        public boolean isCancelled() { return state == StoreState.CANCELLED; }
        public boolean hasFailed() { return state == StoreState.FAILED; }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (Track track : playlist.tracks) {
                tracks.put(new JSONObject()
                        .put("file", track.file)
                        .put("title", track.title)
                        .put("description", track.description)
                        .put("type", track.type));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("title", playlist.title)
                    .put("description", playlist.description)
                    .put("author", playlist.author)
                    .put("artwork", playlist.artwork)
                    .put("metadata", playlist.metadata)
                    .put("settings", playlist.settings)
                    .put("properties", playlist.properties)
                    .put("extras", playlist.extras)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.metadata = json.optJSONObject("metadata");
            playlist.settings = json.optJSONObject("settings");
            playlist.properties = json.optJSONObject("properties");
            playlist.extras = json.optJSONObject("extras");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); ++i) {
                JSONObject o = tracks.getJSONObject(i);
                Track track = new Track();
                track.file = o.optString("file", null);
                track.title = o.optString("title", null);
                track.description = o.optString("description", null);
                track.type = o.optString("type", null);
                playlist.tracks.add(track);
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist with one track per entry of four parallel arrays.
     * May be cancelled from another thread while {@link #expand} runs.
     */
    public static class PlaylistExpander {
        public String title;
        public String description;
        public String author;
        public String artwork;
        public JSONObject metadata;
        public JSONObject settings;
        public JSONObject properties;
        public JSONObject extras;

        private final String id;
        private final String name;
        private List<Track> tracks;
        private volatile boolean running;
        private volatile boolean expanded;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Make the tracks; arrays of different lengths give none
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            tracks = null;
            if (files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                List<Track> made = new ArrayList<>();
                for (int i = 0; i < files.length && !cancelled; ++i) {
                    Track track = new Track();
                    track.file = files[i];
                    track.title = titles[i];
                    track.description = descriptions[i];
                    track.type = trackTypes[i];
                    made.add(track);
                }
                tracks = made;
            }
            expanded = true;
            running = false;
            return this;
        }

        /**
         * The expanded playlist, sharing the copied objects by reference; null when the arrays did
         * not match or it was cancelled
         */
        public Playlist build() {
            if (cancelled || tracks == null)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.metadata = metadata;
            playlist.settings = settings;
            playlist.properties = properties;
            playlist.extras = extras;
            playlist.tracks = tracks;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isRunning() { return running; }
        public boolean isPending() { return !running && !expanded && !cancelled; }
        public boolean isCancelled() { return cancelled; }
    }
}
