/*
 * Holds the key each store uses to name its entry.
 */
package com.welmetra.screenplay.tool.cache;

public abstract class MultilevelCache implements ICache {

    protected String key;

    public MultilevelCache(String key) {
        this.key = key;
    }
}
