/*
 * Builds the value of an iPawn Authorization header. getAuthorization takes one UTC timestamp and
 * uses getPlain to join the URL's host and path, the method, the body, the query and that
 * timestamp into a plain string. getSignature then signs that string with HmacSHA1 under the
 * secret, and the result goes into a header together with the package name, the platform, the
 * version, the timestamp and, if set, the distribution group. The group is checked once in the
 * constructor and kept only if matchDistroRegex accepts it.
 */
package com.mileren.newton.http;

import com.mileren.newton.NewtonUtils;
import com.mileren.newton.logger.Log;

import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Formatter;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class for generating Ipawn signature
 */
class IPawn {
    //--------------------------------------------------------------------------------
    //AUTHORIZATION HANDLER
    //--------------------------------------------------------------------------------

    /**
     * Debugging tag
     */
    private static final String TAG = IPawn.class.getCanonicalName();

    /**
     * Ipawn version
     */
    public static final String IPAWN_VERSION = "2.1";
    /**
     * ipawn hashing algo
     */
    public static final String IPAWN_HMAC_SHA1_ALGORITHM = "HmacSHA1";

    private String distribution_group = null;

    /**
     * One and only constructor
     */
    IPawn(String group) {
        Log.v(TAG, "INIT");
        // A null group is skipped without logging; a group that fails the check is logged and left
        // null, so later headers omit the group field.
        if (group != null) {
            if (matchDistroRegex(group)) {
                distribution_group = group;
            } else {
                Log.e(TAG, "Wrong distribution_group value in manifest metadata: " + group);
            }
        }
    }

    /**
     * API call concat
     *
     * @param url
     * @param http_method
     * @param body
     * @param timestamp
     * @return
     */
    private String getPlain(String url, String http_method, String body, String timestamp) {
        // If the URL fails to parse, these empty defaults remain, so the null checks below do not
        // fire and the plain string starts with the separators alone.
        String query = "";
        String host = "";
        String path = "";
        try {
            // Host, Path and Query
            URL uri = new URL(url);
            host = uri.getHost();
            query = uri.getQuery();
            path = uri.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Checks
        if (host == null) {
            throw new RuntimeException("Invalid parse! Host null! url=" + url);
        }
        if (path == null) {
            throw new RuntimeException("Invalid parse! Path null! url=" + url);
        }
        if (query == null) {
            query = "";
        }

        // Concat
        return host + path + "|" + http_method + "|" + body + "|" + query + "|" + timestamp;
    }

    /**
     * Any exception from the HMAC step is printed, and the empty initial value is returned in
     * place of a signature.
     */
    private String getSignature(String plain, String secret) {
        String signature = "";
        try {
            signature = calculateRFC2104HMAC(secret, plain);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signature;
    }

    private String toHexString(byte[] bytes) {
        Formatter formatter = new Formatter();

        for (byte b : bytes) {
            // Formatting a byte with %02x gives its unsigned value as two lowercase hex digits, so
            // a 20-byte HmacSHA1 result becomes 40 characters.
            formatter.format("%02x", b);
        }

        return formatter.toString();
    }

    private String calculateRFC2104HMAC(String key, String data)
            throws SignatureException, NoSuchAlgorithmException, InvalidKeyException {
        // Both the key and the data are turned into bytes with the platform default charset.
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), IPAWN_HMAC_SHA1_ALGORITHM);
        Mac mac = Mac.getInstance(IPAWN_HMAC_SHA1_ALGORITHM);
        mac.init(signingKey);
        return toHexString(mac.doFinal(data.getBytes()));
    }

    /**
     * The signed plain string always names POST, and the same timestamp goes into both the signed
     * string and the header.
     */
    String getAuthorization(String packageName, String secret, String url, String json_data) {
        // DATETIME
        String timestamp = NewtonUtils.getCurrentTimestampUTC();
        // URL
        String plain = getPlain(url, "POST", json_data, timestamp);
        // SIGN WITH SECRET-KEY
        String signature = getSignature(plain, secret);


        // AUTHORIZATION STRING
        String auth;
        if (this.distribution_group != null) {
            auth = String.format(Locale.UK,
                    "iPawn application_id=\"%s\", platform=\"%s\", group=\"%s\", signature=\"%s\", version=\"%s\", timestamp=\"%s\"",
                    packageName, "Android", this.distribution_group, signature, IPAWN_VERSION, timestamp);
        } else {
            auth = String.format(Locale.UK,
                    "iPawn application_id=\"%s\", platform=\"%s\", signature=\"%s\", version=\"%s\", timestamp=\"%s\"",
                    packageName, "Android", signature, IPAWN_VERSION, timestamp);
        }


        return auth;
    }

    public static boolean matchDistroRegex(String group) {
        boolean match = false;
        // Accepts 1 to 50 word characters, hyphens or dots. "beta-1.0" matches, while "beta group"
        // fails because of the space, and null returns false.
        String regex = "^[\\w\\-\\.]{1,50}$";
        if (group != null) {
            match = group.matches(regex);
        }
        return match;
    }
}
