package com.mellazo.app;

/**
 * Build configuration constants.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mellazo.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1010099;
  public static final String VERSION_NAME = "1.1.0 build 1010099";

  /** Current WeeChat Radio version */
  public static final String WCR_VERSION = "1.1.0";
  
  /** Enables update checking */
  public static final boolean UPDATE_CHECK = true;
}
