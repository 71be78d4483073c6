/*
 * Generic one-method callback that delivers a received message of type T.
 */
package com.welmetra.screenplay.impl;

/**
 * 接受消息
 */

public interface MessageCallback<T> {
    void callback(T info);

}
