/*
 * Serves as the single entry point of an Android event, login and push library. A singleton is
 * created through getSharedInstanceWithConfig, whose initialize step checks the secret and
 * permissions. It then wires a connector, a NewtonStatus, an event queue and the timed and flow
 * event managers together, in that order. Public calls build event objects stamped with the
 * session id and user token held by NewtonStatus and add them to EventQueueManager, or send
 * user-info and deletion requests through the connector. The package-private onAppBackground and
 * onAppForeground pause and resume heartbeats, and the push, payment and A/B managers are created
 * lazily on first request.
 */
package com.mileren.newton;

import android.app.Application;
import android.content.Context;

import com.mileren.newton.events.AttachSession;
import com.mileren.newton.events.CustomEvent;
import com.mileren.newton.events.FlowEvent;
import com.mileren.newton.events.FlowEventManager;
import com.mileren.newton.events.LogoutEvent;
import com.mileren.newton.events.PushEvent;
import com.mileren.newton.events.RankingEvent;
import com.mileren.newton.events.TimedEventManager;
import com.mileren.newton.exceptions.NewtonNotInitializedException;
import com.mileren.newton.http.IConnectorCallback;
import com.mileren.newton.http.NewtonConnector;
import com.mileren.newton.http.NewtonServerJsonResponse;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.identity.IdentityManager;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.interfaces.IMetaInfoCallBack;
import com.mileren.newton.interfaces.IStateChange;
import com.mileren.newton.interfaces.ITransientTokenCallBack;
import com.mileren.newton.logger.Log;
import com.mileren.newton.oauth.flows.LoginBuilder;
import com.mileren.newton.oauth.flows.NewtonLoginFlowType;
import com.mileren.newton.oauth.flows.OauthProviderAllowed;
import com.mileren.newton.push.PushBuilder;
import com.mileren.newton.push.UrlPushObject;
import com.mileren.newton.queue.EventQueueManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public final class Newton {

    private final static String logTag = Newton.class.getCanonicalName();
    /**
     * Set only by getSharedInstanceWithConfig and cleared by a failed initialize or by
     * tearDownForTest; instance methods assume initialize completed, since fields such as status
     * stay null until then.
     */
    private static Newton sharedInstance = null;
    /**
     * Built in initialize from the package name, e.g. package com.example.app gives
     * com.example.app.permission.C2D_MESSAGE; checked later by getPushManager.
     */
    String c2dMessagePermission = null;
    private Context context = null;

    private String secret = null;

    private TimedEventManager timedEventManager = null;
    private FlowEventManager flowEventManager = null;
    private EventQueueManager eventQueueManager = null;
    private NewtonStatus status = null;
    private IStateChange stateChangeListener = null;

    private NewtonInternalEvents internalEvents = null;
    private NewtonConnector connector;
    private AutopushServer autopushServer = null;

    // Managers instances //

    private NewtonUtils utils;
    /**
     * Static, so these managers are shared across instances and survive tearDownForTest; they are
     * created lazily by getPushManager and getPaymentManager.
     */
    private static PushManager pushManager = null;
    private static PaymentManager paymentManager = null;

    // Version tracking
    private String versionString;

    // SnowPlow parameters
    private String environmentString;
    private String signature;

    /**
     * 'B' while heartbeats are paused and 'F' once resumed; starting at 'B' makes the first
     * onAppForeground resume the timers. getStatus returns this value.
     */
    private char timersState = 'B';
    /**
     * Created lazily by getABManager and kept per instance, unlike the static push and payment
     * managers.
     */
    private ABTestManager abTestManager;

    /**
     * Private so that instances come only from getSharedInstanceWithConfig.
     */
    private Newton() {
    }

    /**
     * Initialize the master class for Newton.
     *
     * @param context The application Context
     * @param secret  The app secret
     * @return Newton Obtains the Singleton instance
     * @throws Exception Mandatory permissions are missing or errors in various part of the
     *                   initialization procedure
     */
    private Newton initialize(Context context, String secret, SimpleObject customDataInSessionEvent) throws Exception {

        // Null, or fewer than two characters, is rejected before anything is stored; a secret
        // containing '_' later selects sandbox mode.
        if (secret == null || secret.length() < 2) {
            throw new Exception("Invalid secret '" + secret + "'");
        }

        // Stored first because isSandboxMode reads this field when the environment strings and the
        // connector are built below.
        this.secret = secret;

        if (context == null) {
            throw new Exception("Context cannot be null!");
        } else {
            this.context = context;
            utils = new NewtonUtils(this.context);
        }

        this.c2dMessagePermission = this.context.getPackageName() + ".permission.C2D_MESSAGE";

        // Only INTERNET and ACCESS_NETWORK_STATE are required here; the push permissions are
        // checked later, in getPushManager.
        if (!checkMandatoryPermissions()) {
            throw new Exception("Cannot start. Check logcat");
        }

        // Three space-separated fields; the string is passed to NewtonStatus and returned by
        // getVersionString.
        versionString = String.format(Locale.UK, "%s %s %s", "v3.7.1", "9e74be2", "2023-03-09T17:13:05+0100");
        // Example: a development build with secret "ab_cd" gives environmentString "DEV-SANDBOX"
        // and signature "PPSB"; a non-development build with "abcd" gives "PROD-RELEASE" and
        // "PRRL". getSnowplowUser sends the signature.
        environmentString = String.format(Locale.UK, "%s-%s", BuildConfig.IS_DEVELOPMENT_ENV ? "DEV" : "PROD", isSandboxMode() ? "SANDBOX" : "RELEASE");
        signature = String.format(Locale.UK, "%s%s", BuildConfig.IS_DEVELOPMENT_ENV ? "PP" : "PR", isSandboxMode() ? "SB" : "RL");
        connector = new NewtonConnector(this.context.getPackageName(), this.secret, isSandboxMode(), utils);

        // Replaces the process-wide default handler, so from here on uncaught exceptions on any
        // thread go to CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this.context, "http://localhost/centry_dev.php", null, utils));

        // Failures here are rethrown as a plain Exception carrying only the original message, the
        // same type the checks above throw.
        try {
            internalEvents = new NewtonInternalEvents(connector);
            status = new NewtonStatus(this.context, internalEvents, versionString, customDataInSessionEvent, utils);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

        // Order matters: the queue needs connector and status, and both event managers below need
        // the queue.
        eventQueueManager = new EventQueueManager(this.context, connector, status, utils);

        timedEventManager = new TimedEventManager(eventQueueManager);
        flowEventManager = new FlowEventManager(this.context, eventQueueManager);

        logBuildConfig();

        Log.i(logTag, "INIT: detected package...: " + this.context.getPackageName());
        Log.i(logTag, "INIT: secret.............: <hidden>");
        Log.i(logTag, "INIT: environment........: " + environmentString);
        Log.i(logTag, "INIT: package signature..: " + utils.getSignatureKeyHash(context));
        Log.i(logTag, "INIT: user_token.........: " + status.getCurrentUserToken());

        this.context.registerComponentCallbacks(new BackgroundWatcher());

        // The cast throws ClassCastException if the application context is not an Application;
        // initialize then fails and the caller withdraws the instance.
        Application app = (Application) this.context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleListener());

        autopushServer = new AutopushServer(context);
        // Returns sharedInstance rather than this; both callers assign sharedInstance before
        // calling initialize, so both refer to the same object.
        return sharedInstance;
    }

    /**
     * A push object kept in status becomes a local push due one minute from now and is then
     * cleared, so it is scheduled once. Any exception while scheduling is logged and does not
     * prevent the heartbeats from being paused.
     */
    void onAppBackground() {
        try {
            if (status.hasPushObject()) {
                Calendar backgroundLocalPushOn = Calendar.getInstance();
                backgroundLocalPushOn.add(Calendar.MINUTE, 1);
                pushManager.scheduleLocalPush(backgroundLocalPushOn, status.getPushObject(), status.getPushObject().createBundleFromPushObject());
                status.setPushObject(null);
            }
        } catch (Exception e) {
            Log.e(logTag, "Error while scheduling a local push in background procedure:" + e.getMessage());
        }

        Log.v(logTag, "Pausing Newton timers");
        timedEventManager.pauseHeartbeats();
        timersState = 'B';
    }

    void onAppForeground() {
        // Resumes only while the timers are marked paused, so repeated foreground calls do not
        // resume them twice.
        if (timersState == 'B') {
            Log.v(logTag, "Resuming Newton timers");
            timedEventManager.resumeHeartbeats(status);
            timersState = 'F';
        }
    }

    /**
     * Reads every field BuildConfig declares by reflection and logs its value; get(null) reads
     * static fields, and a NullPointerException is logged as a non-static field instead of ending
     * the loop.
     */
    private void logBuildConfig() {
        Field[] fields = BuildConfig.class.getDeclaredFields();
        for (Field f : fields) {
            try {
                Log.i(logTag, "BuildConfig." + f.getName() + ": " + f.get(null).toString());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                Log.w(logTag, "BuildConfig." + f.getName() + " is not static!!!");
            }
        }
    }

    /**
     * Sandbox depends only on an underscore in the secret: "abc_123" is sandbox and "abc123" is
     * release. A null secret logs an error and counts as release.
     */
    private boolean isSandboxMode() {
        if (secret == null) {
            Log.e(logTag, "isSandboxMode: secret is null!");
        }
        return secret != null && secret.contains("_");
    }

    /**
     * Returns false at the first missing permission after logging its name, so each attempt
     * reports only one.
     */
    private boolean checkMandatoryPermissions() throws Exception {
        if (!utils.checkPermission("android.permission.INTERNET")) {
            Log.e(logTag, "Mandatory! Missing android.permission.INTERNET permission! Check your AndroidManifest.xml");
            return false;
        }
        if (!utils.checkPermission("android.permission.ACCESS_NETWORK_STATE")) {
            Log.e(logTag, "Mandatory! Missing android.permission.ACCESS_NETWORK_STATE permission! Check your AndroidManifest.xml");
            return false;
        }
        return true;
    }

    IStateChange getStateChangeListener() {
        return stateChangeListener;
    }

    NewtonStatus getNewtonStatus() {
        return status;
    }

    NewtonUtils getUtils() {
        return utils;
    }

    Context getContext() {
        return context;
    }

    EventQueueManager getEventQueueManager() {
        return eventQueueManager;
    }

    /**
     * The public entry points pass a lowercase type name from LogoutEvent.logoutEnumType, such as
     * "explicit" from userLogout or "delete_user" after a deletion.
     */
    void logout(String type) {
        this.status.userLogout(type);
    }

    /**
     * WARNING: Only for TEST Purpose.
     */
    public static void tearDownForTest() {
        // Only the reference is dropped; the static push and payment managers stay, as do the
        // exception handler and lifecycle callbacks that initialize registered.
        sharedInstance = null;
    }

    /**
     * @return the shared instance
     * @throws NewtonNotInitializedException if no instance has been configured yet
     */
    public static Newton getSharedInstance() throws NewtonNotInitializedException {
        if (sharedInstance == null) {
            throw new NewtonNotInitializedException("No valid instance found. Should use getSharedInstanceWithConfig() at the first time");
        }
        return sharedInstance;
    }

    public static Newton getSharedInstanceWithConfig(Context context, String secret) throws Exception {
        if (sharedInstance == null) {
            sharedInstance = new Newton();
            // The instance is published before initialize() runs, and withdrawn if it throws, so a
            // failed start can be retried. This two-argument form throws if an instance already
            // exists.
            try {
                sharedInstance.initialize(context, secret, null);
            } catch (Exception e) {
                sharedInstance = null;
                throw e;
            }
        } else {
            throw new Exception("Newton already started");
        }
        return sharedInstance;
    }

    public static Newton getSharedInstanceWithConfig(Context context, String secret, SimpleObject customDataInSessionEvent) throws Exception {
        if (sharedInstance == null) {
            sharedInstance = new Newton();
            // Unlike the two-argument form, a second call does not throw. It returns the existing
            // instance, and context, secret and customDataInSessionEvent are ignored. A failed
            // start is withdrawn, as above.
            try {
                sharedInstance.initialize(context, secret, customDataInSessionEvent);
            } catch (Exception e) {
                sharedInstance = null;
                throw e;
            }
        }
        return sharedInstance;
    }

    public String getVersionString() {
        return versionString;
    }

    /**
     * Send an event to Newton with no data
     *
     * @param name The name of the event
     * @throws Exception
     */
    public void sendEvent(String name) throws Exception {
        sendEvent(name, null);
    }

    public void sendEvent(String eventName, SimpleObject data) throws Exception {
        Log.i(logTag, "sendEvent: name=" + eventName + ", data=" + data);
        // The session id and user token are read at call time and stored in the event before it is
        // queued.
        CustomEvent customEvent = new CustomEvent(eventName, data, status.getSessionId(), status.getCurrentUserToken());
        eventQueueManager.add(customEvent);
    }

    /**
     * Used to attach current session with another session.
     *
     * @param attachSessionId id of session that must be attached
     * @param attachUserId    user id.
     * @param attachType      type of session
     * @throws Exception
     */
    public void attachSession(String attachSessionId, String attachUserId, AttachSession.AttachType attachType) throws Exception {
        // Each attach overload builds the same AttachSession from the current session id and
        // token; the deprecated forms fix the type to MASTER, and only the forms with a customData
        // argument pass it on.
        Log.i(logTag, "added Attach Master Session Event");
        AttachSession attachMasterSessionEvent = new AttachSession(status.getSessionId(), status.getCurrentUserToken(), attachSessionId, attachUserId, attachType);
        eventQueueManager.add(attachMasterSessionEvent);
    }

    /**
     * Used to attach current session with another session.
     *
     * @param attachSessionId id of session that must be attached
     * @param attachUserId    user id.
     * @param attachType      type of session
     * @param customData      additional custom data
     * @throws Exception
     */
    public void attachSession(String attachSessionId, String attachUserId, AttachSession.AttachType attachType, SimpleObject customData) throws Exception {
        Log.i(logTag, "added Attach Master Session Event");
        AttachSession attachMasterSessionEvent = new AttachSession(status.getSessionId(), status.getCurrentUserToken(), attachSessionId, attachUserId, attachType, customData);
        eventQueueManager.add(attachMasterSessionEvent);
    }

    /**
     * @deprecated use {@link #attachSession(String, String, AttachSession.AttachType)}
     */
    @Deprecated
    public void attachMasterSession(String attachSessionId, String attachUserId) throws Exception {
        // Equivalent to attachSession with AttachType.MASTER and no custom data.
        Log.i(logTag, "added Attach Master Session Event");
        AttachSession attachMasterSessionEvent = new AttachSession(status.getSessionId(), status.getCurrentUserToken(), attachSessionId, attachUserId, AttachSession.AttachType.MASTER);
        eventQueueManager.add(attachMasterSessionEvent);
    }

    /**
     * Used to attach current session with a Master session.
     *
     * @param attachSessionId id of the Master session to attach
     * @param attachUserId    user id.
     * @param customData      additional data
     * @throws Exception
     */
    @Deprecated()
    public void attachMasterSession(String attachSessionId, String attachUserId, SimpleObject customData) throws Exception {
        Log.i(logTag, "added Attach Master Session Event");
        AttachSession attachMasterSessionEvent = new AttachSession(status.getSessionId(), status.getCurrentUserToken(), attachSessionId, attachUserId, AttachSession.AttachType.MASTER, customData);
        eventQueueManager.add(attachMasterSessionEvent);
    }

    /**
     * Use this method to start a timed event
     *
     * @throws Exception
     */
    public void timedEventStart(String name) throws Exception {
        timedEventStart(name, null);
    }

    public void timedEventStart(String name, SimpleObject data) throws Exception {
        Log.i(logTag, "timedEventStart: name=" + name + ", data=" + data);
        // Start and Stop receive the NewtonStatus object along with the name and data;
        // isTimedEventRunning asks the same manager by name.
        timedEventManager.Start(name, data, status);
    }

    public void timedEventStop(String name) throws Exception {
        timedEventStop(name, null);
    }

    public void timedEventStop(String name, SimpleObject data) throws Exception {
        Log.i(logTag, "timedEventStop: name=" + name + ", data=" + data);
        timedEventManager.Stop(name, data, status);
    }

    public boolean isTimedEventRunning(String name) {
        return timedEventManager.isRunning(name);
    }

    public void flowBegin(String flowName) throws Exception {
        flowBegin(flowName, null);
    }

    public void flowBegin(String flowName, SimpleObject data) throws Exception {
        Log.i(logTag, "flowBegin: name=" + flowName + ", data=" + data);
        FlowEvent flowEvent = new FlowEvent(flowName, data, status.getSessionId(), status.getCurrentUserToken());
        // Only Begin receives status; step, success, fail and cancel events carry the session id
        // and token solely through their FlowEvent.
        flowEventManager.Begin(flowEvent, status);
    }

    /**
     * Add a step in a specific flow
     *
     * @param flowStep The name of the step
     * @throws Exception
     */
    public void flowStep(String flowStep) throws Exception {
        flowStep(flowStep, null);
    }

    public void flowStep(String flowStep, SimpleObject data) throws Exception {
        Log.i(logTag, "flowStep: name=" + flowStep + ", data=" + data);
        FlowEvent flowEvent = new FlowEvent(flowStep, data, status.getSessionId(), status.getCurrentUserToken());
        flowEventManager.Step(flowEvent);
    }

    /**
     * Ends a flow indicating the successful execution of the operation
     *
     * @throws Exception
     */
    public void flowSucceed() throws Exception {
        // The default reason is "ok", which the data-only overload also uses.
        flowSucceed("ok");
    }

    public void flowSucceed(String reason) throws Exception {
        flowSucceed(reason, null);
    }

    public void flowSucceed(SimpleObject data) throws Exception {
        flowSucceed("ok", data);
    }

    public void flowSucceed(String reason, SimpleObject data) throws Exception {
        Log.i(logTag, "flowSucceed: reason=" + reason + ", data=" + data);
        // For success, fail and cancel, the reason string goes in the FlowEvent position that
        // flowBegin fills with the flow name.
        FlowEvent flowEvent = new FlowEvent(reason, data, status.getSessionId(), status.getCurrentUserToken());
        flowEventManager.Success(flowEvent);
    }

    /**
     * Stop a flow with error
     *
     * @param reason The string that describes the detail of error
     * @throws Exception
     */
    public void flowFail(String reason) throws Exception {
        flowFail(reason, null);
    }

    public void flowFail(String reason, SimpleObject data) throws Exception {
        Log.i(logTag, "flowFail: reason=" + reason + ", data=" + data);
        FlowEvent flowEvent = new FlowEvent(reason, data, status.getSessionId(), status.getCurrentUserToken());
        flowEventManager.Fail(flowEvent);
    }

    public void flowCancel(String reason) throws Exception {
        flowCancel(reason, null);
    }

    public void flowCancel(String reason, SimpleObject data) throws Exception {
        Log.i(logTag, "flowCancel: reason=" + reason + ", data=" + data);
        FlowEvent flowEvent = new FlowEvent(reason, data, status.getSessionId(), status.getCurrentUserToken());
        flowEventManager.Cancel(flowEvent);
    }


    /**
     * content_id must be non-null with at least three characters, so "ab" throws; scope must be
     * non-null. The multiplier is not checked, and the two-argument form passes 1.0.
     */
    public void rankContent(String content_id, RankingEvent.RankingScope scope, double multiplier) throws Exception {

        if (content_id == null || content_id.length() < 3)
            throw new Exception("rankContent: content_id not valid: " + content_id);
        if (scope == null)
            throw new Exception("rankContent: scope not valid: " + scope);

        Log.i(logTag, "rankContent: content_id=" + content_id + ", scope=" + scope);
        RankingEvent rankEvent = new RankingEvent(status.getSessionId(), status.getCurrentUserToken());
        rankEvent.setContentId(content_id);
        rankEvent.setScope(scope);
        rankEvent.setMultiplier(multiplier);
        eventQueueManager.add(rankEvent);
    }

    public void rankContent(String content_id, RankingEvent.RankingScope scope) throws Exception {
        rankContent(content_id, scope, 1.0);
    }

    public PaymentManager getPaymentManager() {
        if (paymentManager == null) {
            // Created on the first call from this instance's connector, status and utils, then
            // reused because the field is static.
            paymentManager = new PaymentManager(connector, status, utils);
        }
        return paymentManager;
    }

    public boolean isLoginFlowRunning() {
        return (status.getRunningLoginFlow() != null);
    }

    public void syncUserState(final IBasicResponse callback) {
        Log.i(logTag, "syncUserState(): token: " + status.getCurrentUserToken());
        NewtonStatus.NewtonTokenType tokenType = status.getCurrentUserTokenType();
        // The callback is invoked here only for C_TOKEN and E_TOKEN, and for A_TOKEN when no flow
        // is running. For U_TOKEN and N_TOKEN a refresh is started and the callback gets its
        // outcome.
        switch (tokenType) {
            case C_TOKEN:
            case E_TOKEN: {
                // Custom or external login: the token is made on the device
                callback.onSuccess();
            }
            break;
            case A_TOKEN:
                if (!status.hasRunningFlow()) {
                    callback.onSuccess();
                }
                break;
            case U_TOKEN:
                if (!status.hasRunningFlow()) {
                    // The callback is stored in status before the refresh is triggered, so the
                    // refresh can report its outcome to it.
                    status.setSyncUserStateCallback(callback);
                    status.triggerRefreshToken();
                } else {
                    Log.i(logTag, "syncUserState(): login flow already running..");
                }
                break;
            case N_TOKEN:
                if (!status.hasRunningFlow()) {
                    // Unlike the U case, an N token is invalidated before the refresh is
                    // triggered.
                    status.invalidateCurrentUserToken();
                    status.setSyncUserStateCallback(callback);
                    status.triggerRefreshToken();
                } else {
                    Log.i(logTag, "syncUserState(): login flow already running..");
                }
                break;
            default:
                break;
        }
    }

    public void setOnUserStateChangeListener(IStateChange onUserStateChangeListener) throws Exception {

        if (onUserStateChangeListener == null)
            throw new Exception("OnUserChangeListener must not be null ");

        // Null is rejected above; the listener is handed to NewtonStatus.
        this.status.setStateChangeListener(onUserStateChangeListener);
    }

    // Structure: create a builder for Login
    public LoginBuilder getLoginBuilder() {
        // A new builder on each call, sharing this instance's queue, status, connector, utils,
        // internal events and context; getIdentityManager likewise returns a fresh object.
        return new LoginBuilder(eventQueueManager, status, connector, utils, internalEvents, context);
    }

    public IdentityManager getIdentityManager() {
        return new IdentityManager(status, connector);
    }

    public void finalizeLoginFlow() {
        Log.i(logTag, "finalizeLoginFlow(): dummy method");
    }

    public List<String> getOAuthProviders() {
        // Enum constant names in declaration order, in a new list on each call.
        List<String> ret = new ArrayList<>();
        for (OauthProviderAllowed op : OauthProviderAllowed.values()) {
            ret.add(op.name());
        }
        return ret;
    }

    public String getUserToken() {
        return this.status.getCurrentUserToken();
    }

    public void getTransientToken(final ITransientTokenCallBack transientTokenCallBack) {
        // NewtonStatus produces the token through the connector and reports it to the callback.
        status.generateTransientToken(connector, transientTokenCallBack);
    }

    public String getSessionId() {
        return this.status.getSessionId();
    }

    public void getUserMetaInfo(final IMetaInfoCallBack callback) {

        Log.i(logTag, "getUserMetaInfo()");

        if (status.hasRunningFlow()) {
            // a running flow is not handled here
        }

        // A U token is refreshed if its handle has not expired; otherwise the user is logged out
        // with type "refresh_token". The type is then read again for the branches below.
        if (status.getCurrentUserTokenType().equals(NewtonStatus.NewtonTokenType.U_TOKEN)) {
            if (!NewtonStatus.isBhandleExpired(status.getCurrentUserToken())) {
                status.triggerRefreshToken();
            } else {
                String logoutType = LogoutEvent.logoutEnumType.REFRESH_TOKEN.toString().toLowerCase(Locale.UK);
                status.userLogout(logoutType);
            }
        }

        // A tokens fail with "User not logged"; C and E tokens are answered locally with a login
        // block whose created is false and whose flow names CUSTOM or EXTERNAL; every other type,
        // U and N included, asks the server's user-info endpoint.
        if (status.getCurrentUserTokenType() == NewtonStatus.NewtonTokenType.A_TOKEN) {
            if (callback != null) {
                callback.onFailure(new Exception("User not logged"));
            }
        } else if (status.getCurrentUserTokenType() == NewtonStatus.NewtonTokenType.C_TOKEN) {
            JSONObject jsonObject = new JSONObject();

            try {
                // org.json accepts the unquoted keys here; if parsing still fails, the empty
                // object created above is passed on instead.
                jsonObject = new JSONObject("{login: {created: false, flow: \"" + NewtonLoginFlowType.CUSTOM.toString() + "\"}}");
            } catch (JSONException je) {
                Log.e(logTag, je.getMessage());
            }

            if (callback != null) {
                callback.onSuccess(new MetaInfo(jsonObject));
            }
        } else if (status.getCurrentUserTokenType() == NewtonStatus.NewtonTokenType.E_TOKEN) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject = new JSONObject("{login: {created: false, flow: \"" + NewtonLoginFlowType.EXTERNAL.toString() + "\"}}");
            } catch (JSONException je) {
                Log.e(logTag, je.getMessage());
            }

            if (callback != null) {
                callback.onSuccess(new MetaInfo(jsonObject));
            }
        } else {
            // The request body is {"user_id": current token}; on success the response is cast to
            // NewtonServerJsonResponse, so the connector has to return that type for this
            // endpoint.
            JSONObject jsonObjectRequest = new JSONObject();
            try {
                jsonObjectRequest.put("user_id", status.getCurrentUserToken());
            } catch (JSONException je) {
                Log.e(logTag, je.getMessage());
            }

            connector.sendAsyncPost(NewtonEndpointType.HANDLING_USERINFO, jsonObjectRequest, new IConnectorCallback() {
                @Override
                public void onSuccess(NewtonServerResponse response) {
                    if (callback != null) {
                        callback.onSuccess(new MetaInfo(((NewtonServerJsonResponse) response).getResponseBody()));
                    }
                }

                @Override
                public void onFailure(NewtonError error) {
                    if (callback != null) {
                        // The connector's error is replaced by a generic exception, so its detail
                        // does not reach the callback.
                        callback.onFailure(new Exception("Wrong status code"));
                    }
                }
            });
        }
    }

    public void userLogout() {
        // EXPLICIT lowercased with Locale.UK gives "explicit"; the fixed locale keeps the result
        // the same on devices whose default locale lowercases differently.
        String logoutType = LogoutEvent.logoutEnumType.EXPLICIT.toString().toLowerCase(Locale.UK);
        logout(logoutType);
    }

    // Newton SnowPlow paramenters

    public String getEnvironmentString() {
        Log.i(logTag, "getEnvironmentString()");
        return environmentString;
    }

    @Deprecated
    public void __deleteSharedPreferences() {
        // Both helpers address the AUTOLOGIN_TOKEN key in the preferences file named "preffile".
        this.utils.deletePreferences("preffile", "AUTOLOGIN_TOKEN");
    }

    @Deprecated
    public String __sharedPreferences() {
        return this.utils.getPreferenceValueStr("preffile", "AUTOLOGIN_TOKEN");
    }

    @Deprecated
    public void __temporaryUserDelete(final IBasicResponse callback) {
        NewtonStatus.NewtonTokenType tt = status.getCurrentUserTokenType();
        // Only U and N tokens can be deleted; any other type fails at once with a NewtonError and
        // sends no request.
        if (tt != NewtonStatus.NewtonTokenType.U_TOKEN && tt != NewtonStatus.NewtonTokenType.N_TOKEN) {
            Log.w(logTag, "deleteUser: token 'N' or 'U' was expected, but was supplied: " + status.getCurrentUserToken());
            if (callback != null) {
                callback.onFailure(new NewtonError("Invalid user token", null));
            }
            return;
        }

        JSONObject jsonObjectRequest = new JSONObject();
        try {
            jsonObjectRequest.put("user_id", status.getCurrentUserToken());
        } catch (JSONException je) {
            Log.e(logTag, je.getMessage());
        }

        connector.sendAsyncPost(NewtonEndpointType.HANDLING_USERDELETE, jsonObjectRequest, new IConnectorCallback() {
            @Override
            public void onSuccess(NewtonServerResponse response) {
                Log.i(logTag, "__temporaryUserDelete::onSuccess()");
                String logoutType = LogoutEvent.logoutEnumType.DELETE_USER.toString().toLowerCase(Locale.UK);
                // After the server confirms, the local user is logged out with type "delete_user"
                // before the callback's onSuccess runs.
                sharedInstance.logout(logoutType);

                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(NewtonError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * A Manager that handles all the Push message
     *
     * @throws Exception if mandatory permissions are missing.
     */
    public PushManager getPushManager() throws Exception {

        // Each check throws before the manager is created, so the field stays null and the next
        // call repeats every check.
        if (pushManager == null) {
            if (!utils.checkPermission("android.permission.WAKE_LOCK")) {
                throw new Exception("Mandatory! Missing android.permission.WAKE_LOCK permission! Check your AndroidManifest.xml");
            }
            if (!utils.checkPermission(c2dMessagePermission)) {
                throw new Exception("Mandatory! Missing " + c2dMessagePermission + " permission! Check your AndroidManifest.xml");
            }
            // metadata inside the manifest
            String senderID;
            // The sender id comes from the manifest meta-data entry "newton_sender_id"; a null
            // result throws.
            senderID = utils.getMetadataFromManifest("newton_sender_id");
            if (senderID == null) {
                throw new Exception("Unable to get: newton_sender_id Check your AndroidManifest.xml");
            }
            pushManager = new PushManager(status, internalEvents, senderID, context);
        }
        return pushManager;
    }

    /**
     * A Manager that handles all the A/B Test operations
     *
     */
    public ABTestManager getABManager(){
        if (abTestManager == null) {
            abTestManager = new ABTestManager(status, connector, eventQueueManager);
        }
        return abTestManager;
    }

    /**
     * Query Newton to understand if the client is anonymous or identified
     *
     * @return boolean
     */
    public boolean isUserLogged() {
        return status.isLogged();
    }

    public char getStatus() {
        // Returns the 'B' or 'F' timer flag, not the NewtonStatus object.
        return timersState;
    }

    public void setCustomDataInSessionEvent(SimpleObject customDataInSessionEvent) {
        status.setCustomData(customDataInSessionEvent);
    }

    /**
     * A local push could be scheduled
     * PushBuilder can be used to manage all the steps of push creation
     *
     * @return PushBuilder
     * @throws Exception if Push Manager not ready
     */
    public PushBuilder getLocalPushBuilder() throws Exception {
        // This method, isLocalPushScheduled and cancelLocalPush never create the manager; they
        // throw until getPushManager has succeeded once.
        if (pushManager == null) {
            throw new Exception("Push Manager is null");
        }
        return new PushBuilder(pushManager);
    }

    /**
     * Query Newton to check if there is a scheduled local push
     *
     * @return boolean
     * @throws Exception
     */
    public boolean isLocalPushScheduled() throws Exception {
        if (pushManager == null) {
            throw new Exception("Push Manager is null");
        }
        return pushManager.isLocalPushScheduled();
    }

    /**
     * Delete schedule push request for a delayed local push
     *
     * @throws Exception if there is not any scheduled local push
     */
    public void cancelLocalPush() throws Exception {
        if (pushManager == null) {
            throw new Exception("Push Manager is null");
        }
        // Cancelling when nothing is scheduled throws rather than doing nothing.
        if (pushManager.isLocalPushScheduled()) {
            pushManager.cancelScheduledLocalPush();
        } else {
            throw new Exception("No local push scheduled");
        }
    }

    /**
     * Call this method when a custom interstitial screen has been shown
     * It will use the URL of the saved push
     */
    public void showInterstitialContent() {
        // The saved push is cleared before the notification, so it is used only once; if the
        // notification fails, the error is logged and the URL is still opened in the external
        // browser.
        if (status.hasPushObject()) {
            final UrlPushObject pushObject = status.getPushObject();
            status.setPushObject(null);
            try {
                pushManager.notifyPushEvent(pushObject.getPushId(), pushObject.getType(), PushEvent.ActionType.URL_SHOWN, pushObject.isLocal());
            } catch (Exception e) {
                Log.e(logTag, "showInterstitialContent(): " + e.getMessage());
            }
            utils.createAndSendIntentForExternalBrowser(context, pushObject.getUrl(), pushObject);
        } else {
            Log.w(logTag, "showInterstitialContent() No push saved");
        }
    }

    /**
     * Callback from app to specify the distribution group
     *
     * @param distributionGroup The distribution group.
     */
    public void setDistributionGroup(String distributionGroup) {
        // With no connector, the setter does nothing and getDistributionGroup returns null.
        if (connector != null) {
            connector.setDistributionGroup(distributionGroup);
            Log.i(logTag, "setDistributionGroup: " + distributionGroup);
        }
    }

    /**
     * Read the distribution group value
     *
     * @return string The distribution group.
     */
    public String getDistributionGroup() {
        String rv = null;
        if (connector != null) {
            rv = connector.getDistributionGroup();
        }
        return rv;
    }

    public HashMap<String, String> getSnowplowUser() {

        // Returns null when the user is not logged; otherwise four entries, where
        // distribution_group comes from getDistributionGroup and may be null, and signature is the
        // code built in initialize, e.g. "PRRL".
        if (!isUserLogged()) {
            return null;
        }

        HashMap<String, String> snowplowUser = new HashMap<>();
        snowplowUser.put("user_token", getUserToken());
        snowplowUser.put("application_id", context.getPackageName());
        snowplowUser.put("distribution_group", getDistributionGroup());
        snowplowUser.put("signature", signature);
        return snowplowUser;
    }

    public NewtonStatus.NewtonReadableTokenType getUserType() {

        // C maps to PROSPECT, A to ANONYMOUS, and U, N and E to IDENTIFIED; any other type also
        // counts as ANONYMOUS.
        switch (status.getCurrentUserTokenType()) {
            case C_TOKEN:
                return NewtonStatus.NewtonReadableTokenType.PROSPECT;
            case A_TOKEN:
                return NewtonStatus.NewtonReadableTokenType.ANONYMOUS;
            case U_TOKEN:
            case N_TOKEN:
            case E_TOKEN:
                return NewtonStatus.NewtonReadableTokenType.IDENTIFIED;
            default:
                return NewtonStatus.NewtonReadableTokenType.ANONYMOUS;
        }
    }

}
