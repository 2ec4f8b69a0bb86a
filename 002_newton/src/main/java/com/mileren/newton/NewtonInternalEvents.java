/*
 * Registers the device's push token with the backend and reports the result as a queued event.
 * triggerPushRegistration reads the registration id and device details from the shared Newton
 * instance. It builds a JSON body and posts it asynchronously through the connector given at
 * construction. The callback then adds a PushRegisteredEvent, marked as success or failure, to the
 * shared event queue.
 */
package com.mileren.newton;

import android.text.TextUtils;

import com.mileren.newton.events.PushRegisteredEvent;
import com.mileren.newton.http.IConnectorCallback;
import com.mileren.newton.http.NewtonConnector;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.logger.Log;
import com.mileren.newton.utils.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class NewtonInternalEvents {

    private static final String TAG = NewtonInternalEvents.class
            .getCanonicalName();
    /**
     * Set once by the constructor; every registration post in this class goes through it.
     */
    private NewtonConnector connector = null;

    public NewtonInternalEvents(NewtonConnector connector) {
        this.connector = connector;
    }

    public void triggerPushRegistration(final String sessionId, final String currentUserToken, String sdk_version) {
        String push_token = null;
        DeviceInfo deviceInfo = null;

        // Failures here are only logged. If reading the registration id throws, push_token stays
        // null and the method sends nothing.
        try {
            push_token = Newton.getSharedInstance().getPushManager().getRegistrationId();
            deviceInfo = DeviceInfo.getAll(Newton.getSharedInstance().getContext());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        // Without a registration id there is no request and no PushRegisteredEvent, so callers get
        // no outcome in that case.
        if (push_token != null) {
            JSONObject json_data = new JSONObject();

            try {
                json_data.put("user_id", currentUserToken);
                json_data.put("token", push_token);
                json_data.put("os_type", deviceInfo.getOsType());

                // Optional fields are added only when non-empty. TextUtils.isEmpty treats null and
                // "" alike, so the key is left out rather than sent blank.
                if (!TextUtils.isEmpty(deviceInfo.getAppVersion()))
                    json_data.put("app_version", deviceInfo.getAppVersion());

                if (!TextUtils.isEmpty(deviceInfo.getLanguageISO()))
                    json_data.put("language_iso", deviceInfo.getLanguageISO());

                if (!TextUtils.isEmpty(deviceInfo.getTimezone()))
                    json_data.put("timezone", deviceInfo.getTimezone());

                if (!TextUtils.isEmpty(deviceInfo.getOSVersion()))
                    json_data.put("os_version", deviceInfo.getOSVersion());

                if (!TextUtils.isEmpty(deviceInfo.getDeviceType()))
                    json_data.put("device_type", deviceInfo.getDeviceType());

                if (!TextUtils.isEmpty(deviceInfo.getModel()))
                    json_data.put("model", deviceInfo.getModel());

                json_data.put("newton_build", autorevision.VCS_NUM);
            } catch (JSONException ex) {
                Log.e(TAG, ex.getMessage());
            }

            // sessionId and currentUserToken are final parameters captured by the callbacks, so
            // the event reports the values from the moment of the call.
            connector.sendAsyncPost(NewtonEndpointType.PUSH_REGISTRATION,
                    json_data, new IConnectorCallback() {

                        @Override
                        public void onSuccess(NewtonServerResponse result) {
                            Log.v(TAG, "triggerPushRegistration(): success registration to Newton Backend");

                            try {
                                PushRegisteredEvent evt = new PushRegisteredEvent(true, sessionId, currentUserToken);
                                Newton.getSharedInstance().getEventQueueManager().add(evt);
                            } catch (Exception ex) {
                                Log.e(TAG, ex.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(NewtonError error) {
                            Log.e(TAG, "triggerPushRegistration(): failed registration to Newton Backend: " + error.getInfo());

                            try {
                                // The failure event carries the server's error info as its reason,
                                // unlike the success event.
                                PushRegisteredEvent evt = new PushRegisteredEvent(false, sessionId, currentUserToken);
                                evt.setReason(error.getInfo());
                                Newton.getSharedInstance().getEventQueueManager().add(evt);
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                    });
        }
    }
}
