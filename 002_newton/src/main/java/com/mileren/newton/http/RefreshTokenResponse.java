/*
 * Parses a raw refresh-token reply into the inherited json field and reads the session and
 * autologin tokens from it. validate checks that parsing succeeded and that a session token is
 * present.
 */
package com.mileren.newton.http;

import com.mileren.newton.exceptions.InvalidFlowResponseException;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshTokenResponse extends Response
{
    private static String logTag = RefreshTokenResponse.class.getCanonicalName();
    private String errorMessage = null;



    public RefreshTokenResponse(String jsonResponse)
    {
        errorMessage = null;
        try
        {
            json = new JSONObject(jsonResponse);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            errorMessage = e.getMessage();
            json = null;
        }
    }

    public void validate() throws InvalidFlowResponseException
    {
        // This check must come first, because getNewtonToken calls getJsonKeyValue, which
        // dereferences toJson() and would hit a null json.
        if (toJson() == null)
        {
            throw new InvalidFlowResponseException("Invalid or missing response body");
        }

        if (getNewtonToken() == null)
        {
            throw new InvalidFlowResponseException("Invalid or missing newton token");
        }
    }

    public String getNewtonToken()
    {
        String token = getJsonKeyValue(Response.NEWTON_TOKEN_PARAM_NAME);
        // A missing key and an empty string both become null, so callers only need to test for
        // null.
        if (token == null || token.length() <= 0)
        {
            return null;
        }

        return token;
    }

    public String getUoToken()
    {
        String token = getJsonKeyValue(Response.USER_TOKEN_PARAM_NAME);
        if (token == null || token.length() <= 0)
        {
            return null;
        }

        return token;
    }
}
