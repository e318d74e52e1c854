package com.dorrafen.aitalk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dorrafen.aitalk";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 198;
  public static final String VERSION_NAME = "0.23.7";
  public static final boolean ALLOW_LEGACY_INCOMING_PUSH = true;
}
