package com.dalmero.SADSONGoffline;

/**
 * Keeps the app's current playlist, as the playlist services hand it in
 */
final class AudioService {
    static Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
