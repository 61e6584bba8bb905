package com.tnkfactory.framework.base;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gostop_king";
  public static final String LIBRARY_PACKAGE_NAME = "com.tnkfactory.framework.base";
}
