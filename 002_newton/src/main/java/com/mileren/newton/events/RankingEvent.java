/*
 * Builds a ranking event for one content id, carrying a scope and a multiplier in place of the
 * name field.
 */
package com.mileren.newton.events;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingEvent extends BaseEvent {

    public enum RankingScope {CONSUMPTION, SOCIAL, EDITORIAL}

    private String contentId = null;
    private RankingScope scope = null;
    /**
     * Stays 1.0 when setMultiplier is never called.
     */
    private double multiplier = 1.0;

    public RankingEvent(String sessionId, String currentUserId) throws Exception {
        super("ranking", null, EventType.RANKING, sessionId, currentUserId);
    }

    public void setContentId(String content_id) {
        this.contentId = content_id;
    }

    public void setScope(RankingScope scope) {
        this.scope = scope;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    @Override
    public JSONObject toJson() {
        final JSONObject json = super.toJson();
        json.remove("name");
        try {
            json.put("content_id", contentId);
            json.optDouble("multiplier");
            // The boxed double is never null, so putOpt always writes it; a NaN or infinite value
            // makes org.json throw, and the catch then leaves scope out.
            json.putOpt("multiplier", multiplier);
            json.put("scope", scope.name().toLowerCase(Locale.UK));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
