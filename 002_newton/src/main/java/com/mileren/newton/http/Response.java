/*
 * Base for parsed backend replies: subclasses set json, and getJsonKeyValue reads fields from it
 * by key, covering both current and older token key names.
 */
package com.mileren.newton.http;

import org.json.JSONException;
import org.json.JSONObject;

public class Response
{
    public static final String OLD_NEWTON_TOKEN_PARAM_NAME = "newtonToken";
    public static final String OLD_USER_TOKEN_PARAM_NAME = "uoToken";
    public static final String NEWTON_TOKEN_PARAM_NAME = "session_token";
    public static final String USER_TOKEN_PARAM_NAME = "autologin_token";
    public static final String META_INFO_PARAM_NAME = "meta";

    protected JSONObject json = null;


    public JSONObject toJson()
    {
        return this.json;
    }

    public String getJsonKeyValue(String key)
    {
        String val = null;
        try
        {
            // A missing key makes getString throw JSONException, which is caught, so the method
            // returns null. A null json raises an uncaught NullPointerException instead.
            val = toJson().getString(key);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }


        return val;
    }
}
