package com.dalmero.SADSONGoffline;

/**
 * Tags of an audio file; each is null when the file has none
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
