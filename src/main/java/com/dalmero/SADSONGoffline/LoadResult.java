package com.dalmero.SADSONGoffline;

import android.media.MediaPlayer;

/**
 * Outcome of loading an audio file: its prepared player, or null when it failed
 */
final class LoadResult {
    final MediaPlayer player;

    LoadResult(MediaPlayer player) {
        this.player = player;
    }
}
