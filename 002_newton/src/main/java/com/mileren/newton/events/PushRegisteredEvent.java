/*
 * Builds the event reporting whether push registration succeeded, sent under the same push-event
 * name as PushEvent but with type PUSH_REGISTERED.
 */
package com.mileren.newton.events;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegisteredEvent extends BaseEvent {
    private static String TAG = PushRegisteredEvent.class.getCanonicalName();
    private String succeeded;
    private String reason = "unknow";

    public PushRegisteredEvent(boolean isSuccess, String sessionId, String currentUserToken) throws Exception {
        super("push-event", null, EventType.PUSH_REGISTERED, sessionId, currentUserToken);
        setSucceeded(isSuccess);
    }

    private void setSucceeded(boolean isSuccess) {
        // Stored as the strings y and n, not a JSON boolean.
        succeeded = isSuccess ? "y" : "n";
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public JSONObject toJson() {
        final JSONObject json = super.toJson();

        try {
            json.put("succeeded", succeeded);
            // Stays unknow unless setReason is called; setting null drops the key from the JSON.
            json.put("reason", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return json;
    }

}
