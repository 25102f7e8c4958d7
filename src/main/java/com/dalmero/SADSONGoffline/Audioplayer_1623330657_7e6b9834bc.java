package com.dalmero.SADSONGoffline;

import android.app.Activity;

/**
 * BARE: filled by the issue "Player screen".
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

    static void access$3300(Audioplayer_1623330657_7e6b9834bc activity, AudioItem item, LoadResult result) {
    }

    static void access$5100(Audioplayer_1623330657_7e6b9834bc activity) {
    }

    static void access$5300(Audioplayer_1623330657_7e6b9834bc activity) {
    }

    static void access$5500(Audioplayer_1623330657_7e6b9834bc activity) {
    }
}
