package com.pelmebex.sanguo15;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.pelmebex.sanguo15";
  public static final String BUILD_TYPE = "debug";
}
