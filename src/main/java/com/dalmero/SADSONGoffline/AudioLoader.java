package com.dalmero.SADSONGoffline;

/**
 * BARE: filled by the issue "Player screen".
 */
final class AudioLoader {
    interface ResultListener {
        void onResult(LoadResult result);

        void onStatus(String message, int code);
    }
}
