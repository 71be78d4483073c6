/*
 * Single no-argument notification that a surface has been created.
 */
package com.welmetra.screenplay.impl;

public interface SurfaceCreateListener {

    void created();
}
