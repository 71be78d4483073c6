/*
 * Empty interface that declares no methods to implement.
 */
package com.welmetra.screenplay.impl;

public interface PlayerListener {
}
