package tv.vhx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.vhx.netfit";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "brandedWithIma";
  public static final int VERSION_CODE = 11186;
  public static final String VERSION_NAME = "7.003.1";
  // Field from the product flavor: vhx
  public static final String FLAVOR_vhx = "branded";
  // Field from the product flavor: ima
  public static final String FLAVOR_ima = "withIma";
}
