/*
 * Builds the push-event record for a push notification action, adding the push id, type, action
 * and whether it was local to the base JSON.
 */
package com.mileren.newton.events;

import com.mileren.newton.push.PushObject;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PushEvent extends BaseEvent {

    public enum ActionType {
        RECEIVED, OPENED, SCHEDULED, URL_SHOWN
    }

    private static String TAG = PushEvent.class.getCanonicalName();
    /**
     * These defaults are always replaced by the constructor.
     */
    private String pushType = "standard";
    private String actionName = "notified";
    private String pushId = null;
    private boolean isLocal = true;

    public PushEvent(String sessionId, String currentUserToken, String push_id, PushObject.PushType push_type, ActionType action, boolean isLocal) throws Exception {
        super("push-event", null, EventType.PUSH_EVENT, sessionId, currentUserToken);
        this.pushId = push_id;
        this.pushType = push_type.getCanonincalName();
        // The action is sent lowercase, so URL_SHOWN becomes "url_shown", whatever the device
        // locale.
        this.actionName = action.name().toLowerCase(Locale.UK);
        this.isLocal = isLocal;

    }

    @Override
    public JSONObject toJson() {
        final JSONObject json = super.toJson();

        try {
            // org.json drops a key whose value is null, so a null push id leaves push_id out
            // rather than sending null.
            json.put("push_id", pushId);
            json.put("push_type", pushType);
            json.put("push_action", actionName);
            // is_local is written as a JSON boolean, not a string.
            json.put("is_local", isLocal);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return json;
    }

}
