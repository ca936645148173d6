package com.welvoza.yatikuApp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welvoza.yatikuApp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "yatiku";
  public static final int VERSION_CODE = 943;
  public static final String VERSION_NAME = "9.43";
}
