package com.dalmero.SADSONGoffline;

/**
 * Told on the main thread of the tags read from a file
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
