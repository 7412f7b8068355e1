package com.melbetra.operatorradio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.melbetra.operatorradio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 10100;
  public static final String VERSION_NAME = "1.1.0";
  public static final String OPERATOR_API_URL = System.getProperty("operator.api.url", "https://www.station.example");
  public static final String OPERATOR_STREAM_URL = System.getProperty("operator.stream.url", "http://stream.example:8000/station");
  public static final String OPERATOR_WEBSITE_URL = "https://www.station-site.example";
  public static final String MANGROVE_WEBSITE_URL = "https://www.app-maker.example";
}
