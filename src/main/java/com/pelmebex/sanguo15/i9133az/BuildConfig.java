package com.pelmebex.sanguo15.i9133az;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.pelmebex.sanguo15.i9133az";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 55000;
  public static final String VERSION_NAME = "5.50";
}
