/*
 * Represents one event of a named timer: its start, its stop with elapsed seconds, or a heartbeat
 * listing the running timers. TimedEventManager sets the phase, delta, period and timer names
 * after construction. Both convertEventType and toJson read the phase to pick the label and the
 * extra JSON fields.
 */
package com.mileren.newton.events;

import com.mileren.newton.NewtonUtils;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.logger.Log;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TimedEvent extends BaseEvent {

    private static String TAG = BaseEvent.class.getCanonicalName();

    private TimerState phase = TimerState.START;
    /**
     * Stays -1 until setPeriod; only heartbeat JSON reads it.
     */
    private long period = -1;
    private long delta = 0;

    /**
     * Set only on heartbeat events; the JSON array is built from it when toJson runs.
     */
    private Set<String> timerNames = null;
    private StringBuffer buffer = null;

    //constructor for heartbeat
    TimedEvent(String timerName, String sessionID, String currentUserToken) throws Exception {
        this(timerName, null, EventType.TIMED, sessionID, currentUserToken);
    }

    //normal timer events
    TimedEvent(String timerName, SimpleObject dataObject, String sessionID, String currentUserToken) throws Exception {
        this(timerName, dataObject, EventType.TIMED, sessionID, currentUserToken);
    }

    private TimedEvent(String timerName, SimpleObject dataObject, EventType eventType, String sessionID, String currentUserToken) throws Exception {
        super(timerName, dataObject, eventType, sessionID, currentUserToken);
        // The two constructors above both pass TIMED; a null type would also become TIMED.
        setEventType(eventType != null ? eventType : EventType.TIMED);
    }

    void setTimerNames(Set<String> timerNames) {
        this.timerNames = timerNames;
    }

    void setPhase(TimerState phase) {
        this.phase = phase;
    }

    @Override
    protected String convertEventType() {
        // Gives timer start, timer stop or timer heartbeat; plain timer when the phase is null,
        // and the literal string null for any non-TIMED or missing type.
        String conversionName = "null";
        if (this.getType() != null) {

            switch (this.getType()) {
                case TIMED:
                    conversionName = "timer";//计时
                    if (phase != null) {
                        switch (phase) {
                            case START:
                                conversionName += " start";//计时 开始
                                break;
                            case STOP:
                                conversionName += " stop";//计时 结束
                                break;
                            case BEAT:
                                conversionName += " heartbeat";
                                break;
                        }
                    }
                    break;
            }
        }
        return conversionName;
    }


    void setPeriod(long period) {
        this.period = period;
    }

    void setDelta(long delta) {
        this.delta = delta;
    }

    long getDelta() {
        return this.delta;
    }

    @Override
    public JSONObject toJson() {
        final JSONObject json = super.toJson();
        if (phase != null) {
            switch (phase) {
                case STOP:
                    try {
                        // end is taken when toJson runs, not when the stop event was created.
                        json.put("end", NewtonUtils.GetUTCdatetimeAsString());
                        // The delta is the elapsed seconds the manager set; start events add no
                        // extra fields.
                        json.put("delta", getDelta());

                    } catch (JSONException e) {
                        Log.w(TAG, e.getMessage());
                    }
                    break;
                case BEAT:
                    try {

                        json.put("timers", new JSONArray(timerNames));
                        // Integer division by 1000 truncates, e.g. a period of 90500 gives 90.
                        json.put("period", period / 1000);

                    } catch (JSONException e) {
                        Log.w(TAG, e.getMessage());
                    }
                    break;
            }
        }
        return json;
    }
}
