package com.dralerex.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dralerex.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 250;
  public static final String VERSION_NAME = "1.2.223";
  public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
  public static final String WECOM_CORP_ID = "YOUR_WECOM_CORP_ID";
}
