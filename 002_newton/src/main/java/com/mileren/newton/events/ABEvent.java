/*
 * Holds an A/B test event: the BaseEvent fields plus test name, cluster, variable name and value.
 * The device info's entries are flattened into the top level of the JSON. The type is ABTEST and
 * the name is the fixed "abtest", which toJson then drops from the output.
 */
package com.mileren.newton.events;

import com.mileren.newton.SimpleObject;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ABEvent extends BaseEvent {
    private String varName = null;

    private String cluster = null;
    private String testName = null;
    private Object value = null;
    private SimpleObject deviceInfo=null;


	public ABEvent(String sessionID, String currentUserToken, String varName,
                   String testName, String cluster, Object value, SimpleObject deviceInfo, SimpleObject customData
                   ) throws Exception {
        // The custom data size check runs in super. Oversized data therefore throws before any A/B
        // field is set.
        super("abtest", customData,EventType.ABTEST, sessionID, currentUserToken);
		setVarName(varName);
        setTestName(testName);
        setCluster(cluster);
        setValue(value);
        setDeviceInfo(deviceInfo);
    }

	public void setDeviceInfo(SimpleObject deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
    private void setVarName(String varName) {
        this.varName = varName;
    }

    private void setTestName(String testName) {
        // A null test name becomes the literal "unknow", and setCluster likewise turns a null
        // cluster into "default", so neither key is ever written as null.
        if (testName==null)
            testName ="unknow";
        this.testName = testName;
    }

    private void setCluster(String cluster) {
        if (cluster==null)
            cluster = "default";
        this.cluster = cluster;
    }

    private void setValue(Object value) {
        this.value = value;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();

        // After this the JSON still carries event_type "abtest" from convertEventType, but has no
        // name key.
        json.remove(BaseEvent.nameTagName);
        try {
            json.put(BaseEvent.abTestTagName, testName);
            json.put(BaseEvent.abClusterTagName, cluster);
            json.put(BaseEvent.abVarTagName, varName);

            // A SimpleObject value is turned into a nested JSONObject via its JSON string. Any
            // other value goes to put unchanged, so an Integer 3 becomes the JSON number 3.
            if (value instanceof SimpleObject) {
                json.put(BaseEvent.abValueTagName, new JSONObject( ((SimpleObject) value).toJSONString() ));
            } else {
                json.put(BaseEvent.abValueTagName, value);
            }
            // Each device info entry becomes a top-level key, and keys are cast to String. put
            // overwrites, so an entry named like an earlier key, such as "session_id", replaces
            // it.
            for (Map.Entry entry : deviceInfo.toMap().entrySet()) {
                json.put((String) entry.getKey(), entry.getValue());
            }
            if (HasCustomData()) {
                // This replaces the custom_data that BaseEvent.toJson built from toMap with one
                // parsed from toJSONString.
                json.put(BaseEvent.customDataTagName, new JSONObject(getCustomData().toJSONString()));
            }
        } catch (JSONException e) {
            // On a JSON error the trace is printed and the partly filled object is still returned.
            e.printStackTrace();
        }
        return json;
    }
}
