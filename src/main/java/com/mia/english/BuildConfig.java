package com.mia.english;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.mia.english";
  public static final String BUILD_TYPE = "debug";
  public static final String ENV_NAME = "debug";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "0.7.28";
  public static final String API_BASE_URL = "https://backend.example/api/";
}
