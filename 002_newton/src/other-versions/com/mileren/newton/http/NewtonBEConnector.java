package com.mileren.newton.http;

import android.content.Context;
import android.util.Base64;

import com.mileren.newton.BuildConfig;
import com.mileren.newton.Log;
import com.mileren.newton.MetaInfo;
import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonUtils;
import com.mileren.newton.configurations.ConfigManager;
import com.mileren.newton.exceptions.NewtonException;
import com.mileren.newton.exceptions.NewtonInitializationException;
import com.mileren.newton.exceptions.UserMetaInfoException;
import com.mileren.newton.exceptions.genericException;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.interfaces.IBasicResponseWithData;
import com.mileren.newton.interfaces.IMetaInfoCallBack;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs and posts JSON requests to the backend endpoints through one shared HttpClient. Each call
 * adds an Authorization header computed from the endpoint URL and the exact body string, so the
 * body must not change between signing and posting. Results go to the caller's callback. A null
 * callback is accepted everywhere, and the outcome is then only logged or dropped.
 */
public class NewtonBEConnector
{
    private final NewtonUtils utils;
    private String secret = null;
    private Context context = null;
    private static final String logTag = NewtonBEConnector.class.getCanonicalName();
    /**
     * A value of zero or less turns off the per-batch event cap in sendEvents.
     */
    private int maxEvents = BuildConfig.HTTPCLIENT_MAX_EVENTS_ACCEPTED;
    private HttpClient httpClient = null;
    private boolean sandboxMode = false;
    private RequestSigner requestSigner = null;
    private static NewtonBEConnector instance = null;


    /**
     * Package-private, so code outside the package gets instances only through getInstance.
     */
    NewtonBEConnector(Context context, String secret, boolean sandboxMode, NewtonUtils newtonUtils)
    {
        this.secret = secret;
        this.context = context;
        this.requestSigner = new RequestSigner(newtonUtils);
        this.httpClient = new HttpClient();
        this.utils=newtonUtils;
        this.sandboxMode = sandboxMode;
    }

    /**
     * Gets the Singleton instance of {@link com.mileren.newton.http.NewtonBEConnector}. Remember to call this method before using any other method of the API.
     *
     * @param context A non null {@link android.content.Context}. Application context.
     * @param secret  A non null {@link java.lang.String}. Application secret, assigned by the Newton backend when a developer creates an app for Newton.
     * @param sandboxMode  Whether the sandbox backend is used.
     * @param utils  Instance of {@link com.mileren.newton.NewtonUtils}.
     * @return an instance of {@link com.mileren.newton.http.NewtonBEConnector}.
     */
    public static NewtonBEConnector getInstance(Context context, String secret, boolean sandboxMode, NewtonUtils utils)
            throws NewtonInitializationException
    {

        // Only the first call builds the instance. Later calls return that instance and ignore
        // their context, secret, sandbox flag and utils.
        if (instance == null)
            instance = new NewtonBEConnector(context, secret,sandboxMode,utils);

        return instance;
    }

    /**
     * Check run before the event and login requests. A null context throws instead of returning
     * false. It is checked first because the connectivity test needs it. A null secret, a missing
     * client or no network logs the problem and returns false.
     */
    private boolean checkPreHttpRequestConditions()
    {
        if (this.context == null)
        {
            throw new genericException("Invalid context! Did you call getInstance()?");
        }

        if (this.secret == null)
        {
            Log.e(logTag, String.format("checkPreHttpRequestConditions(): Invalid newton_secret! Did you call getInstance()?"));
            return false;
        }

        if (this.httpClient == null)
        {
            Log.e(logTag, String.format("checkPreHttpRequestConditions(): internal error:this.client returned null!"));
            return false;
        }

        if (!utils.hasInternetConnection(this.context))
        {
            String msg = String.format("No internet connection available");
            Log.e(logTag, "onFailure: " + msg);
            return false;
        }

        return true;
    }

    /**
     * Each string must be the text of one complete JSON object. One malformed entry throws and no
     * array is returned, so the whole batch is dropped rather than partly sent. An empty list
     * gives an empty array, which sendEvents then rejects.
     */
    JSONArray toJsonArray(List<String> stringsListToSend) throws JSONException
    {
        JSONArray jArray = new JSONArray();

        for (String s : stringsListToSend)
        {
            jArray.put(new JSONObject(s));
        }

        return jArray;
    }

    /**
     * Checks run in a fixed order: preconditions, null data, empty batch, then the size cap. The
     * first failure reports through callback.onFailure and returns without sending any request.
     */
    private void sendEvents(JSONArray json_data, IHttpResponse callback)
    {
        if (checkPreHttpRequestConditions() != true)
        {
            Log.e(logTag, "checkPreHttpRequestConditions() failed.");
            if (callback != null)
            {
                callback.onFailure(new NewtonError(getClass().getName() + ".sendEvent: checkPreHttpRequestConditions error"));
            }
            return;
        }

        if (json_data == null)
        {
            Log.e(logTag, "onFailure: json_data is null!");
            if (callback != null)
            {
                callback.onFailure(new NewtonError(getClass().getName() + ".sendEvent: json_data is null!"));
            }
            return;
        }

        int eventsToSend = json_data.length();

        if (eventsToSend < 1)
        {
            Log.e(logTag, "onFailure: no events to send. Why this request?");
            if (callback != null)
            {
                callback.onFailure(new NewtonError(getClass().getName() + ".sendEvent: No events to send. Why this request?"));
            }
            return;
        }

        // The cap rejects the whole batch rather than splitting it. With a cap of 50, an array of
        // 51 events is refused and none of them are sent.
        if (this.maxEvents > 0 & eventsToSend > maxEvents)
        {
            Log.e(logTag, "onFailure: too much events to send in one single block!");
            if (callback != null)
            {
                callback.onFailure(new NewtonError(getClass().getName() + ".sendEvent: Too much events to send in one single block!"));
            }
            return;
        }

        String body = json_data.toString();
        try
        {
            // The payload goes out as UTF-8, as the content type below says; this round trip keeps
            // every character
            body = new String(body.getBytes("UTF-8"), "UTF-8");
        }
        catch (UnsupportedEncodingException ex) // Should never happen
        {
            Log.e(logTag, "checkDataAndSendEvents:UnsupportedEncodingException! " + body);
            if (callback != null)
            {
                callback.onFailure(new NewtonError(getClass().getName() + ".sendEvent: " + ex.getMessage()));
            }
            return;
        }

        String url = ConfigManager.getClientEndTrackBulkEndpoint(this.sandboxMode);

        // Signing uses the body after the round trip, which is the exact string posted below.
        String authorization = requestSigner.sign(this.context, this.secret, url, body);
        // The header is set on the shared client before every post because its value depends on
        // this URL and body.
        this.httpClient.addHeader("Authorization", authorization);
        this.httpClient.setContentType("application/json; charset=UTF-8");

        // Send POST request and wait for server response...
        this.httpClient.post(url, body, callback);
    }

    /**
     * Used to send a list of events from Newton to Newton analytics backend
     * @param eventsToSendList a list of {link java.lang.String}. Events to send
     * @param callback Callback to receive network result
     */
    public void sendEventFromStringList(List<String> eventsToSendList, IHttpResponse callback)
    {
        // A parse failure leaves json_data null. sendEvents then reports the error through the
        // callback, so this method does not throw.
        JSONArray json_data = null;
        try
        {
            json_data = toJsonArray(eventsToSendList);
        }
        catch (JSONException ex)
        {
            Log.i(logTag, "sendEventFromStringList:: JSONException!");
        }

        sendEvents(json_data, callback);
    }


    /**
     * Used to send Facebook Session Token to Newton to retrieve Newton Token
     * @param request authTokenRequest set with values required
     * @param callback Callback to receive network result
     */

    public void sendFacebookToken(AuthTokenRequest request, final IBasicResponseWithData callback)
    {
        if (checkPreHttpRequestConditions() != true)
        {
            Log.e(logTag, "checkPreHttpRequestConditions() failed.");
            if (callback != null)
            {
                callback.onFailure(new NewtonError("checkPreHttpRequestConditions() failed."));
            }
            return;
        }

        Log.d(logTag, "sendFacebookToken");

        String url = ConfigManager.getAuthEndIdentifyByFBApiUrl(this.sandboxMode);

        // The same request.toString() text is both signed and posted, so the two must match for
        // the signature to hold.
        String authorization = requestSigner.sign(this.context, this.secret, url, request.toString());
        this.httpClient.addHeader("Authorization", authorization);
        this.httpClient.setContentType("application/json; charset=UTF-8");

        // Send POST request and wait for server response...
        this.httpClient.post(url, request.toString(), new IHttpResponse()
        {
            @Override
            public void onSuccess(okhttp3.Response response) throws IOException
            {
                // ResponseBody.string() consumes the stream. The text is captured before close,
                // and only that copy reaches the callback.
                ResponseBody body = getResponseBody(response);
                if (body.contentType().toString().contains("application/json"))
                {

                    String responseData = body.string();
                    body.close();
                    if (callback != null)
                        callback.onSuccess(responseData);

                }else {
                    body.close();
                    if (callback != null)
                        callback.onFailure(new NewtonError("Not a valid JSON format"));
                }
            }

            @Override
            public void onFailure(okhttp3.Response response) throws IOException
            {
                NewtonError error = toNewtonError(response);
                if (callback != null)
                    callback.onFailure(error);
            }
            @Override
            public void onFailure(NewtonError error)
            {
                if (callback != null)
                    callback.onFailure(error);
            }
        });
    }

    /**
     * Used to send msisdn and PIN to Newton to retrieve Newton Token
     * @param request MSISDN PIN set with values required
     * @param callback Callback to receive network result
     */

    public void loginMsisdnPin(MsisdnPinRequest request, final IBasicResponseWithData callback)
    {
        if (checkPreHttpRequestConditions() != true)
        {
            Log.e(logTag, "checkPreHttpRequestConditions() failed.");
            if (callback != null)
            {
                callback.onFailure(new NewtonError("checkPreHttpRequestConditions() failed."));
            }
            return;
        }

        String url = ConfigManager.getAuthEndMsisdnLoginApiUrl(this.sandboxMode);

        String authorization = requestSigner.sign(this.context, this.secret, url, request.toString());
        this.httpClient.addHeader("Authorization", authorization);
        this.httpClient.setContentType("application/json; charset=UTF-8");

        // Send POST request and wait for server response...
        this.httpClient.post(url, request.toString(), new IHttpResponse()
        {
            @Override
            public void onSuccess(okhttp3.Response response) throws IOException
            {
                ResponseBody body = getResponseBody(response);
                if (body.contentType().toString().contains("application/json"))
                {

                    String responseData = body.string();
                    body.close();
                    if (callback != null)
                        callback.onSuccess(responseData);

                }
                else
                {
                    body.close();

                    if (callback != null)
                        callback.onFailure(new NewtonError("Not a valid JSON format"));

                }
            }

            @Override
            public void onFailure(okhttp3.Response response) throws IOException
            {
                NewtonError error = toNewtonError(response);
                if (callback != null)
                    callback.onFailure(error);
            }

            @Override
            public void onFailure(NewtonError error)
            {
                if (callback != null)
                    callback.onFailure(error);
            }
        });
    }

    /**
     * Used to send msisdn to Newton to retrieve PIN. To be used when the user does not know or forget his PIN.
     * @param request MSISDN set with values required
     * @param callback Callback to receive network result
     */

    public void forgotPin(MsisdnPinRequest request, final IBasicResponse callback)
    {
        if (checkPreHttpRequestConditions() != true)
        {
            Log.e(logTag, "checkPreHttpRequestConditions() failed.");
            if (callback != null)
            {
                callback.onFailure(new NewtonError("checkPreHttpRequestConditions() failed."));
            }
            return;
        }

        String url = ConfigManager.getAuthEndMsisdnForgotApiUrl(this.sandboxMode);

        String authorization = requestSigner.sign(this.context, this.secret, url, request.toString());
        this.httpClient.addHeader("Authorization", authorization);
        this.httpClient.setContentType("application/json; charset=UTF-8");

        // Send POST request and wait for server response...
        this.httpClient.post(url, request.toString(), new IHttpResponse()
        {
            @Override
            public void onSuccess(okhttp3.Response response) throws IOException
            {
                if (callback != null)
                    callback.onSuccess();
            }

            @Override
            public void onFailure(okhttp3.Response response) throws IOException
            {
                NewtonError error = toNewtonError(response);
                if (callback != null)
                    callback.onFailure(error);
            }

            @Override
            public void onFailure(NewtonError error)
            {
                if (callback != null)
                    callback.onFailure(error);
            }
        });
    }

    /**
     * Used to retrieve user metainfo from Newton server
     * @param request UserMetainfo set with values required
     * @param callback Callback to receive network result
     */
    public void getUserMetaInfo(GetUserMetaInfoRequest request, final IMetaInfoCallBack callback)
    {
        if (checkPreHttpRequestConditions() != true)
        {
            Log.e(logTag, "getUserMetaInfo(): checkPreHttpRequestConditions failed.");
            if (callback != null)
                callback.onFailure(new UserMetaInfoException("Connection troubles"));

            return;
        }

        // The full request body goes to the debug log.
        Log.d(logTag, "getUserMetaInfo: request=" + request);

        String url = ConfigManager.getUserMetaInfoApiUrl(this.sandboxMode);
        String authorization = requestSigner.sign(this.context, this.secret, url, request.toString());

        this.httpClient.addHeader("Authorization", authorization);
        this.httpClient.setContentType("application/json; charset=UTF-8");

        // Send POST request and wait for server response...
        this.httpClient.post(url, request.toString(), new IHttpResponse()
        {
            @Override
            public void onSuccess(okhttp3.Response response) throws IOException
            {

                ResponseBody body = getResponseBody(response);

                if (body.contentType().toString().contains("application/json"))
                {
                    // A null result from fromJsonString is reported as an invalid metainfo format,
                    // not as a JSON error.
                    GetUserMetaInfoResponse newtonResponse = GetUserMetaInfoResponse.fromJsonString(body.string());
                    body.close();

                    if (newtonResponse != null)
                    {
                        // On success the caller gets a MetaInfo built from the parsed response's
                        // JSON, not the raw text.
                        if (callback != null)
                            callback.onSuccess(new MetaInfo(newtonResponse.toJson()));
                    }
                    else
                    {
                        body.close();

                        if (callback != null)
                            callback.onFailure(new UserMetaInfoException("Not a valid User Metainfo format"));
                    }
                }
                else
                {
                    body.close();
                    if (callback != null)
                        callback.onFailure(new UserMetaInfoException("Not a valid JSON format"));
                }
            }

            // The error response body is not read here. The caller gets a fixed message without
            // the status code.
            @Override
            public void onFailure(okhttp3.Response response)
            {

                if (callback != null)
                {
                    callback.onFailure(new UserMetaInfoException("Status code error:"));
                }

            }

            @Override
            public void onFailure(NewtonError error)
            {
                if (callback != null)
                {
                    // Transport errors are rewrapped as UserMetaInfoException and keep only the
                    // message.
                    callback.onFailure(new UserMetaInfoException(error.getMessage()));
                }
            }
        });
    }

    /**
     * Used to retrieve a valid Newton Token executing the refresh token logic
     * @param request RefreshTokenRequest set with the token we want refresh.
     * @param callback Callback to receive network result
     * @throws com.mileren.newton.exceptions.NewtonException
     */

    public void refreshNewtonToken(RefreshTokenRequest request, final IBasicResponseWithData callback) throws NewtonException
    {
        // No precondition check runs before this request, so context, secret and connectivity are
        // not verified. The same holds for deleteUser, registerPushDevice and rawPost.
        String url = ConfigManager.getAuthEndRefreshTokenApiUrl(this.sandboxMode);

        String authorization = requestSigner.sign(this.context, this.secret, url, request.toString());
        this.httpClient.addHeader("Authorization", authorization);
        this.httpClient.setContentType("application/json; charset=UTF-8");

        // Send POST request and wait for server response...
        this.httpClient.post(url, request.toString(), new IHttpResponse()
        {
            @Override
            public void onSuccess(okhttp3.Response response) throws IOException
            {
                ResponseBody body = getResponseBody(response);
                if (body.contentType().toString().contains("application/json"))
                {
                    String responseData = body.string();
                    body.close();
                    if (callback != null)
                        callback.onSuccess(responseData);
                }
                else
                {
                    body.close();
                    if (callback != null)
                        callback.onFailure(new NewtonError("Not a valid JSON format"));
                }
            }

            @Override
            public void onFailure(okhttp3.Response response) throws IOException
            {
                NewtonError error = toNewtonError(response);
                if (callback != null)
                    callback.onFailure(error);
            }

            @Override
            public void onFailure(NewtonError error)
            {
                if (callback != null)
                    callback.onFailure(error);
            }
        });
    }

    /**
     * Used to delete a Newton user.
     * @param request DeleteUserRequest
     * @param callback Callback to receive network result
     * @throws com.mileren.newton.exceptions.NewtonException
     */

    public void deleteUser(DeleteUserRequest request, final IBasicResponse callback) throws NewtonException
    {
        String url = ConfigManager.getAuthEndDeleteUserApiUrl(this.sandboxMode);

        String authorization = requestSigner.sign(this.context, this.secret, url, request.toString());
        this.httpClient.addHeader("Authorization", authorization);
        this.httpClient.setContentType("application/json; charset=UTF-8");

        // Send POST request and wait for server response...
        this.httpClient.post(url, request.toString(), new IHttpResponse()
        {
            @Override
            public void onSuccess(okhttp3.Response response) throws IOException
            {
                // Reading the body for the log consumes it. The callback gets only a bare success
                // signal.
                String msg = String.format("onSuccess: statusCode=%d, responseBody=%s", response.code(), response.body().string());
                Log.v(logTag, msg);

                if (callback != null)
                    callback.onSuccess();
            }

            @Override
            public void onFailure(okhttp3.Response response) throws IOException
            {
                NewtonError error = toNewtonError(response);
                if (callback != null)
                    callback.onFailure(error);
            }

            @Override
            public void onFailure(NewtonError error)
            {
                if (callback != null)
                    callback.onFailure(error);
            }
        });
    }

    /**
     * Used to register a push token to Newton backend for the current device.<br> Useful to receive push notification from Newton backend.
     * @param request PushRegistrationRequest with values required
     * @param callback Callback to receive network result
     */
    public void registerPushDevice(PushRegistrationRequest request, final IBasicResponse callback)
    {
        String url = ConfigManager.getClientEndPushNotificationEndpoint(this.sandboxMode);

        String authorization = requestSigner.sign(this.context, this.secret, url, request.toString());
        this.httpClient.addHeader("Authorization", authorization);
        this.httpClient.setContentType("application/json; charset=UTF-8");

        // Send POST request and wait for server response...
        this.httpClient.post(url, request.toString(), new IHttpResponse()
        {
            @Override
            public void onSuccess(okhttp3.Response response) throws IOException
            {
                // The body is read only for logging. The caller is told of success without any
                // data.
                String msg = String.format("onSuccess: statusCode=%d, responseBody=%s", response.code(), response.body().string());
                Log.v(logTag, msg);

                if (callback != null)
                    callback.onSuccess();
            }

            @Override
            public void onFailure(okhttp3.Response response) throws IOException
            {
                NewtonError error = toNewtonError(response);
                if (callback != null)
                    callback.onFailure(error);
            }

            @Override
            public void onFailure(NewtonError error)
            {
                if (callback != null)
                    callback.onFailure(error);
            }
        });
    }


    /**
     * Used to execute a raw POST request to Newton backend
     * @param webServiceEndpointUrl Url of the webservice to call
     * @param jsonBody Body of the request containing required params
     * @param callback Callback to receive network result
     */

    public void rawPost(String webServiceEndpointUrl, String jsonBody, final IBasicResponseWithData callback)
    {
        // The caller supplies the full URL. It is signed exactly as given and then posted to
        // unchanged.
        String authorization = requestSigner.sign(this.context, this.secret, webServiceEndpointUrl, jsonBody);
        this.httpClient.addHeader("Authorization", authorization);
        this.httpClient.setContentType("application/json; charset=UTF-8");

        // Send POST request and wait for server response...
        this.httpClient.post(webServiceEndpointUrl, jsonBody, new IHttpResponse()
        {
            @Override
            public void onSuccess(okhttp3.Response response) throws IOException
            {
                ResponseBody body = getResponseBody(response);
                if (body.contentType().toString().contains("application/json"))
                {
                    String responseData = body.string();
                    body.close();
                    if (callback != null)
                        callback.onSuccess(responseData);
                }
                else
                {
                    body.close();
                    if (callback != null)
                        callback.onFailure(new NewtonError("Not a valid JSON format"));
                }
            }

            @Override
            public void onFailure(okhttp3.Response response) throws IOException
            {
                NewtonError error = toNewtonError(response);
                if (callback != null)
                    callback.onFailure(error);
            }

            @Override
            public void onFailure(NewtonError error)
            {
                if (callback != null)
                    callback.onFailure(error);
            }
        });
    }

    /**
     * Used to get the UrApi URL to subscribe the user through the MSISDN recognition flow
     * @param imsi IMSI of the SIM. Null if the SIM is not available
     * @param callback Callback to receive network result
     */
    public void subscribeUrlRedirection(String imsi, final IBasicResponseWithData callback)
    {
        // Two-step flow. The first endpoint answers either with JSON, passed straight to the
        // callback, or with an HTML page. The page's bytes are then forwarded to bodyUrl, and that
        // endpoint's JSON answer goes to the callback.
        final String url = ConfigManager.getAuthEndMsisdnUrApiUrl(this.sandboxMode);
        final String bodyUrl = ConfigManager.getAuthEndMsisdnBodyRecognitionApiUrl(this.sandboxMode);

        // With a null or empty IMSI, the body is an empty JSON object.
        String params = "{}";
        if (imsi != null && imsi.length()!=0)
        {
            params = "{\"imsi\":" + imsi + "}";
        }
        // The signature covers the body that is posted.
        final String authorization = requestSigner.sign(this.context, this.secret, url, params);
        this.httpClient.addHeader("Authorization", authorization);
        this.httpClient.setContentType("application/json; charset=UTF-8");

        this.httpClient.post(url, params, new IHttpResponse()
        {
            @Override
            public void onSuccess(okhttp3.Response response) throws IOException
            {
                final ResponseBody body = getResponseBody(response);
                if (body.contentType().toString().contains("application/json"))
                {
                    String responseData = body.string();
                    body.close();
                    if (callback != null)
                        callback.onSuccess(responseData);
                }
                else if (body.contentType().toString().contains("text/html"))
                {
                    // The operator's HTML page is forwarded Base64-encoded to the body recognition endpoint
                    String rawFlowParams = "{\"mno_response\":\"" + new String(Base64.encode(body.bytes(), Base64.URL_SAFE | Base64.NO_WRAP)) + "\"}";
                    // The page bytes are already copied into rawFlowParams, so the first body can
                    // close before the second request starts.
                    body.close();

                    // The second post sets its headers again on the shared client, with a signature
                    // of its own URL and body.
                    httpClient.addHeader("Authorization", requestSigner.sign(context, secret, bodyUrl, rawFlowParams));
                    httpClient.setContentType("application/json; charset=UTF-8");

                    // Send POST request and wait for server response...
                    httpClient.post(bodyUrl, rawFlowParams, new IHttpResponse()
                    {
                        @Override
                        public void onSuccess(okhttp3.Response response) throws IOException
                        {
                            ResponseBody body = getResponseBody(response);
                            if (body.contentType().toString().contains("application/json"))
                            {
                                String responseData = body.string();
                                body.close();
                                if (callback != null)
                                    callback.onSuccess(responseData);
                            }
                            else
                            {
                                body.close();
                                if (callback != null)
                                    callback.onFailure(new NewtonError("Not a valid JSON format"));
                            }
                        }

                        @Override
                        public void onFailure(okhttp3.Response response) throws IOException
                        {
                            NewtonError error = toNewtonError(response);
                            if (callback != null)
                                callback.onFailure(error);
                        }

                        @Override
                        public void onFailure(NewtonError error)
                        {
                            if (callback != null)
                                callback.onFailure(error);
                        }
                    });
                }
                else
                {
                    body.close();
                    if (callback != null)
                        callback.onFailure(new NewtonError("Not a valid JSON format"));
                }
            }

            @Override
            public void onFailure(okhttp3.Response response) throws IOException
            {
                NewtonError error = toNewtonError(response);
                if (callback != null)
                    callback.onFailure(error);
            }

            @Override
            public void onFailure(NewtonError error)
            {
                if (callback != null)
                    callback.onFailure(error);
            }
        });

    }

    /**
     * Creates a {@link com.mileren.newton.NewtonError} from the {@link okhttp3.Response} passed as parameter
     * @param response HTTP response
     * @return NewtonError
     * @throws IOException
     */
    private NewtonError toNewtonError(okhttp3.Response response) throws IOException
    {
        // Consumes the response body to use it as the error message. The HTTP status code is kept
        // in both branches.
        if(response.body()!=null) return new NewtonError(response.code(), response.body().string());


        return new NewtonError(response.code(), "Wrong status code");

    }

    /**
     * Returns null when the response has no body.
     */
    private  ResponseBody getResponseBody(okhttp3.Response response)
    {
        if(response.body()!=null)
        {
            return response.body();
        }
        return null;
    }

}
