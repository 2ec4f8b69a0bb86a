/*
 * Fetches the logged user's identities from the server and hands out builders for identity flows.
 * getIdentities checks the login state on the shared status, posts the current user token to the
 * GET_IDENTITY endpoint through the connector, parses the "identities" array of the reply into
 * Identity objects and reports the list or an error to the caller's callback. The status and
 * connector given to the constructor are the same ones passed to every IdentityBuilder this
 * manager creates.
 */
package com.mileren.newton.identity;

import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.http.IConnectorCallback;
import com.mileren.newton.http.NewtonConnector;
import com.mileren.newton.http.NewtonServerJsonResponse;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.identity.flows.IdentityBuilder;
import com.mileren.newton.interfaces.IIdentityCallBack;
import com.mileren.newton.logger.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentityManager {

    private NewtonConnector connector = null;
    private NewtonStatus status = null;

    //Logging
    private static final String logTag = IdentityManager.class.getCanonicalName();

    public IdentityManager(NewtonStatus newtonStatus, NewtonConnector connector) {
        this.status = newtonStatus;
        this.connector = connector;
    }

    /**
     * Each call returns a fresh builder, so values set on one builder are never carried over to
     * the next.
     */
    public IdentityBuilder getIdentityBuilder() {
        return new IdentityBuilder(status, connector);
    }

    public void getIdentities(final IIdentityCallBack callback) {

        // A logged-out user gets onFailure synchronously, before any request is sent.
        if (!status.isLogged()) {
            callback.onFailure(new NewtonError("User not logged", null));
            return;
        }

        String user_id = status.getCurrentUserToken();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", user_id);
        } catch (JSONException ex) {
            Log.e(logTag, ex.getMessage());
        }

        connector.sendAsyncPost(NewtonEndpointType.GET_IDENTITY, jsonObject, new IConnectorCallback() {

            @Override
            public void onSuccess(NewtonServerResponse newtonServerResponse) {
                // Any exception here, such as a failed cast when the reply is not a JSON response,
                // a missing "identities" key or a bad element, is turned into onFailure with its
                // message, so onSuccess only ever receives a fully parsed list.
                try {
                    NewtonServerJsonResponse jsonResponse = (NewtonServerJsonResponse) newtonServerResponse;
                    JSONArray response = jsonResponse.getResponseBody().getJSONArray("identities");

                    ArrayList<Identity> identities = new ArrayList<>();

                    // An array of two objects yields a list of two Identity objects in server
                    // order; an empty array yields an empty list and still reports success.
                    for (int i = 0; i < response.length(); i++) {
                        identities.add(new Identity(response.getJSONObject(i)));
                    }

                    callback.onSuccess(identities);
                } catch (Exception e) {
                    callback.onFailure(new NewtonError(e.getMessage(), null));
                    Log.e(logTag, e.getMessage());
                }
            }

            @Override
            public void onFailure(NewtonError error) {
                callback.onFailure(error);
            }

        });
    }
}
