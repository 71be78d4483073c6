package com.welmetra.screenplay.tool.uuid;

/**
 * 用于缓存唯一标识符的接口
 */
public interface CacheUuid {

    /**
     * 将唯一标识符保存起来
     *
     * @param uuid 要保存的唯一标识符
     */
    void put(String uuid);

    /**
     * 获取到保存的唯一标识符
     */
    String get();
}
