/*
 * Builds the session start event, whose JSON merges device info fields into the top level and adds
 * custom data and a first-install flag.
 */
package com.mileren.newton.events;

import com.mileren.newton.SimpleObject;
import com.mileren.newton.logger.Log;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionStartEvent extends BaseEvent {
    private static String TAG = SessionStartEvent.class.getCanonicalName();
    private SimpleObject info = null;
    private boolean isFirstStart = false;

    public SessionStartEvent(String sessionID, String currentUserToken) throws Exception {
        // Fixes the name and type; the private constructor is only reached through this one.
        this("_start_session", null, BaseEvent.EventType.SESSION_START, sessionID, currentUserToken);
    }

    private SessionStartEvent(String name, SimpleObject dataObject, EventType eventType, String sessionID, String currentUserToken) throws Exception {
        super(name, dataObject, eventType, sessionID, currentUserToken);
    }

    public void setInfo(SimpleObject deviceinfo) {
        info = deviceinfo;
    }

    public void setIsFirstStart(boolean isFirstStart) {
        this.isFirstStart = isFirstStart;
    }

    @Override
    public JSONObject toJson() {
        final JSONObject json = super.toJson();
        Log.v(TAG, "toJson: json=" + json);

        try {
            json.remove("name");
            Map<String, Object> infoMap = info.toMap();
            Iterator it = infoMap.entrySet().iterator();
            Map.Entry entry;
            while (it.hasNext()) {
                entry = (Map.Entry) it.next();
                // Each info entry is copied to the top level and replaces any base field with the
                // same key.
                json.put((String) entry.getKey(), entry.getValue());
            }
            if (HasCustomData())
                json.put("custom_data", new JSONObject(getCustomData().toJSONString()));

            if (isFirstStart)
                json.put("app_installed", true);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
