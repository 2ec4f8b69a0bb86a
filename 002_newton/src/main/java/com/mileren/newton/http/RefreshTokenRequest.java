/*
 * Wraps a token as the user_id field of a refresh request body, and fails at construction with
 * NewtonException when the token is unusable.
 */
package com.mileren.newton.http;

import com.mileren.newton.exceptions.NewtonException;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshTokenRequest extends Request
{
    private static String logTag = RefreshTokenRequest.class.getCanonicalName();

    public RefreshTokenRequest(String newtonToken) throws NewtonException
    {
        json = null;

        // Rejects null, the empty string and the literal text "null", so a body is only ever built
        // from a real token.
        if (newtonToken == null || newtonToken.equals("null") || newtonToken.length() < 1)
        {
            throw new NewtonException("Invalid parameter: token");
        }
        else
        {
            json = new JSONObject();
            try
            {
                json.put(Request.USER_ID_PARAM_NAME, newtonToken);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                json = null;
            }
        }
    }
}
