package com.dalmero.SADSONGoffline;

/**
 * An audio file the player opens
 */
final class AudioItem {
    final String title;
    final String path;

    AudioItem(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
