package com.share;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Test shadow: SystemClock.sleep really sleeps (Robolectric's only moves its clock), so the app's
 * polling threads (peer timeout of SocketService, USB check of StorageMount) keep their pace.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
