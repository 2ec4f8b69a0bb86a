/*
 * Builds identify events: the name is always "identify" and the type LOGIN, so convertEventType
 * writes "identify". The JSON output also carries a fixed login_type of "CUSTOM". The no-argument
 * constructor passes null custom data, so no custom_data key is written.
 */
package com.mileren.newton.events;

import com.mileren.newton.SimpleObject;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginEvent extends BaseEvent {
    private static String TAG = LoginEvent.class.getSimpleName();

    //--------------------------------------------------------- constructors

    public LoginEvent() { this(null); }

    public LoginEvent(SimpleObject customData) {
        super("identify", customData, EventType.LOGIN);
    }

    //--------------------------------------------------------- methods

    @Override
    public JSONObject toJson() {
        // Everything from the base JSON is kept, and login_type is added with the fixed value
        // "CUSTOM".
        JSONObject json = super.toJson();
        try {
                json.put("login_type", "CUSTOM");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

}
