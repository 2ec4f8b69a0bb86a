/*
 * Holds fixed settings for the event pipeline and builds the service endpoint addresses. The
 * constants cover network timeouts and retries, queue sizing and expiry, the delay for flushing on
 * exit, and event-count limits. Two static builders join a host, chosen by a debug flag, to a
 * fixed path. Neither builder keeps any state, so the same flag always gives the same address.
 */
package com.mileren.newton.configurations;

public class ConfigManager {
    public static final String DEFAULT_SENTRY_URL = "http://dump.sdk.example/dump.php";
    public static final String DEFAULT_SENTRY_URL0 = "https://sentry.sdk.example/";
    public static final String DEFAULT_LOCALHOST_URL = "http://localhost/action=";

    public static final int CONNECTION_TIMEOUT = 30000;
    public static final int CONNECTION_MAX_RETRY = 2;

    public static final String DEBUG_APK_SIGNATURE = "QWljLpY9dM6pfwUu+SGOIp+ee4M=";

    /**
     * 30 * 1000 gives 30,000 ms, which is 30 seconds, the same length as CONNECTION_TIMEOUT.
     */
    public static final int QUEUE_TIMEOUT_EXPIRE_DATA = 30 * 1000;       // ms
    public static final int QUEUE_DEFAULT_BLOCK_SIZE = 5;               // event
    /**
     * 10 * 5 gives a limit of 50 attempts.
     */
    public static final int QUEUE_NO_NETWORK_MAX_ATTEMPTS = 10 * 5;

    public static final int FLUSH_ON_EXIT_DELAY = 10 * 1000;            // ms

    public static final int HTTPCLIENT_MAX_EVENTS_ACCEPTED = 200;

    public static final int ADD_TO_QUEUE_MIN_TRESHOLD = 100;

    // -------------------------- methods

    public static String getApiUrl() { return getApiUrl(true); }

    /**
     * With debug true the sandbox debug host is used, otherwise the live host; either way
     * "events/track_bulk" is appended. The no-argument overload passes true, so it always returns
     * the sandbox address.
     */
    public static String getApiUrl(boolean debug) {
        final String LIVE_API_TRACK_SERVER = debug ? "https://client-api-sandbox2.sdk.example/debug/"
                : "https://client-api.sdk.example/";
        final String API_TRACK_BULK = "events/track_bulk";
        return (LIVE_API_TRACK_SERVER + API_TRACK_BULK);
    }

    /**
     * Uses the same pattern on the auth hosts: the sandbox host when debug is true, the live one
     * otherwise, followed by "native/convert".
     */
    static public String getAuthEndIdentifyByFBApiUrl(boolean debug) {
        final String LIVE_API_TRACK_SERVER = debug ? "https://auth-api-sandbox2.sdk.example/" : "https://auth-api.sdk.example/";
        final String API_IDENTIFY = "native/convert";
        return  LIVE_API_TRACK_SERVER + API_IDENTIFY;
    }

}
