package xyz.cydavex.twa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "xyz.cydavex.twa";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.2";
  public static final String API_BASE_URL = "https://app.example/wp-json/app/v1";
  public static final String BUILD_ENVIRONMENT = "production";
  public static final String SOLANA_CLUSTER = "mainnet-beta";
}
