/*
 * Keeps the SDK's session and user-identity state: the current user token, the session id and its
 * expiry time, device session info, custom data, a pending push object and the single running
 * login flow. The constructor gathers device info and picks the starting token, either a saved
 * autologin token or a prefixed device id. getSessionId lazily creates or renews the session id,
 * queues a session-start event and relies on setLastEventCreateTime for expiry. Token changes
 * through setCurrentUserToken can trigger push registration. Login flows report their end through
 * setRunningLoginFlow, which notifies the state listener.
 */
package com.mileren.newton;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.mileren.newton.events.LogoutEvent;
import com.mileren.newton.events.SessionStartEvent;
import com.mileren.newton.http.IConnectorCallback;
import com.mileren.newton.http.NewtonConnector;
import com.mileren.newton.http.NewtonServerJsonResponse;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.interfaces.IStateChange;
import com.mileren.newton.interfaces.ITransientTokenCallBack;
import com.mileren.newton.logger.Log;
import com.mileren.newton.oauth.flows.AutoLoginFlow;
import com.mileren.newton.oauth.flows.BaseLoginFlow;
import com.mileren.newton.oauth.flows.LoginBuilder;
import com.mileren.newton.push.UrlPushObject;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides state management for the current Newton instance.
 */

public class NewtonStatus {

    private static final String TAG = NewtonStatus.class.getCanonicalName();

    /**
     * Static so that login activities can reach the flow through getRunningLoginFlowFromActivity
     * without the singleton. The value is shared by every NewtonStatus instance.
     */
    private static BaseLoginFlow runningLoginFlow = null;

    private IStateChange stateChangeListener = null;
    /**
     * Guards setRunningLoginFlow so that at most one login flow is tracked at a time.
     */
    private AtomicBoolean flowRunning = new AtomicBoolean(false);
    private IBasicResponse syncUserStateCallback = null;
    private String sessionId = null;
    private SimpleObject sessionInfo = null;
    private SimpleObject customData = null;
    private UrlPushObject pushObject;
    private NewtonInternalEvents internalEvents = null;
    private NewtonUtils utils = null;
    private String sdkVersion = null;
    private String currentUserToken = null;
    /**
     * Milliseconds since the epoch. Zero means no event time has been recorded, and getSessionId
     * uses that together with a null sessionId to detect first creation.
     */
    private long lastEventCreateTime = 0;

    //this enum refers to Newton with terms "user type" or "user status"
    public enum NewtonTokenType {
        /**
         * toString gives the user-type label. U_, N_ and E_ all yield "identified", so that string
         * alone cannot tell them apart.
         */
        A_TOKEN {
            @Override
            public String toString() {
                return "anonymous";
            }
        },
        U_TOKEN {
            @Override
            public String toString() {
                return "identified";
            }
        },
        C_TOKEN {
            @Override
            public String toString() {
                return "prospect";
            }
        },
        N_TOKEN {
            @Override
            public String toString() {
                return "identified";
            }
        },
        E_TOKEN {
            @Override
            public String toString() {
                return "identified";
            }
        },
    }

    public enum NewtonReadableTokenType {
        ANONYMOUS,
        IDENTIFIED,
        PROSPECT
    }

    /**
     * The order matters: sdkVersion and utils must be set before createSessionInfo runs, because
     * it reads both.
     */
    NewtonStatus(Context context, NewtonInternalEvents iEvents, String sdkVersion,
                 SimpleObject customData, NewtonUtils utils) throws Exception {
        this.internalEvents = iEvents;
        this.sdkVersion = sdkVersion;
        this.utils = utils;

        //get and set some information about current state
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        Configuration configuration = context.getResources().getConfiguration();

        sessionInfo = createSessionInfo(windowManager, telephonyManager, packageManager,
                configuration, packageName);
        this.customData = customData;

        // the autologin token is in shared preferences
        String token = this.utils.getPreferenceValueStr("preffile", "AUTOLOGIN_TOKEN");

        // if present the autologin will overwrite the current user token
        if (token == null || token.length() <= 1 || isBhandleExpired(token)) {
            // Removing the stale token stops the next start from trying it again.
            deleteAutologinToken();
            currentUserToken = this.utils.getPrefixedDeviceId();
        } else {
            // The field is assigned directly rather than through setCurrentUserToken, so building
            // the object never triggers push registration.
            currentUserToken = token;
        }
    }

    /**
     * The result is built once in the constructor, so values such as orientation and time zone
     * reflect startup, not later changes.
     */
    private SimpleObject createSessionInfo(WindowManager windowManager,
                                           TelephonyManager telephonyManager,
                                           PackageManager packageManager,
                                           Configuration configuration,
                                           String packageName) throws Exception {

        SimpleObject out = SimpleObject.fromJSONString("{}");

        int width = NewtonUtils.getScreenWidth(windowManager);
        out.setInt("screen_width", width);

        int height = NewtonUtils.getScreenHeight(windowManager);
        out.setInt("screen_height", height);

        out.setString("sdk_version", this.sdkVersion);

        String custom_device_id = this.utils.getDeviceId();
        out.setString("device_id", custom_device_id);

        out.setString("os", "Android");
        // device_model joins brand and model with a space, while the "model" key below holds only
        // the brand.
        String dModel = Build.BRAND + " " + Build.MODEL;
        out.setString("device_model", dModel);

        String brand = Build.BRAND;
        out.setString("model", brand);

        String sVersion = Build.VERSION.RELEASE;
        out.setString("system_version", sVersion);

        // This is the three-letter ISO 639-2 code, for example "eng" rather than "en".
        String language = Locale.getDefault().getISO3Language();
        out.setString("language_code", language);

        String zone = NewtonUtils.getUtcOffsetString();
        out.setString("time_zone", zone);

        String country = NewtonUtils.getCountryCode();
        out.setString("country_code", country);

        String simCountry = NewtonUtils.getSimCountryCode(telephonyManager);
        out.setString("sim_country_code", simCountry);

        String opName = NewtonUtils.getOperatorName(telephonyManager);
        out.setString("sim_operator_name", opName);

        out.setString("app_identifier", packageName);

        String appVersion = NewtonUtils.getAppVersionName(packageManager, packageName);
        out.setString("app_version", appVersion);

        float dpi = NewtonUtils.getScreenDensity(windowManager);
        out.setFloat("dpi", dpi);

        String orientation = NewtonUtils.getOrientationCode(configuration);
        out.setString("orientation", orientation);

        int sdk = Build.VERSION.SDK_INT;
        out.setInt("a_sdk_int", sdk);

        return out;
    }

    /**
     * Reads this.sessionId, so it has to run after generateSessionId has stored the new id.
     */
    private void sendSessionStartEvent() throws Exception {
        SessionStartEvent sessionStartEvent = new SessionStartEvent(this.sessionId, this.getCurrentUserToken());
        sessionStartEvent.setInfo(this.sessionInfo);

        // If attaching the custom data throws, the event is still queued, just without custom
        // data.
        try {
            sessionStartEvent.setCustomData(this.customData);
        } catch (Exception e) {
            sessionStartEvent.setCustomData(null);
        }

        String preferenceValueStr = this.utils.getPreferenceValueStr("preffile", "FIRST_START");

        // FIRST_START is absent only until the first session start writes it, so later sessions
        // are not flagged as first start.
        if (preferenceValueStr == null) {
            sessionStartEvent.setIsFirstStart(true);
            this.utils.setPreferenceValueStr("preffile", "FIRST_START", "installed");
        }

        Newton.getSharedInstance().getEventQueueManager().add(sessionStartEvent);
    }

    /**
     * Stores the new id in the field as well as returning it.
     */
    private String generateSessionId() {
        this.sessionId = this.utils.createUniqueSessionId();
        return sessionId;
    }

    /**
     * Parse token type
     *
     * @param token user token, its prefix ("A_", "U_", "N_", "C_" or "E_") tells the type
     */
    private static NewtonTokenType parseTokenType(String token) {
        // The token must be non-null. Any unrecognised prefix falls back to A_TOKEN, so for
        // example "X_12" counts as anonymous and isLogged returns false.
        if (token.startsWith("A_")) {
            return NewtonTokenType.A_TOKEN;
        }
        if (token.startsWith("U_")) {
            return NewtonTokenType.U_TOKEN;
        }
        if (token.startsWith("N_")) {
            return NewtonTokenType.N_TOKEN;
        }
        if (token.startsWith("C_")) {
            return NewtonTokenType.C_TOKEN;
        }
        if (token.startsWith("E_")) {
            return NewtonTokenType.E_TOKEN;
        }
        return NewtonTokenType.A_TOKEN;

    }

    void setCustomData(SimpleObject customData) {
        this.customData = customData;
    }

    SimpleObject getCustomData() {
        return this.customData;
    }

    void setPushObject(UrlPushObject pushObject) {
        this.pushObject = pushObject;
    }

    boolean hasPushObject() {
        return (this.pushObject != null);
    }

    UrlPushObject getPushObject() {
        return this.pushObject;
    }

    String getSdkVersion() {
        return this.sdkVersion;
    }

    /**
     * Set the login state listener
     *
     * @param stateChangeListener login state change listener
     */
    void setStateChangeListener(IStateChange stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    /**
     * Used from inside sdk activities (login activity) to get the running flow (without the singleton)
     */
    public static BaseLoginFlow getRunningLoginFlowFromActivity() {
        return NewtonStatus.runningLoginFlow;
    }

    /**
     * Get the running flow
     */
    public BaseLoginFlow getRunningLoginFlow() {
        return NewtonStatus.runningLoginFlow;
    }

    /**
     * Check if a flow is already running
     */
    public boolean hasRunningFlow() {
        return flowRunning.get();
    }

    /**
     * Return the actual session ID
     */
    public String getSessionId() {

        try {
            // Renewal path. Once an id exists, it is replaced when more than SESSION_EXPIRATION ms
            // have passed since the last event. For example, with lastEventCreateTime 1000 and now
            // 1000 + SESSION_EXPIRATION + 1, a new id and a session-start event follow. While
            // lastEventCreateTime is still 0, the duration equals the full epoch time.
            if (this.sessionId != null || this.lastEventCreateTime != 0) {
                long currentTimestamp = System.currentTimeMillis();
                long sessionIdDuration = currentTimestamp - lastEventCreateTime;

                if (sessionIdDuration > BuildConfig.SESSION_EXPIRATION) {
                    Log.v(TAG, "Session ID expired, generating new one and sending a 'session start' event");
                    this.sessionId = this.generateSessionId();
                    this.sendSessionStartEvent();
                }
            } else {
                // First creation. A U_ user also starts an autologin refresh before the
                // session-start event is queued.
                this.sessionId = this.generateSessionId();

                if (this.getCurrentUserTokenType().equals(NewtonTokenType.U_TOKEN)) {
                    triggerRefreshToken();
                }

                this.sendSessionStartEvent();
            }
        } catch (Exception ex) {
            // Errors are only logged, and whatever sessionId holds (possibly null) is returned.
            Log.e(TAG, ex.getMessage());
        }

        Log.v(TAG, "getSessionId() " + sessionId + " LastEventCreated:" + lastEventCreateTime);
        return this.sessionId;
    }

    public SimpleObject getSessionInfo() {
        return this.sessionInfo;
    }

    /**
     * Set the running flow
     *
     * @param flow running flow (NULL for reset)
     * @return true if the flow is accepted by the state manager
     */
    public boolean setRunningLoginFlow(BaseLoginFlow flow) {
        // There are three accepted cases, each returning true. With nothing running, null is a
        // no-op. With nothing running, a flow starts. With a flow running, null ends it and
        // notifies the listener. Passing a new flow while one is running returns false and keeps
        // the current flow.
        boolean flowChanged = false;

		/*
         * if there is NO running flow and there is nothing to reset
		 */
        if (!flowRunning.get() && flow == null) {
            flowChanged = true;
        } else if (!flowRunning.get()) { //start flow condition
            flowRunning.set(true);
            NewtonStatus.runningLoginFlow = flow;
            flowChanged = true;
        } else if (flow == null) { //completion flow condition
            flowRunning.set(false);
            NewtonStatus.runningLoginFlow = flow;
            flowChanged = true;
            // Only the completion case notifies, so listeners learn of a flow's end but not of its
            // start.
            notifyStateChange();
        }

        return flowChanged;
    }

    /**
     * Set by Newton.syncUserState: the next flow to end tells it its outcome.
     */
    void setSyncUserStateCallback(IBasicResponse callback) {
        this.syncUserStateCallback = callback;
    }

    /**
     * The callback is one-shot: it is cleared after use, so a second call only logs that none is
     * set.
     */
    public void processSyncUserStateCallback(NewtonError error) {
        if (this.syncUserStateCallback != null) {
            if (error == null) {
                this.syncUserStateCallback.onSuccess();
            } else {
                this.syncUserStateCallback.onFailure(error);
            }
            this.syncUserStateCallback = null;
        } else {
            Log.v(TAG, "processSyncUserStateCallback(): no callback set");
        }
    }

    public void notifyStateChange() {
        if (this.stateChangeListener == null) {
            Log.w(TAG, "notifyStateChange(): no callback set");
        } else {
            // Always passes a null error. Failures reach the listener through the autologin
            // callback in triggerRefreshToken instead.
            this.stateChangeListener.onLoginStateChange(null);
        }
        // note that there is no case in which in can be a failing notification
    }

    /**
     * User management features
     */
    public String getCurrentUserToken() {
        return this.currentUserToken;
    }

    public void generateTransientToken(NewtonConnector connector, final ITransientTokenCallBack callback) {
        final String token = this.getCurrentUserToken();
        // Anonymous tokens are handed back as they are, synchronously on the caller's thread,
        // without any request.
        if (parseTokenType(token) == NewtonTokenType.A_TOKEN) {
            //send the token without transformation
            callback.onSuccess(token);
        } else {

            JSONObject data = new JSONObject();

            try {
                data.put("user_id", token);
            } catch (JSONException ex) {
                Log.e(TAG, ex.getMessage());
            }

            connector.sendAsyncPost(NewtonEndpointType.HANDLING_TRANSIENTTOKEN,
                    data, new IConnectorCallback() {

                        @Override
                        public void onSuccess(NewtonServerResponse response) {
                            try {
                                // A response that is not a JSON response, or a body without a
                                // "transient" key, throws here and is turned into onFailure
                                // carrying the exception message.
                                NewtonServerJsonResponse jsonResponse = (NewtonServerJsonResponse) response;

                                callback.onSuccess((jsonResponse
                                        .getResponseBody()).getString("transient"));
                            } catch (Exception ex) {
                                callback.onFailure(new NewtonError(ex.getMessage(), null));
                                Log.e(TAG, ex.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(NewtonError error) {
                            callback.onFailure(error);
                        }
                    });
        }
    }

    public NewtonStatus.NewtonTokenType getCurrentUserTokenType() {
        return parseTokenType(this.currentUserToken);
    }

    /**
     * Any token type other than A_ counts as logged in, including C_ ("prospect").
     */
    public boolean isLogged() {
        if (this.getCurrentUserTokenType().equals(
                NewtonStatus.NewtonTokenType.A_TOKEN)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only U_ tokens are checked for expiry; all other types are reported as not expired.
     */
    public static boolean isBhandleExpired(String bhandle) {
        boolean isExpired = false;
        if (parseTokenType(bhandle).equals(NewtonTokenType.U_TOKEN)) {
            isExpired = NewtonUtils.isTokenExpired(bhandle);
        }
        return isExpired;
    }

    public void userLogout(String reason) {
        Log.i(TAG, "userLogout() --- " + reason);

        if (!this.isLogged()) {
            Log.w(TAG, "userLogout(): user not logged");
            return;
        }

        // The old token is captured before the switch so that the logout event names the user who
        // left.
        final String lastUserToken = this.getCurrentUserToken();

        // Deleting the saved token first stops the next start from restoring the logged-out user.
        deleteAutologinToken();

        // This goes through setCurrentUserToken, so moving from an identified type to anonymous
        // also sends a push registration.
        setAnonymousToken();

        notifyStateChange();

		/*
         * Trigger Logout Event
		 */
        Log.v(TAG, "triggerLogoutEvent()");
        LogoutEvent logoutEvt = null;

        try {
            logoutEvt = new LogoutEvent(reason, this.sessionId, lastUserToken);
            Newton.getSharedInstance().getEventQueueManager().add(logoutEvt);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    public void setCurrentUserToken(String tokenValue) {
        // Push registration fires when moving from A_ to N_, C_ or E_, and when moving from N_,
        // C_, E_ or U_ to A_. A move from A_ to U_ sends nothing. The check reads the old token,
        // so the assignment has to stay after it.
        if (getCurrentUserTokenType().equals(NewtonTokenType.A_TOKEN)
                && (parseTokenType(tokenValue)
                .equals(NewtonTokenType.N_TOKEN)
                || parseTokenType(tokenValue)
                .equals(NewtonTokenType.C_TOKEN) || parseTokenType(
                tokenValue).equals(NewtonTokenType.E_TOKEN))) {

            // send a push registration with push_token and user_id
            this.internalEvents.triggerPushRegistration(this.sessionId, tokenValue, this.sdkVersion);

        } else if ((getCurrentUserTokenType().equals(NewtonTokenType.N_TOKEN)
                || getCurrentUserTokenType().equals(NewtonTokenType.C_TOKEN)
                || getCurrentUserTokenType().equals(NewtonTokenType.E_TOKEN) || getCurrentUserTokenType()
                .equals(NewtonTokenType.U_TOKEN))
                && parseTokenType(tokenValue).equals(NewtonTokenType.A_TOKEN)) {

            // send a push registration with push_token and new anon user_id
            this.internalEvents.triggerPushRegistration(this.sessionId, tokenValue, this.sdkVersion);

        }
        // The registration above carries the new token value, while the field itself changes only
        // here.
        this.currentUserToken = tokenValue;
    }

    public void setAnonymousToken() {
        String anonID = this.utils.getPrefixedDeviceId();
        this.setCurrentUserToken(anonID);
    }

    public void saveAutologinToken(String tokenValue) {
        // The value is trimmed before saving, so stray whitespace never reaches the stored token.
        this.utils.setPreferenceValueStr("preffile", "AUTOLOGIN_TOKEN", tokenValue.trim());
    }

    public void deleteAutologinToken() {
        this.utils.deletePreferences("preffile", "AUTOLOGIN_TOKEN");
    }

    /**
     * Unlike the constructor, this does not check expiry, and it goes through setCurrentUserToken,
     * so it may trigger push registration.
     */
    public void invalidateCurrentUserToken() {
        // the autologin token is in shared preferences
        String token = this.utils.getPreferenceValueStr("preffile", "AUTOLOGIN_TOKEN");

        if (token == null || token.length() <= 1) {
            setCurrentUserToken(this.utils.getPrefixedDeviceId());
        } else {
            setCurrentUserToken(token);
        }
    }

    /**
     * Starts an autologin flow to refresh the token. Its completion callback decides between
     * logging out and forwarding the error to the state listener.
     */
    public void triggerRefreshToken() {
        Log.v(TAG, "triggerRefreshToken() --- launching autologin flow");

        LoginBuilder newtonLoginBuilder = null;

        try {
            newtonLoginBuilder = Newton.getSharedInstance().getLoginBuilder();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The flow after completion should notify the changes to the state
        // listener

        newtonLoginBuilder.setOnFlowCompleteCallback(new IBasicResponse() {

            @Override
            public void onSuccess() {
                Log.v(TAG, "onAutologinCompleted(): completed successfully");
            }

            @Override
            public void onFailure(NewtonError error) {
                Log.v(TAG, "onAutologinCompleted(): failed"+error.getInfo());

                try {
                    // A TOKEN_EXPIRED server code logs the user out. Any other code is passed to
                    // the listener as an error. Exceptions thrown here, including from a missing
                    // code, are only logged.
                    if (error.getServerErrorCode().equals(NewtonErrorCode.TOKEN_EXPIRED.getValue())) {
                        Newton.getSharedInstance().logout("Token expired");
                    } else {
                        Log.v(TAG, "onAutologinCompleted(): failed for ServerBackendError");
                        if (stateChangeListener != null)
                            stateChangeListener.onLoginStateChange(error);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });

        AutoLoginFlow autologinFlow = null;
        try {
            // If the builder cannot supply a flow, the method returns without starting any
            // autologin.
            autologinFlow = newtonLoginBuilder.getAutoLoginFlow();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return;
        }
        autologinFlow.startLoginFlow();
    }

    /**
     * The value is compared with System.currentTimeMillis in getSessionId, so it must be in epoch
     * milliseconds.
     */
    public void setLastEventCreateTime(long time) {
        lastEventCreateTime = time;
    }

    public long getLastEventCreateTime() {
        return lastEventCreateTime;
    }
}
