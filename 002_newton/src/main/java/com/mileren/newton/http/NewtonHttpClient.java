/*
 * Sends POST requests asynchronously with OkHttp and turns each outcome into an IConnectorCallback
 * call. A caller first sets headers and the content type on the instance, then calls sendRequest.
 * buildRequest copies the stored headers plus a User-Agent into a POST, and enqueueRequest hands
 * it to one OkHttp client shared through a static field. Responses with codes below 299 go to the
 * endpoint for parsing; other codes and transport errors become NewtonError failures.
 */
package com.mileren.newton.http;

import com.mileren.newton.BuildConfig;
import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonUtils;
import com.mileren.newton.http.endpoint.NewtonEndpoint;
import com.mileren.newton.logger.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Class that performs http request
 */
class NewtonHttpClient {
  private static final String logTag = NewtonHttpClient.class.getCanonicalName();

  private NewtonUtils utils = null;

  private String mediaType = null;

  /**
   * Headers persist between requests on this instance, and each entry is sent again until it is
   * replaced.
   */
  private HashMap<String, String> headers = new HashMap<>();
  /**
   * Static, so every instance shares it; each constructor call builds a new client and replaces
   * the one all instances use.
   */
  private static OkHttpClient client;

  private static String defaultHost = "backend.example";

  NewtonHttpClient() {

    // Redirects, including between HTTP and HTTPS, are followed automatically, and one timeout in
    // milliseconds applies to connect, read and write.
    OkHttpClient.Builder builder = new OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)

        .connectTimeout(BuildConfig.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)

        .readTimeout(BuildConfig.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
        .writeTimeout(BuildConfig.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
        ;

    // Added as a network interceptor, so it runs once per hop of a redirect chain and has an open
    // connection to report.
    builder.addNetworkInterceptor(new RedirectLoggingInterceptor());

    client = builder.build();

  }

  HashMap<String,String> getHeaders() {
    return this.headers;
  }

  /**
   * Set the http request content type
   */
  public void setContentType(String contentType) {
    MediaType type = MediaType.parse(contentType);

    if (type != null) {
      this.mediaType = type.toString();
    } else {
      this.mediaType = null;
    }
  }

  /**
   * Add a http header, replacing any previous value
   */
  public void addHeader(String header, String value) {
    if (headers == null) {
      headers = new HashMap<>();
    }

    if (headers.containsKey(header)) {
      headers.remove(header);
    }

    headers.put(header, value);
  }


  /**
   * Build the http request, enqueue it and handle the result
   *
   * @param url      the URL to send the request
   * @param body     the parameters to be sent
   * @param endpoint passed to get the result parsed to NewtonServerResponse
   * @param callback callback function to return the parsed result
   */
  public void sendRequest(String url,
                          String body,
                          final NewtonEndpoint endpoint,
                          final IConnectorCallback callback) {

    Request request;
    request = buildRequest(url, body);

    Log.d(logTag, String.format(Locale.UK, "Sending request %n%s %n%s %n%s %n%s",
        "Method: " + request.method(),
        "Url: " + request.url(),
        "Headers: " + request.headers(),
        "Body: " + body));

    enqueueRequest(request, endpoint, callback);

  }

  private Request buildRequest(String url, String body) {
    RequestBody requestBody = RequestBody.create(MediaType.parse(this.mediaType), body);
    Request.Builder builder = new Request.Builder();

    for (String headerKey : this.getHeaders().keySet()) {
      builder.addHeader(headerKey, this.getHeaders().get(headerKey));
    }

    builder.addHeader("User-Agent", NewtonUtils.getUserAgent());

    return builder.url(url).post(requestBody).build();
  }

  private void enqueueRequest(Request request,
                              final NewtonEndpoint endpoint,
                              final IConnectorCallback callback) {
    // enqueue returns at once and OkHttp calls back on one of its own threads, so callback methods
    // must not assume the caller's thread.
    client.newCall(request).enqueue(new Callback() {

      @Override
      public void onFailure(Call call, IOException e) {
        String message = (e.getMessage() != null) ? e.getMessage() : "Http Error Call";

        callback.onFailure(new NewtonError(message, null));
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // Any code below 299 counts as success, e.g. 200 or 204; 299, a 404 or a 500 reaches
        // onFailure with the response attached.
        if (response.code() < 299) {
          handleResponse(response, endpoint, callback);
        } else {
          callback.onFailure(new NewtonError("performHttpRequestAsync onResponse Failure ", response));
        }
      }
    });
  }

  public void handleResponse(Response response, NewtonEndpoint endpoint, IConnectorCallback callback)
      throws IOException {
    try {
      // An exception from parsing, or from the callback's own onSuccess, is turned into onFailure
      // carrying the message and the response.
      callback.onSuccess(endpoint.returnServerResponse(response));
    } catch (Exception e) {
      callback.onFailure(new NewtonError(e.getMessage(), response));
    }
  }
}
