package com.norleza.admin;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.norleza.app";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "client";
  public static final int VERSION_CODE = 123;
  public static final String VERSION_NAME = "1.2.3";
  public static final String APP_UA = "NORLEZAApp/1.0";
  public static final String GIT_SHA = "d61bdda";

  public static final boolean E2E = false;
}
