/*
 * Maps each NewtonEndpointType to a new anonymous NewtonEndpoint whose URL comes from a
 * ConfigManager getter, chosen by the isSandbox flag. Each endpoint carries three overrides.
 * checkBody validates an outgoing body and serializes it to a String. returnServerResponse turns
 * an okhttp Response into a NewtonServerResponse or one of its JSON or HTML subclasses.
 * returnServerError wraps a Response in a NewtonError tagged with the type's name. Checks fail by
 * throwing plain Exceptions built from the err_ messages, and responses are read once through
 * parseResponseBody before their required fields are checked.
 */
package com.mileren.newton.http.endpoint;

import com.mileren.newton.NewtonError;
import com.mileren.newton.configurations.ConfigManager;
import com.mileren.newton.http.NewtonServerHtmlResponse;
import com.mileren.newton.http.NewtonServerJsonResponse;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.logger.Log;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every getEndpoint call creates a fresh endpoint, and the private check
 * helpers read only their arguments. One factory can therefore serve any number of calls in any
 * order.
 */
public class NewtonEndpointFactory {

    /**
     * Prefix for a missing or blank field; checkFieldsPresent and checkFieldsNotBlank append the
     * field name. For example, a body lacking email fails with "Wrong body missing: email". The
     * user-delete handler throws it with nothing appended.
     */
    public static final String err_wrong_body = "Wrong body missing: ";
    /**
     * Thrown by checkNotNullBody and by both body-type checks when the body is null. On the
     * response side it also appears when parseResponseBody returned null because the reply text
     * was not a readable JSON object.
     */
    public static final String err_missing_body = "Unexpected Null body";
    /**
     * The expected class name is appended directly, so a request that is not a JSONObject fails
     * with "Unexpected body type must be a JsonJSONObject".
     */
    public static final String err_type_body = "Unexpected body type must be a Json";

    public NewtonEndpointFactory() {
    }

    /**
     * Builds the endpoint for type, passing isSandbox straight to that case's ConfigManager URL
     * getter. Each call returns a new anonymous subclass, so no two callers share an endpoint
     * instance. A type that matches no case leaves the result null. A null type makes the enum
     * switch throw NullPointerException before any case runs.
     */
    public NewtonEndpoint getEndpoint(NewtonEndpointType type, final boolean isSandbox) {
        // Stays null unless one of the cases below assigns it; it is returned as is at the end.
        NewtonEndpoint endpoint = null;

        switch (type) {
            // Requires user_id, session_id and device_info as non-blank strings, but only the
            // presence of variables. The value of variables may therefore be any JSON type, empty
            // or not.
            case ABTEST:
                endpoint = new NewtonEndpoint(ConfigManager.getClientEndABTestSetupEndpoint(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        JSONObject requestBody = (JSONObject) body;
                        // Used alone, checkFieldsNotBlank also covers absence: getString throws
                        // for a missing key, and that is reported as err_wrong_body plus the field
                        // name.
                        checkFieldsNotBlank(requestBody, "user_id");
                        checkFieldsNotBlank(requestBody, "session_id");
                        checkFieldsNotBlank(requestBody, "device_info");
                        // variables is tested with has only, so a body with "variables": {} or
                        // "variables": [] passes.
                        checkFieldsPresent(requestBody, "variables");

                        try {
                            // toString(1) pretty-prints with a one-space indent. A JSONException
                            // from serialization is rethrown as a plain Exception that carries
                            // only the message, so every failure leaves checkBody as the same
                            // exception type.
                            return requestBody.toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {
                        // parseResponseBody yields null for unreadable or non-object text, and the
                        // next check turns that into err_missing_body. Beyond the body being a
                        // JSON object, no fields are required.
                        JSONObject resultBody = parseResponseBody(response.body());

                        /* Check if all fields are ok */
                        checkNotNullBody(resultBody);

                        /* return the right response class*/
                        return new NewtonServerJsonResponse(response.code(), resultBody);
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        // The tag names the endpoint type so errors from different endpoints can
                        // be told apart. The Response is handed to NewtonError as is.
                        return new NewtonError("ABTEST returnServerError", response);
                    }
                };
                break;
            // The only case whose request body must be a JSONArray rather than a JSONObject.
            case EVENTS_TRACK_BULK:
                endpoint = new NewtonEndpoint(ConfigManager.getClientEndTrackBulkEndpoint(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        // Requires a non-empty array whose first element is a JSONObject. Later
                        // elements are not inspected, so an array like [{"a":1}, 5] passes.
                        checkJsonArrayBody(body);

                        try {
                            return ((JSONArray) body).toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {
                        // 204 No Content and 205 Reset Content carry no body, so for them the
                        // handler skips parsing and returns a bare response holding only the code.
                        // Any other code, for example 200, needs a JSON object body, or parsing
                        // yields null and checkNotNullBody throws.
                        if ((response.code() != 204) && (response.code() != 205)) {
                            JSONObject resultBody = parseResponseBody(response.body());

                        /* Check if all fields are ok */
                            checkNotNullBody(resultBody);

                        /* return the right response class*/
                            return new NewtonServerJsonResponse(response.code(), resultBody);
                        } else {
                            // The plain NewtonServerResponse carries just the status code; callers
                            // get no JSON object for these two codes.
                            return new NewtonServerResponse(response.code());
                        }
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("EVENTS_TRACK_BULK returnServerError", response);
                    }
                };
                break;
            // Sends a request that must name a user_id and expects an identities field in the
            // reply.
            case GET_IDENTITY:
                endpoint = new NewtonEndpoint(ConfigManager.getIdentityApiUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        checkJsonObjectBody(body);
                        JSONObject requestBody = (JSONObject) body;
                        // The first call catches a missing key. The second catches an empty or
                        // whitespace-only value, for example "  ". Both report err_wrong_body plus
                        // user_id.
                        checkFieldsPresent(requestBody, "user_id");
                        checkFieldsNotBlank(requestBody, "user_id");

                        try {
                            return requestBody.toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {
                        JSONObject resultBody = parseResponseBody(response.body());

						/* Check if all fields are ok */
                        checkNotNullBody(resultBody);
                        // identities must be present and must read as a non-blank string through
                        // getString. Any failure is reported as err_wrong_body plus identities,
                        // and no response object is built.
                        checkFieldsPresent(resultBody, "identities");
                        checkFieldsNotBlank(resultBody, "identities");

						/* return the right response class*/
                        return new NewtonServerJsonResponse(response.code(), resultBody);
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("GET_IDENTITY returnServerError", response);
                    }
                };
                break;
            // Same request rule as GET_IDENTITY; a successful reply must hold a non-blank
            // session_token.
            case HANDLING_REFRESHTOKEN:
                endpoint = new NewtonEndpoint(ConfigManager.getAuthEndRefreshTokenApiUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        checkJsonObjectBody(body);
                        JSONObject requestBody = (JSONObject) body;
                        checkFieldsPresent(requestBody, "user_id");
                        checkFieldsNotBlank(requestBody, "user_id");

                        try {
                            return requestBody.toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {
                        JSONObject resultBody = parseResponseBody(response.body());

                        /* Check if all fields are ok */
                        checkNotNullBody(resultBody);
                        // A reply without session_token fails here even when the HTTP code itself
                        // was a success, so callers see an exception rather than a response.
                        checkFieldsPresent(resultBody, "session_token");
                        checkFieldsNotBlank(resultBody, "session_token");

                        /* return the right response class*/
                        return new NewtonServerJsonResponse(response.code(), resultBody);
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("HANDLING_REFRESHTOKEN returnServerError", response);
                    }
                };
                break;
            // The only case that checks a response value and not just its presence: status must
            // read exactly "ok".
            case HANDLING_USERDELETE:
                endpoint = new NewtonEndpoint(ConfigManager.getAuthEndDeleteUserApiUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        checkJsonObjectBody(body);
                        JSONObject requestBody = (JSONObject) body;
                        checkFieldsPresent(requestBody, "user_id");
                        checkFieldsNotBlank(requestBody, "user_id");

                        try {
                            return requestBody.toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {
                        JSONObject resultBody = parseResponseBody(response.body());

                        /* Check if all fields are ok */
                        checkNotNullBody(resultBody);
                        checkFieldsPresent(resultBody, "status");
                        checkFieldsNotBlank(resultBody, "status");

                        /* return the right response class*/
                        try {
                            // equals is case-sensitive, so "OK" or "ok " fails and throws
                            // err_wrong_body with no field name. A JSONException from getString
                            // maps to the same message, so callers see one error text for every
                            // rejected status.
                            if (resultBody.getString("status").equals("ok"))
                                return new NewtonServerJsonResponse(response.code(), resultBody);
                            else
                                throw new Exception(err_wrong_body);
                        } catch (JSONException e) {
                            throw new Exception(err_wrong_body);
                        }
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("HANDLING_USERDELETE returnServerError", response);
                    }
                };
                break;
            // A successful reply must carry a non-blank transient field; the request needs only
            // user_id.
            case HANDLING_TRANSIENTTOKEN:
                endpoint = new NewtonEndpoint(ConfigManager.getAuthEndTransientTokenApiUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        /* If body missing fields throws an exception*/
                        checkJsonObjectBody(body);
                        JSONObject requestBody = (JSONObject) body;
                        checkFieldsPresent(requestBody, "user_id");
                        checkFieldsNotBlank(requestBody, "user_id");

                        try {
                            return requestBody.toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {
                        JSONObject resultBody = parseResponseBody(response.body());

                        /* Check if all fields are ok */
                        checkNotNullBody(resultBody);
                        checkFieldsPresent(resultBody, "transient");
                        checkFieldsNotBlank(resultBody, "transient");

                        /* return the right response class*/
                        return new NewtonServerJsonResponse(response.code(), resultBody);
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("HANDLING_TRANSIENTTOKEN returnServerError", response);
                    }
                };
                break;
            // As in the bulk events case, a 204 or 205 reply is accepted without a body. Other
            // codes need a JSON object body but no particular fields.
            case HANDLING_USERINFO:
                endpoint = new NewtonEndpoint(ConfigManager.getAuthEndUserinfoApiUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        /* If body missing fields throws an exception*/
                        checkJsonObjectBody(body);
                        JSONObject requestBody = (JSONObject) body;
                        checkFieldsPresent(requestBody, "user_id");
                        checkFieldsNotBlank(requestBody, "user_id");

                        try {
                            return requestBody.toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {
                        // Only the code decides whether the body is read, so a 200 reply with an
                        // empty body fails with err_missing_body.
                        if ((response.code() != 204) && (response.code() != 205)) {
                            JSONObject resultBody = parseResponseBody(response.body());

                            /* Check if all fields are ok */
                            checkNotNullBody(resultBody);

                            /* return the right response class*/
                            return new NewtonServerJsonResponse(response.code(), resultBody);
                        } else {
                            return new NewtonServerResponse(response.code());
                        }
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("HANDLING_USERINFO returnServerError ", response);
                    }
                };
                break;
            // Requires a non-blank email. The reply follows the same 204/205 rule as
            // HANDLING_USERINFO, with no fields required in a JSON reply.
            case LOGIN_EMAIL_PASSWORDFORGOT:
                endpoint = new NewtonEndpoint(ConfigManager.getAuthEndEmailForgotApiUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        checkJsonObjectBody(body);
                        JSONObject requestBody = (JSONObject) body;
                        checkFieldsPresent(requestBody, "email");
                        checkFieldsNotBlank(requestBody, "email");

                        try {
                            return requestBody.toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {

                        /* check if body is present and contains right fields */
                        if ((response.code() != 204) && (response.code() != 205)) {
                            JSONObject resultBody = parseResponseBody(response.body());

                            /* Check if all fields are ok */
                            checkNotNullBody(resultBody);

                            /* return the right response class*/
                            return new NewtonServerJsonResponse(response.code(), resultBody);
                        } else {
                            return new NewtonServerResponse(response.code());
                        }
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("LOGIN_EMAIL_PASSWORDFORGOT returnServerError", response);
                    }
                };
                break;
            // Both email and password must be non-blank strings, and a successful reply must carry
            // both tokens.
            case LOGIN_EMAIL_PASSWORDIDENTIFY:
                endpoint = new NewtonEndpoint(ConfigManager.getAuthEndEmailLoginApiUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        checkJsonObjectBody(body);
                        JSONObject requestBody = (JSONObject) body;
                        // Each varargs list is checked in order, and the first failing field stops
                        // the check. For example, a body with a blank password and no email
                        // reports email.
                        checkFieldsPresent(requestBody, "email", "password");
                        checkFieldsNotBlank(requestBody, "email", "password");

                        try {
                            return requestBody.toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {
                        JSONObject resultBody = parseResponseBody(response.body());

                        /* Check if all fields are ok */
                        checkNotNullBody(resultBody);
                        // Success means both session_token and autologin_token are present and
                        // non-blank. The other login and signup cases that return tokens use the
                        // same pair of checks.
                        checkFieldsPresent(resultBody, "session_token", "autologin_token");
                        checkFieldsNotBlank(resultBody, "session_token", "autologin_token");

                        /* return the right response class*/
                        return new NewtonServerJsonResponse(response.code(), resultBody);
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("LOGIN_EMAIL_PASSWORDIDENTIFY returnServerError", response);
                    }
                };
                break;
            // Same request and reply rules as the password-forgot case, sent to the resend URL.
            case LOGIN_EMAIL_PASSWORDRESEND:
                endpoint = new NewtonEndpoint(ConfigManager.getAuthEndEmailResendApiUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        checkJsonObjectBody(body);
                        JSONObject requestBody = (JSONObject) body;
                        checkFieldsPresent(requestBody, "email");
                        checkFieldsNotBlank(requestBody, "email");

                        try {
                            return requestBody.toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {

                        /* check if body is present and contains right fields */
                        if ((response.code() != 204) && (response.code() != 205)) {
                            JSONObject resultBody = parseResponseBody(response.body());

                            /* Check if all fields are ok */
                            checkNotNullBody(resultBody);

                            /* return the right response class*/
                            return new NewtonServerJsonResponse(response.code(), resultBody);
                        } else {
                            return new NewtonServerResponse(response.code());
                        }
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("LOGIN_EMAIL_PASSWORDRESEND returnServerError", response);
                    }
                };
                break;
            // The request needs only a session_id key, whose value may be blank or any JSON type.
            // The reply may be HTML or JSON, told apart by the Content-Type subtype.
            case LOGIN_MSISDN_AUTORECOGNITION:
                endpoint = new NewtonEndpoint(ConfigManager.getAuthEndMsisdnUrApiUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        checkJsonObjectBody(body);
                        JSONObject requestBody = (JSONObject) body;
                        checkFieldsPresent(requestBody, "session_id");

                        try {
                            return requestBody.toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {
                        // Unlike the other handlers that test for 204 and 205, this one treats
                        // those codes as errors rather than as an empty success.
                        if ((response.code() != 204) && (response.code() != 205)) {
                            // Set by whichever content-type branch runs. The remaining branch
                            // throws, so this is never returned as null.
                            NewtonServerResponse serverResponse = null;
                            ResponseBody body = response.body();
                            /* check if body is present and contains right fields */
                            /* check the MIME type*/
                            if (body.contentType() != null && body.contentType().subtype().equals("html")) {
                                try {
                                    // The page text is kept as is, without parsing. Reading an
                                    // okhttp body consumes it, so the JSON branch is the only
                                    // other reader and never runs after this one.
                                    String html = body.string();
                                    serverResponse = new NewtonServerHtmlResponse(response.code(), html);
                                } catch (IOException e) {
                                    // An IOException while reading is rethrown as a plain
                                    // Exception carrying only its message.
                                    throw new Exception(e.getMessage());
                                }
                            } else if (body.contentType() != null && body.contentType().subtype().equals("json")) {
                                // response.body() returns the same body object tested above;
                                // checking its content type does not consume it, so parsing here
                                // still sees the full text.
                                JSONObject resultBody = parseResponseBody(response.body());

                                /* Check if all fields are ok */
                                checkNotNullBody(resultBody);
                                // A JSON reply must carry both tokens, as in the other login
                                // cases; an HTML reply is returned without any field checks.
                                checkFieldsPresent(resultBody,"session_token", "autologin_token");
                                checkFieldsNotBlank(resultBody,"session_token", "autologin_token");

                                /* return the right response class*/
                                serverResponse = new NewtonServerJsonResponse(response.code(), resultBody);
                            } else {
                                // Any other content type, or none, ends here. String concatenation
                                // shows the MediaType, or "null" when the header was absent.
                                throw new Exception("Wrong content type: " + body.contentType());
                            }
                            return serverResponse;
                        }
                        else
                            throw new Exception("Wrong return code: "+response.code());

                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("LOGIN_MSISDN_AUTORECOGNITION returnServerError", response);
                    }
                };
                break;
            // Accepts any JSON object body with no required fields. A 204 or 205 reply throws
            // instead of succeeding, and any other reply must carry both tokens.
            case LOGIN_MSISDN_BODYRECOGNITION:
                endpoint = new NewtonEndpoint(ConfigManager.getAuthEndMsisdnBodyRecognitionApiUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        checkJsonObjectBody(body);
                        JSONObject requestBody = (JSONObject) body;

                        try {
                            return requestBody.toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {
                        // Only codes other than 204 and 205 are parsed; those two fall to the else
                        // below and raise "Wrong return code" with the number appended.
                        if ((response.code() != 204) && (response.code() != 205)) {
                            JSONObject resultBody = parseResponseBody(response.body());
                            /* Check if all fields are ok */
                            checkNotNullBody(resultBody);
                            checkFieldsPresent(resultBody,"session_token", "autologin_token");
                            checkFieldsNotBlank(resultBody,"session_token", "autologin_token");

                            /* return the right response class*/
                            return new NewtonServerJsonResponse(response.code(), resultBody);
                        }
                        else
                            throw new Exception("Wrong return code: "+response.code());
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("LOGIN_MSISDN_BODYRECOGNITION returnServerError", response);
                    }
                };
                break;
            // Needs a non-blank msisdn. Replies follow the same 204/205 rule as the email forgot
            // case.
            case LOGIN_MSISDN_PINFORGOT:
                endpoint = new NewtonEndpoint(ConfigManager.getAuthEndMsisdnForgotApiUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        checkJsonObjectBody(body);
                        JSONObject requestBody = (JSONObject) body;
                        checkFieldsPresent(requestBody, "msisdn");
                        checkFieldsNotBlank(requestBody, "msisdn");

                        try {
                            return requestBody.toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {


                        /* check if body is present and contains right fields */
                        if ((response.code() != 204) && (response.code() != 205)) {
                            JSONObject resultBody = parseResponseBody(response.body());

                            /* Check if all fields are ok */
                            checkNotNullBody(resultBody);

                            /* return the right response class*/
                            return new NewtonServerJsonResponse(response.code(), resultBody);
                        } else {
                            return new NewtonServerResponse(response.code());
                        }
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("LOGIN_MSISDN_PINFORGOT returnServerResponse", response);
                    }
                };
                break;
            // msisdn and pin must both be non-blank strings. The reply has no 204/205 exemption,
            // so an empty reply fails with err_missing_body because parsing empty text yields
            // null.
            case LOGIN_MSISDN_PINIDENTIFY:
                endpoint = new NewtonEndpoint(ConfigManager.getAuthEndMsisdnLoginApiUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        checkJsonObjectBody(body);
                        JSONObject requestBody = (JSONObject) body;
                        checkFieldsPresent(requestBody, "msisdn", "pin");
                        checkFieldsNotBlank(requestBody, "msisdn", "pin");

                        try {
                            return requestBody.toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {
                        // The body is parsed whatever the status code, so the token checks below
                        // decide success.
                        JSONObject resultBody = parseResponseBody(response.body());
                        /* Check if all fields are ok */
                        checkNotNullBody(resultBody);
                        checkFieldsPresent(resultBody, "session_token", "autologin_token");
                        checkFieldsNotBlank(resultBody, "session_token", "autologin_token");

                        /* return the right response class*/
                        return new NewtonServerJsonResponse(response.code(), resultBody);
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("LOGIN_MSISDN_PINIDENTIFY returnServerError ", response);
                    }
                };
                break;
            // Requires access_token and oauther. The reply must also carry meta besides the two
            // tokens.
            case LOGIN_OAUTH:
                endpoint = new NewtonEndpoint(ConfigManager.getAuthEndOauthApiUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        checkJsonObjectBody(body);
                        JSONObject requestBody = (JSONObject) body;
                        checkFieldsPresent(requestBody, "access_token", "oauther");
                        checkFieldsNotBlank(requestBody, "access_token", "oauther");

                        try {
                            return requestBody.toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {


                        /* Check if all fields are ok */
                        JSONObject resultBody = parseResponseBody(response.body());
                        checkNotNullBody(resultBody);
                        // meta joins the token fields, so all three must exist and pass the
                        // non-blank check; otherwise err_wrong_body names the first field that
                        // fails.
                        checkFieldsPresent(resultBody, "session_token", "autologin_token", "meta");
                        checkFieldsNotBlank(resultBody, "session_token", "autologin_token", "meta");

                        /* return the right response class*/
                        return new NewtonServerJsonResponse(response.code(), resultBody);
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("LOGIN_OAUTH returnServerError", response);
                    }
                };
                break;
            // The reply rules match LOGIN_OAUTH: two tokens plus meta, all checked through
            // getString.
            case LOGIN_PAYMENT_RECEIPT:
                endpoint = new NewtonEndpoint(ConfigManager.getAuthEndPaymentReceiptApiUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        checkJsonObjectBody(body);
                        JSONObject requestBody = (JSONObject) body;
                        checkFieldsPresent(requestBody, "serialized_receipt");
                        checkFieldsNotBlank(requestBody, "user_id");

                        try {
                            return requestBody.toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {


                        /* Check if all fields are ok */
                        JSONObject resultBody = parseResponseBody(response.body());
                        checkNotNullBody(resultBody);
                        checkFieldsPresent(resultBody, "session_token", "autologin_token", "meta");
                        checkFieldsNotBlank(resultBody, "session_token", "autologin_token", "meta");

                        /* return the right response class*/
                        return new NewtonServerJsonResponse(response.code(), resultBody);
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("LOGIN_PAYMENT_RECEIPT returnServerError", response);
                    }
                };
                break;
            // Both named request fields must be non-blank strings; the reply needs the usual token
            // pair.
            case LOGIN_UO2_CREDENTIALS_IDENTIFY:
                endpoint = new NewtonEndpoint(ConfigManager.getAuthEndUO2CredentialsLoginApiUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        checkJsonObjectBody(body);
                        JSONObject requestBody = (JSONObject) body;
                        checkFieldsPresent(requestBody, "dadanetuser", "info_utente");
                        checkFieldsNotBlank(requestBody, "dadanetuser", "info_utente");

                        try {
                            return requestBody.toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {
                        JSONObject resultBody = parseResponseBody(response.body());

                        /* Check if all fields are ok */
                        checkNotNullBody(resultBody);
                        checkFieldsPresent(resultBody, "session_token", "autologin_token");
                        checkFieldsNotBlank(resultBody, "session_token", "autologin_token");

                        /* return the right response class*/
                        return new NewtonServerJsonResponse(response.code(), resultBody);
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("LOGIN_UO2_CREDENTIALS_IDENTIFY returnServerError ", response);
                    }
                };
                break;
            // Same shape as the email login, keyed on username instead of email and sent to the
            // generic login URL.
            case LOGIN_USERNAME_PASSWORDIDENTIFY:
                endpoint = new NewtonEndpoint(ConfigManager.getAuthEndGenericLoginApiUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        checkJsonObjectBody(body);
                        JSONObject requestBody = (JSONObject) body;
                        checkFieldsPresent(requestBody, "username", "password");
                        checkFieldsNotBlank(requestBody, "username", "password");

                        try {
                            return requestBody.toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {
                        JSONObject resultBody = parseResponseBody(response.body());

                        /* Check if all fields are ok */
                        checkNotNullBody(resultBody);
                        checkFieldsPresent(resultBody, "session_token", "autologin_token");
                        checkFieldsNotBlank(resultBody, "session_token", "autologin_token");

                        /* return the right response class*/
                        return new NewtonServerJsonResponse(response.code(), resultBody);
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("LOGIN_USERNAME_PASSWORDIDENTIFY returnServerError", response);
                    }
                };
                break;
            // user_id, token and os_type must all be non-blank. Replies follow the 204/205 rule of
            // the bulk events case.
            case PUSH_REGISTRATION:
                endpoint = new NewtonEndpoint(ConfigManager.getClientEndPushNotificationEndpoint(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        checkJsonObjectBody(body);
                        JSONObject requestBody = (JSONObject) body;
                        checkFieldsPresent(requestBody, "user_id", "token", "os_type");
                        checkFieldsNotBlank(requestBody, "user_id", "token", "os_type");

                        try {
                            return requestBody.toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {


                        /* check if body is present and contains right fields */
                        if ((response.code() != 204) && (response.code() != 205)) {
                            JSONObject resultBody = parseResponseBody(response.body());

                            /* Check if all fields are ok */
                            checkNotNullBody(resultBody);

                            /* return the right response class*/
                            return new NewtonServerJsonResponse(response.code(), resultBody);
                        } else {
                            return new NewtonServerResponse(response.code());
                        }
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("PUSH_REGISTRATION returnServerError", response);
                    }
                };
                break;
            // Same checks as LOGIN_EMAIL_PASSWORDIDENTIFY; only the URL differs. A signup reply
            // must therefore already carry both tokens.
            case SIGNUP_EMAIL_PASSWORDIDENTIFY:
                endpoint = new NewtonEndpoint(ConfigManager.getAuthEndEmailSignupApiUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        checkJsonObjectBody(body);
                        JSONObject requestBody = (JSONObject) body;
                        checkFieldsPresent(requestBody, "email", "password");
                        checkFieldsNotBlank(requestBody, "email", "password");

                        try {
                            return requestBody.toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {
                        JSONObject resultBody = parseResponseBody(response.body());

                        /* Check if all fields are ok */
                        checkNotNullBody(resultBody);
                        checkFieldsPresent(resultBody, "session_token", "autologin_token");
                        checkFieldsNotBlank(resultBody, "session_token", "autologin_token");

                        /* return the right response class*/
                        return new NewtonServerJsonResponse(response.code(), resultBody);
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("SIGNUP_EMAIL_PASSWORDIDENTIFY returnServerError", response);
                    }
                };
                break;
            // The request requires email, password and user_id, all non-blank strings.
            case ADD_EMAIL_IDENTITY:
                endpoint = new NewtonEndpoint(ConfigManager.getIdentityAddMailApiUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        checkJsonObjectBody(body);
                        JSONObject requestBody = (JSONObject) body;
                        checkFieldsPresent(requestBody, "email", "password", "user_id");
                        checkFieldsNotBlank(requestBody, "email", "password", "user_id");

                        try {
                            return requestBody.toString(1);
                        }
                        catch (JSONException e) {
                            throw new Exception(e.getMessage());
                        }
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {
                        // The reply body is never read. The returned response carries the status
                        // code and a null JSON object, so callers get no parsed content from this
                        // endpoint.
                        return new NewtonServerJsonResponse(response.code(), null);
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("ADD_EMAIL_IDENTITY returnServerError", response);
                    }
                };
                break;
            // The request body is not validated; its toString() output is returned whatever its
            // type.
            case PAYMENT_GET_OFFER:
                endpoint = new NewtonEndpoint(ConfigManager.getPaymentGetOfferUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        return body.toString();
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {
                        JSONObject resultBody = parseResponseBody(response.body());

                        /* Check if all fields are ok */
                        checkNotNullBody(resultBody);

						/* return the right response class*/
                        return new NewtonServerJsonResponse(response.code(), resultBody);
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("PAYMENT_GET_OFFER returnServerError", response);
                    }

                };
                break;
            // Only user_id is checked, and the body's plain toString() is returned without
            // pretty-printing.
            case PAYMENT_IS_PAYING_FOR:
                endpoint = new NewtonEndpoint(ConfigManager.getPaymentIsPayingForUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        checkNotNullBody(body);
                        JSONObject requestBody = (JSONObject) body;
                        checkFieldsNotBlank(requestBody, "user_id");

                        // Compact toString() instead of toString(1); for a JSONObject only
                        // whitespace differs, so the server sees the same JSON data.
                        return body.toString();
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {
                        JSONObject resultBody = parseResponseBody(response.body());

                        /* Check if all fields are ok */
                        checkNotNullBody(resultBody);
						// is_paying must exist and pass the getString-based non-blank check, or
						// the reply is rejected with err_wrong_body plus is_paying.
						checkFieldsPresent(resultBody, "is_paying");
						checkFieldsNotBlank(resultBody, "is_paying");

						/* return the right response class*/
                        return new NewtonServerJsonResponse(response.code(), resultBody);
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("PAYMENT_IS_PAYING_FOR returnServerError", response);
                    }

                };
                break;
            // No request checks and no reply parsing; only the status code is passed back.
            case PAYMENT_ADD_PAYMENT:
                endpoint = new NewtonEndpoint(ConfigManager.getPaymentAddPaymentUrl(isSandbox)) {
                    @Override
                    public String checkBody(Object body) throws Exception {
                        return body.toString();
                    }

                    @Override
                    public NewtonServerResponse returnServerResponse(Response response) throws Exception {

                        /* return the right response class*/
                        return new NewtonServerResponse(response.code());
                    }

                    @Override
                    public NewtonError returnServerError(Response response) {
                        return new NewtonError("PAYMENT_ADD_PAYMENT returnServerError", response);
                    }
                };
                break;
        }

        // null when no case matched the given type.
        return endpoint;
    }

    /**
     * Guards the casts that follow it in the request checks. The null test repeats
     * checkNotNullBody, so the method also works when called first. Any JSONObject instance,
     * subclasses included, passes.
     */
    private void checkJsonObjectBody(Object body) throws Exception {
        if (body == null)
            throw new Exception(err_missing_body);
        // A JSONArray or a raw String fails here with err_type_body plus "JSONObject".
        if (!(body instanceof JSONObject))
            throw new Exception(err_type_body + "JSONObject");
    }

    /**
     * Accepts only a non-empty JSONArray whose first element is a JSONObject. The three failure
     * kinds get distinct messages: wrong type, empty array, or wrong element type.
     */
    private void checkJsonArrayBody(Object body) throws Exception {
        if (body == null)
            throw new Exception(err_missing_body);
        if (!(body instanceof JSONArray))
            throw new Exception(err_type_body + "JSONArray");

        // An empty array is rejected before get(0), which would otherwise throw for the missing
        // index.
        if (((JSONArray) body).length() == 0)
            throw new Exception("JSONArray is empty");

        try {
            // The cast performs the check: a string, number or nested array in the first slot
            // throws. Every such failure, whatever its cause, is replaced by one message.
            JSONObject test = (JSONObject) ((JSONArray) body).get(0);
        } catch (Exception e) {
            throw new Exception("Not an JSONArray of JSONObject");
        }
    }

    /**
     * Used on request bodies and on parsed replies alike. On the reply side, null means
     * parseResponseBody could not read or parse the text.
     */
    private void checkNotNullBody(Object body) throws Exception {
        if (body == null)
            throw new Exception(err_missing_body);
    }

    /* Utils check functions */
    private void checkFieldsPresent(JSONObject object, String... fields) throws Exception {
        // Only key existence is tested, so a key whose JSON value is null still counts as present.
        // The loop stops at the first missing field.
        for (String field : fields) {
            /* Check if every field is present, otherwise throw */
            if (!(object.has(field))) {
                throw new Exception(err_wrong_body + field);
            }
        }
    }

    /**
     * getString throws JSONException for a missing key, and that is mapped to the same message as
     * a blank value. This method alone therefore also enforces presence.
     */
    private void checkFieldsNotBlank(JSONObject object, String... fields) throws Exception {
        for (String field : fields) {
            /* Check if every field is a non-blank string, otherwise throw */
            try {
                // trim() runs before the length test, so "   " counts as blank. For example,
                // {"email":" "} fails with "Wrong body missing: email".
                if (object.getString(field).trim().length() < 1) {
                    // This is not a JSONException, so it passes out of the catch below unchanged,
                    // with the same text the catch would have produced.
                    throw new Exception(err_wrong_body + field);
                }
            } catch (JSONException e) {
                throw new Exception(err_wrong_body + field);
            }
        }
    }

    /**
     * Reads the whole body as text and parses it as a JSONObject. Any failure is caught and the
     * method returns null instead of throwing; that includes empty text, a top-level JSON array,
     * or a null body raising NullPointerException. Callers rely on checkNotNullBody to turn that
     * null into err_missing_body.
     */
    private JSONObject parseResponseBody(ResponseBody body) {
        String toParse = null;
        JSONObject object = null;
        try {
            // string() consumes the body, so each response can be parsed only once. The
            // auto-recognition case reads only the content type before calling this, which leaves
            // the text unread.
            toParse = body.string();
            // Text such as [1,2] or an empty string throws here, so object stays null.
            object = new JSONObject(toParse);
            /* the body holds session tokens, so only its arrival is logged */
            Log.d(NewtonEndpointFactory.class.getCanonicalName(), "Receiving response");
            body.close();
        } catch (Exception e) {
            /* an unparsable body yields null, which the callers reject */
        }
        // null stands for any failure above; no exception leaves this method.
        return object;
    }

}
