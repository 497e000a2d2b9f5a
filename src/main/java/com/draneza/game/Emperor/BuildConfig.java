package com.draneza.game.Emperor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elex.emperorgp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "elex";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.1.2";
  public static final String PRODUCT_ENV = "release";
  public static final String PRODUCT_FLAVOR = "ElexGP";
}
