package com.baijiayun.groupclassui;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.baijiayun.groupclassui";
  public static final String BUILD_TYPE = "release";
  public static final boolean LP_SDK_RELEASE = true;
  public static final String VERSION_NAME = "4.0.0-beta";
}
