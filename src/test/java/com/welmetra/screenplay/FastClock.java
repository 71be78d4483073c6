package com.welmetra.screenplay;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's SystemClock.sleep only moves the fake clock, so the app's timed loops (the cast
 * heartbeat, LimitDeviceService's senders, SocketService's peer timeout) would spin. This one
 * really sleeps, divisor times faster (ten; one for real time), and moves the fake clock by the
 * full time.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class FastClock extends ShadowPausedSystemClock {
    public static long divisor = 10;

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis / divisor);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
