/*
 * Callback that reports playback status as two integer values.
 */
package com.welmetra.screenplay.impl;

public interface PlayStatusCallback {
    void PlayStatus(int i, int code);
}
