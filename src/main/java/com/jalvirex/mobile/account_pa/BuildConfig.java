package com.jalvirex.mobile.account_pa;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalvirex.mobile.account_pa";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tongyongbao";
  public static final int VERSION_CODE = 20170315;
  public static final String VERSION_NAME = "v5.0.4";
}
