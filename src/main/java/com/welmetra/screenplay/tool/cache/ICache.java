/*
 * Contract for storing one string value and reading it back.
 */
package com.welmetra.screenplay.tool.cache;

public interface ICache {
    void put(String v);

    String get();
}
