package com.mileren.newton;

import android.text.TextUtils;

import com.mileren.newton.events.ABEvent;
import com.mileren.newton.http.IConnectorCallback;
import com.mileren.newton.http.NewtonConnector;
import com.mileren.newton.http.NewtonServerJsonResponse;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.logger.Log;
import com.mileren.newton.queue.EventQueueManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class with internal logic of a/b testing
 */
public class ABTestManager {
    /**
     * Reference to internal storage
     */
    private NewtonStatus newtonStatus;

    private EventQueueManager eventQueueManager;

    private NewtonConnector connector;

    /**
     * Only names that are neither null nor empty are kept. Duplicates are kept as given, and
     * repeated calls add to the same list.
     */
    private final String logTag=ABTestManager.class.getCanonicalName();

    /**
     * List of a/b variables names
     */
    private List<String> abVarNames=null;

    /**
     * Container of a/b variables.
     * For a single session we could have just one value for each variable.
     * Initialized building the ABTestManager
     * Finalized receiving JSON from server
     */
    private HashMap<String,ABVariable> abVars=null;

    /**
     * Constructor
     * @param newtonStatus reference to internal Storage
     */
    ABTestManager(NewtonStatus newtonStatus, NewtonConnector connector, EventQueueManager eventManager){

        this.newtonStatus=newtonStatus;
        this.abVars=new HashMap<String,ABVariable>();
        this.eventQueueManager=eventManager;
        this.abVarNames=new ArrayList<String>();
        this.connector=connector;

    }

    /**
     * Initialize builder of the ABTestManager
     * @param varNames list of a/b variables
     * @return ABTestManager object
     */
    public ABTestManager setupABTestManager(String ... varNames){

        for(String varName : varNames){
            if(!TextUtils.isEmpty(varName))
                this.abVarNames.add(varName);
        }
        return this;
    }

    /**
     * Build ABTestManager object
     * @return ABTestManager object
     */
    public ABTestManager buildABTestManager(){
        // Payload
        JSONObject payload = new JSONObject();
        JSONArray variables = new JSONArray(abVarNames);

        // A JSONException is only logged, so the request is still sent with whichever fields were
        // set before the failure.
        try {
            payload.put("session_id", newtonStatus.getSessionId());
            payload.put("user_id", newtonStatus.getCurrentUserToken());
            payload.put("device_info", new JSONObject(newtonStatus.getSessionInfo().toJSONString()));
            payload.put("variables",variables);
        } catch (JSONException e) {
            Log.w(logTag, e.getMessage());
        }

        // Connection
        connector.sendAsyncPost(NewtonEndpointType.ABTEST, payload, new IConnectorCallback() {

            @Override
            public void onSuccess(NewtonServerResponse result) {
                // The body is expected as one object per variable name, each holding test_name,
                // cluster and value. Until this callback runs, returnABVar finds nothing in abVars
                // and returns defaults.
                NewtonServerJsonResponse resp=(NewtonServerJsonResponse) result;
                JSONObject jsonBody=resp.getResponseBody();
                Iterator<?> keys = jsonBody.keys();
                //Populate a/b test vars dictionary
                while (keys.hasNext()) {
                    String key = (String)keys.next();
                    try {
                        JSONObject var = jsonBody.getJSONObject(key);
                        // An empty object is skipped, so that variable falls back to its default.
                        // An entry missing a field or failing conversion throws and is skipped
                        // alone, leaving the other variables in place.
                        if(var.length() > 0){
                            abVars.put(key, new ABVariable(var.getString("test_name"), var.getString("cluster"), var.get("value")));
                        }
                    } catch (Exception e){
                        Log.w(logTag, "Skipped var: " + key + " due to: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(NewtonError error) {
                // On failure abVars is left as it was, so every lookup keeps returning its
                // default.
                Log.e(logTag, error.getInfo());
            }
        });
        return this;
    }

    /**
     * Get the given variable's value
     * If exists server-side a/b test for the variable,
     * use it as returned value
     * else use the default value
     *
     * @param varName name of the variable
     * @param defaultValue default value
     * @return the value
     */
    public Object returnABVar(String varName, Object defaultValue){
        // If building or queueing the event throws before the value is assigned, null is returned
        // instead of the default.
        Object valToReturn = null;
        ABEvent ev=null;
        try {
            // Every lookup, hit or miss, queues one ABEvent. On a miss the test name and cluster
            // are null and the default value is recorded.
            if(abVars.containsKey(varName)){
                ABVariable valFound=abVars.get(varName);
                ev = new ABEvent(newtonStatus.getSessionId(), newtonStatus.getCurrentUserToken(), varName, valFound.getTestName(), valFound.getCluster(), valFound.getValue(),
                                    newtonStatus.getSessionInfo(), newtonStatus.getCustomData());
                valToReturn = valFound.getValue();
            } else {
                ev = new ABEvent(newtonStatus.getSessionId(), newtonStatus.getCurrentUserToken(), varName, null, null, defaultValue,
                                    newtonStatus.getSessionInfo(), newtonStatus.getCustomData());
                valToReturn = defaultValue;
            }
                eventQueueManager.add(ev);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, e.toString());
        }

        return valToReturn;
    }

    /**
     * Private inner class to handle internally
     * a/b test variables
     */
    private class ABVariable{

        private String cluster;
        private String testName;
        private Object value;

        ABVariable(String testName, String cluster, Object value) throws Exception {
            this.cluster = cluster;
            this.testName = testName;
            // A JSONObject value is converted to a SimpleObject. Any other parsed value is stored
            // as it is, and a conversion failure propagates to the caller in onSuccess.
            if (value instanceof JSONObject) {
                value = SimpleObject.fromJSONObject((JSONObject) value);
            }
            this.value = value;
        }

        private String getCluster() { return cluster; }

        private String getTestName() {
            return testName;
        }

        private Object getValue() { return value; }
    }

    /**
     * These match the keys read from each server entry in onSuccess.
     */
    public final static String PROP_CLUSTER="cluster";
    public final static String PROP_TEST_NAME="test_name";
    public final static String PROP_VALUE="value";

}
