package com.dalmero.SADSONGoffline;

import android.content.Context;

import java.io.IOException;

/**
 * BARE: filled by the issue "Playlists".
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public Object metadata;
    public Object settings;
    public Object properties;
    public Object extras;

    public static class PlaylistFile {
        public enum StoreState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.PENDING;
        public long timestamp;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
        }

        public void load(Context context, String filename) throws IOException {
        }

        public Playlist getPlaylist(Context context) {
            return null;
        }

        public void save(Context context, String filename) throws IOException {
        }

        public boolean isLoading() { return false; }
        public boolean isSaving() { return false; }
        public boolean isRunning() { return false; }
        public boolean isPending() { return false; }
        public boolean isCancelled() { return false; }
        public boolean hasFailed() { return false; }
    }

    public static class PlaylistExpander {
        public String title;
        public String description;
        public String author;
        public String artwork;
        public Object metadata;
        public Object settings;
        public Object properties;
        public Object extras;

        public PlaylistExpander(String id, String name) {
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return this;
        }

        public Playlist build() {
            return null;
        }

        public void cancel() {
        }

        public boolean isRunning() { return false; }
        public boolean isPending() { return false; }
        public boolean isCancelled() { return false; }
    }
}
