/*
 * Declares an empty public class with no fields or methods.
 */
package com.share.util;

public class UseFTPClient {
}
