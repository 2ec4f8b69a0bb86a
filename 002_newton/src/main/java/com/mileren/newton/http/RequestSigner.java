/*
 * Builds the Authorization header for each POST. buildAuthorizationHeader reads the current UTC
 * timestamp once, and buildSignatureBase joins host, path, method, body, query and that timestamp.
 * The result is signed with HMAC-SHA1 keyed by the secret. The application id, platform, optional
 * group, signature, version and timestamp are then formatted into one header value.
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
 * Class for creating the signed request with the right http headers
 */
class RequestSigner {
  private static final String logTag = RequestSigner.class.getCanonicalName();

  RequestSigner() {
    Log.v(logTag, "INIT");
  }

  private String buildSignatureBase(String url,
                                    String httpMethod,
                                    String body,
                                    String timestampUTC) {
    String rawRequestURI = "";
    String host = "";
    String query = "";
    // On a malformed URL the exception is only printed, so host, path and query stay empty strings
    // and signing continues.
    try {
      URL urlObject = new URL(url);
      host = urlObject.getHost();
      query = urlObject.getQuery();
      rawRequestURI = urlObject.getPath();
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (host == null) {
      throw new RuntimeException("Invalid parse! Host null! url=" + url);
    }

    if (rawRequestURI == null) {
      throw new RuntimeException("Invalid parse! Path null! url=" + url);
    }

    if (query == null) {
      query = "";
    }

    return host + rawRequestURI + "|" +
        httpMethod + "|" +
        body + "|" +
        query + "|" +
        timestampUTC;
  }

  private String computeSignature(String baseString, String keyString) {
    // Stays empty if HMAC fails, so the header then carries an empty signature rather than an
    // error.
    String result = "";
    try {
      result = hmacSha1(keyString, baseString);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  private String toHex(byte[] bytes) {
    Formatter formatter = new Formatter();
    for (byte b : bytes) {
      // Negative bytes format as their unsigned value, e.g. -1 as ff, so a 20-byte SHA-1 MAC
      // yields 40 hex characters.
      formatter.format("%02x", b);
    }
    return formatter.toString();
  }

  private String hmacSha1(String keyString, String data) throws SignatureException,
    NoSuchAlgorithmException, InvalidKeyException {
    // getBytes uses the platform default charset for both key and data, so non-ASCII input signs
    // differently under different charsets.
    SecretKeySpec signingKey = new SecretKeySpec(keyString.getBytes(), "HmacSHA1");
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(signingKey);
    byte[] rawHmac = mac.doFinal(data.getBytes());

    return toHex(rawHmac);
  }

  String buildAuthorizationHeader(String applicationPackageName,
                                  String secret,
                                  String url,
                                  String body,
                                  String distributionGroup) {

    String httpMethod = "POST";
    // Read once and used for both the signed base and the header field, so both carry the same
    // value.
    String timestampUTCStr = NewtonUtils.getCurrentTimestampUTC();

    String baseString = this.buildSignatureBase(url, httpMethod, body, timestampUTCStr);

    String signature = this.computeSignature(baseString, secret);

    String authHeader;

    // The group field is included only when it passes isValidIdentifier; otherwise it is left out
    // without any error.
    if (distributionGroup != null && isValidIdentifier(distributionGroup)) {
      authHeader = String.format(
              Locale.UK,
              "iPawn application_id=\"%s\"," +
                      " platform=\"%s\"," +
                      " group=\"%s\"," +
                      " signature=\"%s\"," +
                      " version=\"%s\"," +
                      " timestamp=\"%s\"",
              applicationPackageName,
              "Android",
              distributionGroup,
              signature,
              "2.1",
              timestampUTCStr);
    } else {
      authHeader = String.format(
              Locale.UK,
              "iPawn application_id=\"%s\"," +
                      " platform=\"%s\"," +
                      " signature=\"%s\"," +
                      " version=\"%s\"," +
                      " timestamp=\"%s\"",
              applicationPackageName,
              "Android",
              signature,
              "2.1",
              timestampUTCStr);
    }

    return authHeader;
  }

  public static boolean isValidIdentifier(String input) {
    boolean result = false;
    // One to fifty word characters, hyphens or dots: beta-1.2 passes, while an empty string, a
    // space or 51 characters fails.
    String pattern = "^[\\w\\-\\.]{1,50}$";

    if (input != null) {
      result = input.matches(pattern);
    }

    return result;
  }
}
