package com.melvilia.gamesdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melvilia.gamesdk";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_CODE = "161";
  public static final String VERSION_NAME = "6.8.2";
}
