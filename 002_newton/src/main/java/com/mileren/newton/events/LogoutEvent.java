/*
 * Builds the logout event, which carries the token being logged out as its user id and a
 * logout_type field instead of the name field.
 */
package com.mileren.newton.events;

import com.mileren.newton.logger.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutEvent extends BaseEvent {

    private static String TAG = LogoutEvent.class.getCanonicalName();

    public enum logoutEnumType {UNKNOWN, EXPLICIT, REFRESH_TOKEN, DELETE_USER}

    private logoutEnumType logoutType = logoutEnumType.UNKNOWN;

    public LogoutEvent(String logoutTypeStr, String sessionID, String currentUserToken) throws Exception {
        super("setAnonymousToken", null, EventType.LOGOUT, sessionID, currentUserToken);
        // Any token beginning with A is refused as already logged out; this check looks at one
        // character, not the A_ prefix LoginEvent tests.
        if (currentUserToken.substring(0, 1).equals("A")) {
            throw new Exception("User already logged-out");
        }
        setUserId(currentUserToken);
        setLogoutTypeStr(logoutTypeStr);
    }

    public void setLogoutTypeStr(String logoutTypeStr) {
        // Only exact lowercase names match, e.g. refresh_token sets REFRESH_TOKEN; any other text,
        // including REFRESH_TOKEN in capitals, leaves the type as it was (UNKNOWN at
        // construction), and a null string throws NullPointerException.
        if (logoutTypeStr.equals(logoutEnumType.EXPLICIT.toString().toLowerCase(Locale.UK))) {
            logoutType = logoutEnumType.EXPLICIT;
        } else if (logoutTypeStr.equals(logoutEnumType.REFRESH_TOKEN.toString().toLowerCase(Locale.UK))) {
            logoutType = logoutEnumType.REFRESH_TOKEN;
        } else if (logoutTypeStr.equals(logoutEnumType.DELETE_USER.toString().toLowerCase(Locale.UK))) {
            logoutType = logoutEnumType.DELETE_USER;
        }
    }

    private String getLogoutTypeName() {
        String logoutTypeStr = logoutEnumType.UNKNOWN.toString();
        switch (logoutType) {
            case EXPLICIT:
                logoutTypeStr = logoutEnumType.EXPLICIT.toString();
                break;
            case REFRESH_TOKEN:
                logoutTypeStr = logoutEnumType.REFRESH_TOKEN.toString();
                break;
            case DELETE_USER:
                logoutTypeStr = logoutEnumType.DELETE_USER.toString();
                break;
        }
        // Lowercasing under a fixed locale keeps explicit and the other names spelled the same on
        // any device, so they match the strings setLogoutTypeStr accepts.
        return logoutTypeStr.toLowerCase(Locale.UK);
    }

    @Override
    public JSONObject toJson() {
        final JSONObject json = super.toJson();
        String msg = String.format(Locale.UK, "toJson: json=%s", json);
        Log.v(TAG, msg);
        json.remove("name");
        try {
            json.put("logout_type", getLogoutTypeName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}
