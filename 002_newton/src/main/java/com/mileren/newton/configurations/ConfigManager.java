/*
 * Builds the full URLs the SDK calls by joining a host base with a relative API path. There are
 * two host families, a client API and an auth API, and each has a production and a sandbox host
 * chosen by the isSandbox flag. Every URL getter goes through baseOr, so setting the
 * newton.endpoint system property sends all of them to one server. Path constants are relative
 * with no leading slash and rely on each host base ending in "/". The class also checks OAuth
 * provider names against the allowed enum.
 */
package com.mileren.newton.configurations;

import com.mileren.newton.oauth.flows.OauthProviderAllowed;

public class ConfigManager {

    public static final String DEFAULT_SENTRY_URL = "http://localhost/centry_dev.php";

    /**
     * System property that, when set (e.g. "http://127.0.0.1:8099/"), replaces both host bases, so
     * the SDK talks to that server instead of the Newton hosts.
     */
    public static final String ENDPOINT_PROPERTY = "newton.endpoint";

    //api url list

    public static final String EVENTS_TRACK_BULK = "events/track_bulk";
    public static final String PUSH_REGISTRATION = "push/registration";

    /**
     * Paths from here on are joined directly to a base that ends in "/". A leading slash here
     * would put a double slash in the URL.
     */
    public static final String LOGIN_DIRECT_OAUTH = "login/direct/oauth";

    public static final String HANDLING_DIRECT_USERINFO = "handling/direct/userinfo";
    public static final String HANDLING_DIRECT_REFRESHTOKEN = "handling/direct/refreshtoken";
    public static final String HANDLING_DIRECT_USERDELETE = "handling/direct/userdelete";

    public static final String LOGIN_DIRECT_MSISDN_PINIDENTIFY = "login/direct/msisdn/PINidentify";
    public static final String LOGIN_DIRECT_MSISDN_PINFORGOT = "login/direct/msisdn/PINforgot";

    public static final String LOGIN_DIRECT_UO2_CREDENTIALS_IDENTIFY = "login/direct/fromuo20/login";

    public static final String LOGIN_DIRECT_EMAIL_PASSWORDIDENTIFY = "login/direct/email/login";
    public static final String SIGNUP_DIRECT_EMAIL_PASSWORDIDENTIFY = "login/direct/email/signup";
    public static final String LOGIN_DIRECT_EMAIL_PASSWORDFORGOT = "login/direct/email/forgot";
    public static final String LOGIN_DIRECT_EMAIL_PASSWORDRESEND = "login/direct/email/resend";

    public static final String LOGIN_DIRECT_GENERIC_PASSWORDIDENTIFY = "login/direct/generic/login";

    /**
     * The two autorecognition paths, recover and start, are joined to the auth host by
     * getAuthEndMsisdnBodyRecognitionApiUrl and getAuthEndMsisdnUrApiUrl respectively.
     */
    public static final String LOGIN_DIRECT_MSISDN_BODYRECOGNITION = "login/autorecognition/recover";
    public static final String LOGIN_DIRECT_MSISDN_AUTORECOGNITION  = "login/autorecognition/start";
    public static final String LOGIN_DIRECT_PAYMENT_RECEIPT = "login/direct/payment_receipt";

    public static final String ABTEST_SETUP = "abtest/setup";

    // Payment API

    public static final String PAYMENT_GET_OFFER_URL = "payment/offer/get";

    /**
     * The newton.endpoint setting when it is set, else the given host base.
     */
    private static String baseOr(String hostBase) {
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        return endpoint != null ? endpoint : hostBase;
    }

    /**
     * Base for event tracking, push registration, A/B test setup and every payment URL. With no
     * override, isSandbox true picks the sandbox client host and false picks the production one.
     */
    public static String getClientEndEndpoint(boolean isSandbox) {
        return baseOr(isSandbox? "https://client-api-sandbox.newton.pm/" : "https://client-api.newton.pm/");
    }

    /**
     * Private, so auth paths can only be reached through the getAuthEnd and identity getters in
     * this class.
     */
    private static String getAuthEndpoint(boolean isSandbox) {
        return baseOr(isSandbox? "https://auth-api-sandbox.newton.pm/" : "https://auth-api.newton.pm/");
    }

    public static String getClientEndTrackBulkEndpoint(boolean isSandbox) {
        // Example: with no override and isSandbox false, this returns the production client base
        // followed by "events/track_bulk".
        return getClientEndEndpoint(isSandbox) + EVENTS_TRACK_BULK;
    }
    public static String getClientEndPushNotificationEndpoint(boolean isSandbox) {
        return getClientEndEndpoint(isSandbox) + PUSH_REGISTRATION;
    }

    public static String getClientEndABTestSetupEndpoint(boolean isSandbox) {
        return getClientEndEndpoint(isSandbox) + ABTEST_SETUP;
    }

    public static String getAuthEndOauthApiUrl(boolean isSandbox) {
        return getAuthEndpoint(isSandbox) + LOGIN_DIRECT_OAUTH;
    }
    public static String getAuthEndUserinfoApiUrl(boolean isSandbox){
        return getAuthEndpoint(isSandbox) + HANDLING_DIRECT_USERINFO;
    }
    public static String getAuthEndRefreshTokenApiUrl(boolean isSandbox){
        return getAuthEndpoint(isSandbox) + HANDLING_DIRECT_REFRESHTOKEN;
    }
    public static String getAuthEndTransientTokenApiUrl(boolean isSandbox){
        // Unlike its neighbours, this path is written inline and has no constant.
        return getAuthEndpoint(isSandbox) + "handling/direct/generatetransienttoken";
    }
    public static String getAuthEndDeleteUserApiUrl(boolean isSandbox){
        return getAuthEndpoint(isSandbox) + HANDLING_DIRECT_USERDELETE;
    }

    public static String getAuthEndMsisdnLoginApiUrl(boolean isSandbox) {
        return getAuthEndpoint(isSandbox) + LOGIN_DIRECT_MSISDN_PINIDENTIFY;
    }

    public static String getAuthEndUO2CredentialsLoginApiUrl(boolean isSandbox) {
        return getAuthEndpoint(isSandbox) + LOGIN_DIRECT_UO2_CREDENTIALS_IDENTIFY;
    }

    public static String getAuthEndGenericLoginApiUrl(boolean isSandbox) {
        return getAuthEndpoint(isSandbox) + LOGIN_DIRECT_GENERIC_PASSWORDIDENTIFY;
    }

    public static String getAuthEndMsisdnForgotApiUrl(boolean isSandbox) {
        return getAuthEndpoint(isSandbox) + LOGIN_DIRECT_MSISDN_PINFORGOT;
    }

    public static String getAuthEndEmailLoginApiUrl(boolean isSandbox) {
        return getAuthEndpoint(isSandbox) + LOGIN_DIRECT_EMAIL_PASSWORDIDENTIFY;
    }

    public static String getAuthEndEmailSignupApiUrl(boolean isSandbox) {
        return getAuthEndpoint(isSandbox) + SIGNUP_DIRECT_EMAIL_PASSWORDIDENTIFY;
    }

    public static String getAuthEndEmailForgotApiUrl(boolean isSandbox) {
        return getAuthEndpoint(isSandbox) + LOGIN_DIRECT_EMAIL_PASSWORDFORGOT;
    }

    public static String getAuthEndEmailResendApiUrl(boolean isSandbox) {
        return getAuthEndpoint(isSandbox) + LOGIN_DIRECT_EMAIL_PASSWORDRESEND;
    }

    public static String getAuthEndPaymentReceiptApiUrl(boolean isSandbox) {
        // The receipt path lives under login/direct and goes to the auth host.
        // getPaymentAddPaymentUrl below sends "payment/receipt/add" to the client host instead.
        return getAuthEndpoint(isSandbox) + LOGIN_DIRECT_PAYMENT_RECEIPT;
    }

    public static String getAuthEndMsisdnBodyRecognitionApiUrl(boolean isSandbox) {
        return getAuthEndpoint(isSandbox) + LOGIN_DIRECT_MSISDN_BODYRECOGNITION;
    }

    public static String getAuthEndMsisdnUrApiUrl(boolean isSandbox) {
        return getAuthEndpoint(isSandbox) + LOGIN_DIRECT_MSISDN_AUTORECOGNITION;
    }

    // Payment API

    public static String getPaymentGetOfferUrl(boolean isSandbox) {
        // Payment URLs use the client host, not the auth host.
        return getClientEndEndpoint(isSandbox) + PAYMENT_GET_OFFER_URL;
    }
    public static String getPaymentAddPaymentUrl(boolean isSandbox) {
        return getClientEndEndpoint(isSandbox) + "payment/receipt/add" ;
    }
    public static String getPaymentIsPayingForUrl(boolean isSandbox) {
        return getClientEndEndpoint(isSandbox) + "payment/is_paying_for" ;
    }

    /**
     * True when provider is the name of one of the OAuth providers the SDK allows, e.g. "facebook".
     */
    public static boolean isProviderAllowed(String provider) {
        // Each OauthProviderAllowed constant's toString is compared with equals, so a match must
        // be exact and case-sensitive. A null provider never matches and yields false. So does any
        // name not returned by some constant's toString.
        for (OauthProviderAllowed allowed : OauthProviderAllowed.values()) {
            if (allowed.toString().equals(provider)) {
                return true;
            }
        }
        return false;
    }

    // Used to manage user identity
    public static String getIdentityAddMailApiUrl(boolean isSandbox) {
        // Identity URLs go to the auth host, like the login and handling paths above.
        return getAuthEndpoint(isSandbox) + "handling/direct/identity/add/email/identify" ;
    }
    public static String getIdentityApiUrl(boolean isSandbox) {
        return getAuthEndpoint(isSandbox) + "handling/direct/identity/get";
    }

}
