/*
 * Track-switch hook that takes target and source tracker numbers and returns an int.
 */
package com.welmetra.screenplay.impl;

/**
 * 切歌
 */

public interface BreakTrackCallback {

     int breaktrack(int toTracker,int fromTracker);
}
