package com.cyvevik.httpatsoft.ringtone;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.cyvevik.httpatsoft.ringtone";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "5.0";
  public static final int VERSION_CODE = 50;
}
