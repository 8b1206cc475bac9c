package com.priralio.tanshu;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
 public static final String UMENG_PUSHSECRET = "YOUR_UMENG_PUSHSECRET";
public static final String UMENG_APPKEY = "YOUR_UMENG_APPKEY";
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.chuangao.airtag";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "airtag";
  public static final int VERSION_CODE = 2004;
  public static final String VERSION_NAME = "2.0.0.4";
}
