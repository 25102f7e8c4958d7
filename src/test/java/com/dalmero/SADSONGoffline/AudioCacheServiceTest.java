package com.dalmero.SADSONGoffline;

import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    @Test
    public void createMakesNotificationChannel() {
        Robolectric.buildService(AudioCacheService.class).create();
        NotificationManager nm = (NotificationManager)RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("audio_cache"));
        System.out.println("tmpdir=" + System.getProperty("java.io.tmpdir"));
    }
}
