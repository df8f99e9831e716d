package com.synevex.meetings;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.synevex.meetings.client";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final boolean DIAGNOSTIC_TEST = false;
  public static final int VERSION_CODE = 51;
  public static final String VERSION_NAME = "0.8.32-beta.1";
}
