/*
 * Base for outgoing request bodies: subclasses fill the protected json field in their
 * constructors, and this class returns it as an object or as text.
 */
package com.mileren.newton.http;

import org.json.JSONObject;

public class Request
{
    public static final String USER_ID_PARAM_NAME = "user_id";
    public static final String USER_TOKEN_PARAM_NAME = "user_token";
    public static final String ACCESS_TOKEN_PARAM_NAME = "access_token";
    public static final String OAUTHER_PARAM_NAME = "oauther";
    public static final String MSISDN_PARAM_NAME = "msisdn";
    public static final String PIN_PARAM_NAME = "pin";


    protected JSONObject json = null;


    public JSONObject toJson()
    {
        return this.json;
    }

    @Override
    public String toString()
    {
        // A subclass whose build failed leaves json null, so this returns null rather than the
        // text "null".
        if (toJson() == null)
        {
            return null;
        }
        else
        {
            return toJson().toString();
        }
    }
}
