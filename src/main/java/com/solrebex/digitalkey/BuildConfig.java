package com.solrebex.digitalkey;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solrebex.digitalkey";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodLockup";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String FLAVOR_key = "lockup";
  public static final String FLAVOR_prod = "prod";
}
