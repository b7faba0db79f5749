package br.com.torrevia.iptv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.torrevia.iptv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1104982;
  public static final String VERSION_NAME = "1.4.21";
  public static final String API_BASE_URL = "https://api.example/";
}
