package pl.norvevia.koios.koiosInspectionsPl;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pl.norvevia.koios.koiosInspectionsPl";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.7.0-20221205";
  public static final int VERSION_CODE = 808;
}
