package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.catcho.app";
  public static final String BUILD_TYPE = "debug";
  public static final String GEMINI_API_KEY = "YOUR_GEMINI_API_KEY";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
}
