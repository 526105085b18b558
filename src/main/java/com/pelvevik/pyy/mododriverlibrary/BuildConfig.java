package com.pelvevik.pyy.mododriverlibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.pelvevik.pyy.mododriverlibrary";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "1.2.5";
  public static final boolean IS_DEBUG = false;

  // Fields from the variant
  public static final String LIBRARY_PACKAGE_NAME = "com.pelvevik.pyy.mododriverlibrary";
}
