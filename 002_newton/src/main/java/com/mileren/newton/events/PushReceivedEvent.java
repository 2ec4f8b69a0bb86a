package com.mileren.newton.events;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceivedEvent extends BaseEvent {
    private static String TAG = PushReceivedEvent.class.getCanonicalName();
    
    private static final String name = "push-event";
    private String push_type = "standard";
    private String push_action = "notified";
    private String push_id = null;
    
    
    public enum PushType { STANDARD, BACKGROUND, RICH };

    /**
     * Push event, either opened or notified
     * @param isOpened boolean
     * @param sessionId String
     * @param currentUserToken String
     * @param push_id String
     * @param pushType PushType
     * @throws Exception when the base event can't be built
     */
    public PushReceivedEvent(boolean isOpened, 
                                String sessionId, 
                                String currentUserToken, 
                                String push_id, 
                                PushType pushType) throws Exception
    {
        // Every push event uses the fixed name "push-event" and type PUSH_EVENT, and always
        // passes null as the second base-constructor argument.
        super("push-event", null, BaseEvent.EventType.PUSH_EVENT, sessionId, currentUserToken);
        
        this.push_id = push_id;
        // A null pushType makes the switch throw NullPointerException, so push_action is never
        // set.
        setPushType(pushType);
        
        
        if(isOpened) {
            push_action = "opened";
        } else {
            push_action = "notified";
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = super.toJson();
        try {
            // org.json removes the key when the value is null, so a null push_id leaves "push_id"
            // out of the JSON.
            obj.put("push_id", push_id);
            obj.put("push_type", push_type);
            obj.put("push_action", push_action);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return obj;
    }
    
    private void setPushType(PushType pushType) {
        switch(pushType) {
        case BACKGROUND: { push_type = "background"; break;}
        case RICH: { push_type = "rich"; break;}
        case STANDARD: { push_type = "standard"; break;}
        }
    }
}
