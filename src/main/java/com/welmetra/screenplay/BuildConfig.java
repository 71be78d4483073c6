package com.welmetra.screenplay;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welmetra.screenplay";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "guanfang";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "2.4.6.2";
  public static final String DEFAULT_KEY = "DEFAULT_KEY_PLACEHOLDER";
  public static final boolean VALIDATE_CAR = false;
}
