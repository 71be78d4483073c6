package com.hd.nethelper.test

/**
 * <pre>
 *     @description
 *           网络连接质量
 * </pre>
 */
enum class NetConnectionQuality {

    /**
     * 差网络
     */
    POOR,

    /**
     * 中等网络
     */
    MODERATE,

    /**
     * 好的网络
     */
    GOOD,

    /**
     * 极好的网络
     */
    EXCELLENT,

    /**
     * 未知网络
     */
    UNKNOWN;

}
