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
 * Class that takes care about HTTP requests needed for newton functioning
 */
class HttpComponent {

    /**
     * debugging tag
     */
    private static final String TAG = HttpComponent.class.getCanonicalName();

    private NewtonUtils newtonUtils = null;

    /**
     * Content type header for HTTP
     */
    private String content_type = null;

    /**
     * The overall headers for HTTP requests
     */
    private HashMap<String, String> headers = new HashMap<>();


    /**
     * The sharedInstance for this http handler
     */
    private static OkHttpClient okHttpClient;
    private static String NEWTON_DOMAIN = "newton.example";


    /**
     * single constructor
     */
    HttpComponent() {

        // chaining call methods
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                                                .followRedirects(true)
                                                .followSslRedirects(true)
                                                .connectTimeout(BuildConfig.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                                                .retryOnConnectionFailure(true)
                                                .readTimeout(BuildConfig.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                                                .writeTimeout(BuildConfig.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                                            ;

        // Registered as a network interceptor, so it runs once per network request, including each
        // redirect hop, and has a live connection to read the remote address from.
        builder.addNetworkInterceptor(new NetworkInterceptor());

        // The client is static, so each construction replaces it and every instance then uses the
        // client built last.
        okHttpClient = builder.build();
    }

    /**
     * Method that gets headers (for Http Call)
     *
     * @return headers
     */
    HashMap<String, String> getHeaders() {
        return headers;
    }

    /**
     * Sets content type
     *
     * @param contentType
     */
    public void setContentType(String contentType) {
        // MediaType.parse returns null for text it cannot parse, which clears the stored type
        // instead of keeping a bad value.
        MediaType contentTypeResolved = MediaType.parse(contentType);
        if (contentTypeResolved != null) this.content_type = contentTypeResolved.toString();
        else this.content_type = null;
    }

    /**
     * Returns content type
     *
     * @return contet type
     */
    String getContentType() {
        return content_type;
    }

    /**
     * Adds a header to Header hashmap
     *
     * @param key   header name
     * @param value header value
     */
    public void addHeader(String key, String value) {
        if (headers == null)
            headers = new HashMap<>();

        // Each header name keeps a single value; a later call for the same key replaces the
        // earlier one.
        if (headers.containsKey(key)) {
            headers.remove(key);
        }
        headers.put(key, value);
    }

    /**
     * Blocks the calling thread until the server answers. The caller owns the returned Response
     * and must close it.
     */
    public Response syncPost(String url, String body) throws IOException {
        Request request = preparePostRequest(url, body);

        return okHttpClient.newCall(request).execute();
    }

    public Response syncGet(String url) throws IOException {
        Request request = prepareGetRequest(url);

        return okHttpClient.newCall(request).execute();
    }

    /**
     * Method that handles post call to server
     *
     * @param url      where to send request
     * @param body     request body
     * @param endpoint who call method
     * @param cb       Callback
     */
    public void post(String url, String body, final NewtonEndpoint endpoint, final IConnectorCallback cb) {

        // Logs the request and queues it, then returns without waiting; the result arrives later
        // through cb.
        Request request = preparePostRequest(url, body);

        Log.d(TAG, String.format(Locale.UK, "Sending request %n%s %n%s %n%s %n%s",
                "Method: " + request.method(),
                "Url: " + request.url(),
                "Headers: " + request.headers(),
                "Body: " + body));

        performHttpRequestAsync(request, endpoint, cb);

    }

    /**
     * Method that handles get call to server
     *
     * @param url      where to send request
     * @param endpoint who call method
     * @param cb       Callback
     */
    public void get(String url, final NewtonEndpoint endpoint, final IConnectorCallback cb) {

        Request request = prepareGetRequest(url);

        Log.d(TAG, String.format(Locale.UK, "Sending request %n%s %n%s %n%s",
                "Method: " + request.method(),
                "Url: " + request.url(),
                "Headers: " + request.headers()));

        performHttpRequestAsync(request, endpoint, cb);

    }

    /**
     * Prepares a post request with passed url, body and header previously setted
     *
     * @param url
     * @return http request
     */
    private Request preparePostRequest(String url, String body) {

        // getting media type from content type
        MediaType JSON = MediaType.parse(content_type);

        // building request body
        RequestBody requestBody = RequestBody.create(JSON, body);

        // building and configuring request
        Request request;
        Request.Builder bld = new Request.Builder();

        // adding headers
        for (String s : getHeaders().keySet()) {
            // Builder.addHeader appends rather than replaces, so custom headers are added first
            // and User-Agent after them.
            bld.addHeader(s, getHeaders().get(s));
        }
        bld.addHeader("User-Agent", NewtonUtils.getUserAgent());
        request = bld.url(url).post(requestBody).build();

        return request;

    }

    /**
     * Prepares a get request with passed url and header previously setted
     *
     * @param url
     * @return http request
     */
    private Request prepareGetRequest(String url) {

        // building and configuring request
        Request request;
        Request.Builder bld = new Request.Builder();
        // adding headers
        for (String s : getHeaders().keySet()) {
            bld.addHeader(s, getHeaders().get(s));
        }
        bld.addHeader("User-Agent", NewtonUtils.getUserAgent());
        request = bld.url(url).get().build();

        return request;
    }

    /**
     * Runs the call on OkHttp's dispatcher threads, so cb is invoked on a background thread, not
     * the caller's.
     */
    private void performHttpRequestAsync(final Request request, final NewtonEndpoint endpoint, final IConnectorCallback cb) {
        // Execute request

        okHttpClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // IOException messages may be null, so a fixed text keeps the NewtonError
                        // message non-null.
                        String message = (e.getMessage() != null) ? e.getMessage() : "Http Error Call";
                        cb.onFailure(new NewtonError(message));
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {

                        // Codes below 299 go to the endpoint's response parsing; all others, 299
                        // included, go to its error parsing. Redirects have already been followed
                        // by the client.
                        if (response.code() < 299) {
                            manageSuccessResponses(response, endpoint, cb);
                        } else {
                            manageFailureResponses(response, endpoint, cb);
                        }
                    }
                });

    }

    /**
     * Method that manage http call with error response
     *
     * @param endpoint who send request
     * @param cb       Callback
     */
    public void manageFailureResponses(okhttp3.Response response, final NewtonEndpoint endpoint, final IConnectorCallback cb) throws IOException {
        NewtonError newtonResponse = endpoint.returnServerError(response);
        cb.onFailure(newtonResponse);
    }

    /**
     * Method that manage http call with success response
     *
     * @param endpoint who send request
     * @param cb       Callback
     */
    public void manageSuccessResponses(okhttp3.Response response, final NewtonEndpoint endpoint, final IConnectorCallback cb) throws IOException {
        NewtonServerResponse newtonResponse;
        // A parse failure is turned into a NewtonError and reported through onFailure instead of
        // propagating to OkHttp.
        try {
            newtonResponse = endpoint.returnServerResponse(response);
            cb.onSuccess(newtonResponse);
        } catch (Exception ex) {
            cb.onFailure(new NewtonError(ex.getMessage()));
        }

    }

}
