/*
 * Computes MD5 digests through the platform MessageDigest; a missing algorithm yields null rather
 * than an exception.
 */
package com.welmetra.screenplay.tool;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 加密工具
 */
public class EncryptUtils {

    /**
     * MD5 digest of data (16 bytes).
     */
    public static byte[] encryptMD5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
