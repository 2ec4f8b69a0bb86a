package com.mileren.newton;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.mileren.newton";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "current";
  public static final int VERSION_CODE = 1401;
  public static final String VERSION_NAME = "";
  public static final String AUTH_ENDPOINT_RELEASE = "https://auth-api.service.example/";
  public static final String AUTH_ENDPOINT_SANDBOX = "https://auth-api-sandbox.service.example/";
  public static final Boolean IS_DEVELOPMENT_ENV = Boolean.parseBoolean("false");
  public static final String PNIWA_ENDPOINT_RELEASE = "https://client-api.service.example/";
  public static final String PNIWA_ENDPOINT_SANDBOX = "https://client-api-sandbox.service.example/";
  public static final Integer SESSION_EXPIRATION = 30*60*1000;
  public static final Integer ADD_TO_QUEUE_MIN_TRESHOLD = 10;
  public static final Integer CONNECTION_MAX_RETRY = 2;
  public static final Integer CONNECTION_TIMEOUT = 30000;
  public static final Integer DEFAULT_HEARTBEAT_INTERVAL = 10 * 1000;
  public static final String DEFAULT_SENTRY_URL = "http://localhost/centry_dev.php";
  public static final Integer FLUSH_ON_EXIT_DELAY = 10000;
  public static final Integer HTTPCLIENT_MAX_EVENTS_ACCEPTED = 200;
  public static final Integer MAX_RETRY_TRACK_BULK = 5;
  public static final Integer QUEUE_DEFAULT_BLOCK_SIZE = 5;
  public static final Integer QUEUE_NO_NETWORK_MAX_ATTEMPTS = 2;
  public static final Integer QUEUE_TIMEOUT_EXPIRE_DATA = 30000;
}
