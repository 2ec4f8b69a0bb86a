package com.mileren.newton.http;

import com.mileren.newton.BuildConfig;
import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonUtils;
import com.mileren.newton.http.endpoint.NewtonEndpoint;
import com.mileren.newton.http.endpoint.NewtonEndpointFactory;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.logger.Log;

import java.util.Locale;

/**
 * Class that manages the connection to Newton server. It provides the pre-body checks to make sure
 * that client credentials and http parameters are correctly set before sending data across the
 * wire. Through the interface methods, it receives an Endpoint type and the http body to be sent
 * in the request. Internally, it calls the proper Endpoint object method to perform error checks
 * on the input body, then sets up the correct http headers and performs the http
 * request to the backend
 */
public class NewtonConnector {
  private String secret = null;
  private String applicationPackageName = null;
  private RequestSigner requestSigner = null;
  private NewtonHttpClient httpClient = null;
  private NewtonUtils utils;
  private NewtonEndpointFactory endpointFactory = null;
  private boolean sandboxMode = false;
  private static final String logTag = NewtonConnector.class.getCanonicalName();

  private int maxEventsAccepted = BuildConfig.HTTPCLIENT_MAX_EVENTS_ACCEPTED;

  private String contentType = "application/json; charset=UTF-8";
  private String authHeaderName = "Authorization";
  private String distributionGroup = null;

  public NewtonConnector(String application_package_name,
                         String secret,
                         boolean isSandboxMode,
                         NewtonUtils utils) {
    Log.v(logTag, "INIT");

    this.applicationPackageName = application_package_name;
    this.secret = secret;
    this.sandboxMode = isSandboxMode;
    this.utils = utils;
    // Read from the manifest at construction; setDistributionGroup can replace it later. Null
    // means no group is sent in the Authorization header.
    this.distributionGroup = utils.getMetadataFromManifest("distribution_group");

    requestSigner = new RequestSigner();
    httpClient = new NewtonHttpClient();

    endpointFactory = new NewtonEndpointFactory();
  }

  /**
   * Check if all the indispensable data are set up to preform a correct http request. If a
   * data errors happen, throws RuntimeException
   *
   * @return false if an recoverable error happen
   */
  private boolean checkPreHttpRequestConditions() {
    // A missing package name throws instead of returning false, so it escapes sendAsyncPost rather
    // than reaching the callback.
    if (applicationPackageName == null) {
      throw new RuntimeException
              ("Invalid context! Did you call getInstance()?");
    }

    if (secret == null) {
      String message = String.format(Locale.UK,
              "checkPreHttpRequestConditions(): Invalid newton_secret! Did you call getInstance()?");
      Log.e(logTag, message);
      return false;
    }
    if (httpClient == null) {
      String message = String.format(Locale.UK,
              "checkPreHttpRequestConditions(): internal error:this.client returned null!");
      Log.e(logTag, message);

      return false;
    }
    if (!(utils.hasInternetConnection())) {
      String message = String.format(Locale.UK,
          "No internet connection available");
      Log.e(logTag, "onFailure: " + message);

      return false;
    }

    return true;
  }

  /**
   * Check the body through the proper Endpoint object, sign the request with the client
   * credentials if http parameters are ok and issue an async request. Will return the request
   * result by calling the callback interface.
   *
   * @param etype            Endpoint type
   * @param bodyObject       the body to be sent
   * @param connectorCallback the callback interface
   */
  public void sendAsyncPost(NewtonEndpointType etype,
                            Object bodyObject,
                            final IConnectorCallback connectorCallback) {

    // Without a callback there is nowhere to report a result, so nothing is sent. Each later early
    // exit calls the callback exactly once and returns.
    if (connectorCallback == null) {
      Log.e(logTag, "IConnector callback must not be null");
      return;
    }

    if (!checkPreHttpRequestConditions()) {
      connectorCallback.onFailure(new NewtonError("No internet connection", null));
      return;
    }

    NewtonEndpoint endpoint = endpointFactory.getEndpoint(etype, sandboxMode);

    String bodyString;

    try {
      // checkBody validates and serialises the body. Any exception it throws reaches the callback
      // as a NewtonError with the same message.
      bodyString = endpoint.checkBody(bodyObject);
    } catch(Exception exception) {
      connectorCallback.onFailure(new NewtonError(exception.getMessage(), null));
      return;
    }

    // The signature covers this exact body string and URL, so both must be sent unchanged below.
    String signature = requestSigner.buildAuthorizationHeader(applicationPackageName, secret,
        endpoint.getUrl(), bodyString, this.distributionGroup);

    // physically include auth header
    this.httpClient.addHeader(authHeaderName, signature);
    this.httpClient.setContentType(contentType);
    // buildRequest reads the header map and content type stored on httpClient, so the two calls
    // above must come first. The Authorization value replaces the one left by the previous call.
    this.httpClient.sendRequest(endpoint.getUrl(), bodyString, endpoint, connectorCallback);
  }

  /**
   * If this is set, a distribution group will be used
   */
  public void setDistributionGroup(String distributionGroup) {
    this.distributionGroup = distributionGroup;
  }

  public String getDistributionGroup() {
    // sendAsyncPost reads the field directly, so a null group leaves the group out of the header
    // rather than sending "__DEFAULT__".
    if (distributionGroup != null) {
      return distributionGroup;
    }

    return "__DEFAULT__";
  }

}
