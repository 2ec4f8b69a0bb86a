/*
 * Builds the identify event for a logged-in user and adds the login flow type to its JSON in place
 * of the name field.
 */
package com.mileren.newton.events;

import com.mileren.newton.SimpleObject;
import com.mileren.newton.logger.Log;
import com.mileren.newton.oauth.flows.NewtonLoginFlowType;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginEvent extends BaseEvent {

    private static String TAG = LoginEvent.class.getCanonicalName();
    private NewtonLoginFlowType loginType = null;

    public LoginEvent(SimpleObject userData, String sessionID, String currentUserToken) throws Exception {
        super("identify", userData, EventType.IDENTIFY, sessionID, currentUserToken);
        loginType = NewtonLoginFlowType.UNKNOWN;
        // User ids starting with A_ are refused, so an event can only be made for a user the code
        // treats as logged in.
        if (getUserId().startsWith("A_")) {
            throw new Exception("Cannot make identify event while user is anonymous! User must be logged in");
        }
    }

    public void setLoginTypeStr(NewtonLoginFlowType type) throws Exception {
        if (type != null) {
            // A null type is ignored, keeping UNKNOWN or the last type set.
            loginType = type;
        }
    }

    @Override
    public JSONObject toJson() {
        final JSONObject json = super.toJson();
        String msg = String.format(Locale.UK, "toJson: json=%s", json);
        Log.v(TAG, msg);
        json.remove("name");
        try {
            // Sent lowercase, so the default goes out as unknown.
            json.put("login_type", loginType.toString().toLowerCase());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}
