package com.ixtalix.hzw.mi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixtalix.xsdgj.mi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tf_xiaomi";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
}
