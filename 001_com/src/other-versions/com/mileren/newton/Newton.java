/*
 * Keeps all SDK state in static fields behind one eagerly created instance. configure stores the
 * configuration and context, installs a crash handler and picks the stage or production
 * environment. It then creates the event queue, initialises ServerClientManager and builds two
 * listeners that forward timed and flow events into that queue. Custom events go to the queue
 * directly, while timed and flow calls wrap the shared listeners in a fresh manager on each call.
 * configure must run before the event methods, and tearDown undoes it and restores the earlier
 * crash handler.
 */
package com.mileren.newton;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.mileren.newton.core.ServerClientManager;
import com.mileren.newton.core.SessionManager;
import com.mileren.newton.core.UserManager;
import com.mileren.newton.events.CustomEvent;
import com.mileren.newton.events.FlowEvent;
import com.mileren.newton.events.FlowEventManager;
import com.mileren.newton.events.TimedEvent;
import com.mileren.newton.events.TimedEventManager;
import com.mileren.newton.exceptions.CustomExceptionHandler;
import com.mileren.newton.exceptions.UserAlreadyLoggedException;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.interfaces.ILoginCallBack;
import com.mileren.newton.interfaces.INewton;
import com.mileren.newton.interfaces.OnABTestDecisionMadeListener;
import com.mileren.newton.interfaces.OnReceiptValidationListener;
import com.mileren.newton.interfaces.UserSetTransaction;
import com.mileren.newton.oauth.LoginBuilder;
import com.mileren.newton.queue.EventQueueManager;
import com.mileren.newton.utils.AliveObserver;
import com.mileren.newton.utils.NewtonUtils;

import org.json.JSONObject;

public class Newton implements INewton {

    /**
     * Created at class load; configure returns this same object and never makes a new one.
     */
    private static final Newton sharedInstance = new Newton();

    private static final String TAG = Newton.class.getSimpleName();

    /**
     * These fields are static and shared by every caller; configure fills them and tearDown sets
     * them back to null, except previousHandler.
     */
    private static Context context = null;//assigned at init
    private static String configuration = null;//assigned at init
    private static TimedEventManager.ITimedEventManager timedEventManager = null;//assigned at init
    private static FlowEventManager.IFlowEventManager flowEventManager = null;//assigned at init

    private static EventQueueManager eventQueueManager = null;//assigned at init
    /**
     * Holds the default handler that was in place before configure installs its own, so tearDown
     * can put it back.
     */
    private static Thread.UncaughtExceptionHandler previousHandler = null;//assigned at init

    enum Environment {
        STAGE,
        SANDBOX,
        PRODUCTION
    }

    /**
     * Starts as STAGE; configure sets only STAGE or PRODUCTION.
     */
    private static Environment environment = Environment.STAGE;

    //returns the instance of the singleton object
    public static Newton getSharedInstance() {
        return sharedInstance;
    }


    /**
     * Adds a log line to normal finalization and does nothing else.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.i(TAG, "finalize() ***");
    }

    /**
     * Undoes configure: it logs the user out, stops the heartbeat, drops both listeners, tears
     * down and releases the queue and the server client, then clears the configuration and
     * context. It calls eventQueueManager without a null check, so configure must have succeeded
     * first.
     */
    public void tearDown() {
        Log.i(TAG, "tearDown()");
        userLogout();
        TimedEventManager.stop_heartbeat();
        timedEventManager = null;
        flowEventManager = null;
        eventQueueManager.tearDown();
        eventQueueManager = null;
        ServerClientManager.tearDown();
        configuration = null;
        context = null;
        // Drops the crash handler configure installed, so uncaught exceptions go back to the
        // handler that was the default before it.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    /**
     * Returns null before configure and after tearDown.
     */
    public static Context getContext() {
        return context;
    }


    /**
     * Returns true while the environment is STAGE, which is also its value before configure runs.
     */
    public static boolean isStageEnvironment() {
        if(environment == Environment.STAGE) return true;
        else return false;
    }

    //private constructor controll
    private Newton() {
        // Private, so sharedInstance is the only instance.
        super();
    }

    /**
     * Accepts any Context, not only an Activity; context stays set even when configure returns
     * null for a bad configuration.
     */
    public static Newton _internal_getSharedInstanceWithConfig(Context ctx, String configuration) {
        context = ctx;
        return Newton.configure(ctx, configuration);
    }

    /**
     * Initialize the Newton Android SDK shared instance with the context ctx and the configuration string
     *  @param context the current Activity
     *  @param configuration the configuration string
     * @return the pointer to the Newton Android SDK shared instance
     */
    public static Newton getSharedInstanceWithConfig(Activity context, String configuration) {
        // The parameter is already typed Activity, so this test fails only for null, which then
        // throws here rather than in configure.
        if (context instanceof Activity) {
            Newton.context = context;
        } else {
            throw new RuntimeException("Context must be an activity reference");
        }
        return Newton.configure(context, configuration);
    }

    //=========================================================================================

    private static final ILoginCallBack fbLoginCallback = new ILoginCallBack(){
        @Override
        public final void onLoginSuccess(String token)
        {
            Log.d(TAG, "sendAccessTokenToAE");
            // A successful login passes the token to ServerClientManager with identifyCallback,
            // whose handlers are empty, so the outcome of that send is dropped.
            ServerClientManager.sendFacebookToken(token, identifyCallback);
        }
        @Override
        public final  void onLoginFail() { }
        @Override
        public final  void onLogoutSuccess() { }
        @Override
        public final  void onLogoutFail() { }
    };

    /**
     * Both handlers are empty, so any call given this callback has its result ignored.
     */
    private static final IBasicResponse identifyCallback = new IBasicResponse(){
        @Override
        public final void onSuccess() { }
        @Override
        public final void onFailure() { }
    };

    //=========================================================================================

    /**
     * @param context the current Activity
     * @param configuration the configuration string
     * @return the pointer to the Newton Android SDK shared instance, or null if the configuration is invalid
     */
    private static Newton configure(Context context, String configuration) {

        // Rejects null and any string shorter than two characters, such as "" or "a", by returning
        // null with no field changed here.
        if(configuration == null || configuration.length() < 2) {
            Log.e(TAG, "getSharedInstanceWithConfig: invalid configuration '" + configuration + "'");
            return null;
        }
        Newton.configuration = configuration;

        //init exception handling system
        if (context != null) {
            // Saved before the replacement is installed, so tearDown can restore it.
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            final Thread.UncaughtExceptionHandler exceptionHandler = new CustomExceptionHandler(
                    context, "https://sdk.example/dump.php", null);
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        } else {
            throw new RuntimeException("Context cannot be null!");
        }

        Log.v(TAG, "getSharedInstanceWithConfig: detected package...: " + context.getPackageName());
        Log.v(TAG, "getSharedInstanceWithConfig: secret.............: <hidden>");
        Log.v(TAG, "getSharedInstanceWithConfig: package signature..: " + NewtonUtils.getSignatureKeyHash(context));
        Log.v(TAG, "getSharedInstanceWithConfig: UserManager: id=" + UserManager.getId());
        Log.v(TAG, "getSharedInstanceWithConfig: getUserAgent.......: " + NewtonUtils.getUserAgent(context));

        //environment check (by package)
        if (NewtonUtils.isStageEnvDetected(context)) {
            Log.i(TAG, "getSharedInstanceWithConfig:: stage environment detected! Endpoint reset.");
            // Any context that isStageEnvDetected does not flag is treated as PRODUCTION.
            environment = Environment.STAGE;
        } else {
            Log.i(TAG, "getSharedInstanceWithConfig:: production environment detected! Endpoint reset.");
            environment = Environment.PRODUCTION;
        }

        //setup Event management
        eventQueueManager = new EventQueueManager(context);
        // Runs after the queue exists and reads the configuration stored above, so this order
        // matters.
        ServerClientManager.init(context, Newton.getConfiguration());

        // Each timer callback only logs the event and queues it; the null check covers callbacks
        // that arrive after tearDown has cleared the queue.
        timedEventManager = new TimedEventManager.ITimedEventManager() {
            @Override
            public void onTimerStarted(TimedEvent event) {
                Log.i(TAG, "onTimerStarted: event: " + event.toJson());
                if(eventQueueManager != null)
                    eventQueueManager.add(event);
            }

            @Override
            public void onHeartBeat(TimedEvent event) {
                Log.i(TAG, "onHeartBeat: event: " + event.toJson());
                if(eventQueueManager != null)
                    eventQueueManager.add(event);
            }

            @Override
            public void onTimerStopped(TimedEvent event) {
                Log.i(TAG, "onTimerStopped: event: " + event.toJson());
                if(eventQueueManager != null)
                    eventQueueManager.add(event);
            }
        };

        // All five flow outcomes follow the same pattern: log the JSON, then queue the event if
        // the queue still exists.
        flowEventManager = new FlowEventManager.IFlowEventManager() {
            @Override
            public void onFlowBegun(FlowEvent event) {
                Log.i(TAG, "onFlowBegun: event: " + event.toJson());
                if(eventQueueManager != null)
                    eventQueueManager.add(event);
            }

            @Override
            public void onFlowCanceled(FlowEvent event) {
                Log.i(TAG, "onFlowCanceled: event: " + event.toJson());
                if(eventQueueManager != null)
                    eventQueueManager.add(event);
            }

            @Override
            public void onFlowStep(FlowEvent event) {
                Log.i(TAG, "onFlowStep: event: " + event.toJson());
                if(eventQueueManager != null)
                    eventQueueManager.add(event);
            }

            @Override
            public void onFlowSuccess(FlowEvent event) {
                Log.i(TAG, "onFlowSuccess: event: " + event.toJson());
                if(eventQueueManager != null)
                    eventQueueManager.add(event);
            }

            @Override
            public void onFlowFail(FlowEvent event) {
                Log.i(TAG, "onFlowFail: event: " + event.toJson());
                if(eventQueueManager != null)
                    eventQueueManager.add(event);
            }
        };

        // Returned only after every static field above has been set.
        return Newton.sharedInstance;
    }

    @Override
    public void sendEvent(String name) {
        sendEvent(name, null);
    }

    @Override
    public void sendEvent(String name, SimpleObject data) {

        // A null payload only logs a warning; the event is still built and queued with null data.
        if (data == null) {
            Log.w(TAG, "sendEvent: WARN! data is null!");
        }
        CustomEvent event = new CustomEvent(name, data);

        Log.v(TAG, "sendEvent: name=" + name + ", data=" + data);
        // Before configure, or after tearDown, eventQueueManager is null here.
        eventQueueManager.add(event);
    }

    @Override
    public void timedEventStart(String name) {
        timedEventStart(name, null);
    }

    @Override
    public void timedEventStart(String name, SimpleObject data) {
        Log.v(TAG, "EventTimed: name=" + name + ", data=" + data);
        // Each call wraps the shared listener in a new TimedEventManager, and that listener routes
        // the resulting callbacks into the queue.
        new TimedEventManager(timedEventManager).Start(name, data);
    }

    @Override
    public void timedEventStop(String name) {
        timedEventStop(name, null);
    }

    @Override
    public void timedEventStop(String name, SimpleObject data) {
        Log.v(TAG, "EventTimed: name=" + name + ", data=" + data);
        // Unlike start, stop passes only the name; data is logged but not forwarded.
        new TimedEventManager(timedEventManager).Stop(name);
    }

    @Override
    public void flowBegin(String name) {
        flowBegin(name, null);
    }

    @Override
    public void flowBegin(String name, SimpleObject data) {
        // Hands the event to a new FlowEventManager built from the static context and the shared
        // flow listener.
        FlowEvent event = new FlowEvent(name, data);
        Log.v(TAG, "flowBegin: name=" + name + ", data=" + data);
        new FlowEventManager(context, flowEventManager).Begin(event);
    }

    @Override
    public void flowStep(String name) {
        flowStep(name, null);
    }

    @Override
    public void flowStep(String name, SimpleObject data) {
        FlowEvent event = new FlowEvent(name, data);
        Log.v(TAG, "flowStep: name=" + name + ", data=" + data);
        new FlowEventManager(context, flowEventManager).Step(event);
    }

    /**
     * Sends successfully the flow event
     *
     * @param data the data carried
     */
    @Override
    public void flowSucceed(SimpleObject data) {
        // Uses an empty reason string, so the flow event gets an empty name.
        flowSucceed("", data);
    }

    /**
     * Sends successfully the flow event
     *
     * @param reason the carried data string
     * @param data   the data carried
     */
    @Override
    public void flowSucceed(String reason, SimpleObject data) {
        // The reason fills the same first FlowEvent argument that flowBegin fills with the flow
        // name.
        FlowEvent event = new FlowEvent(reason, data);
        Log.v(TAG, "flowSucceed: reason=" + reason + ", data=" + data);
        new FlowEventManager(context, flowEventManager).Success(event);
    }

    @Override
    public void flowFail(String reason) {
        flowFail(reason, null);
    }

    @Override
    public void flowFail(String reason, SimpleObject data) {
        FlowEvent event = new FlowEvent(reason, data);
        Log.v(TAG, "flowFail: reason=" + reason + ", data=" + data);
        new FlowEventManager(context, flowEventManager).Fail(event);
    }

    @Override
    public void flowCancel(String reason) {
        flowCancel(reason, null);
    }

    @Override
    public void flowCancel(String reason, SimpleObject data) {
        FlowEvent event = new FlowEvent(reason, data);
        Log.v(TAG, "flowCancel: reason=" + reason + ", data=" + data);
        new FlowEventManager(context, flowEventManager).Cancel(event);
    }

    //__________________________________________________________________________________________

    @Override
    public void logDebug(String message) {

    }

    @Override
    public void logInfo(String message) {

    }

    @Override
    public void logNotice(String message) {

    }

    @Override
    public void logWarning(String message) {

    }

    @Override
    public void logError(String message) {

    }

    @Override
    public void logException(Exception exception) {

    }

    //==================================================================================================================
    // USER
    //==================================================================================================================

    @Override
    public boolean isUserLogged() {
        return false;
    }

    @Override
    public void userIdentifyWith(CredentialBuilder builder) throws UserAlreadyLoggedException {

    }

    @Override
    public UserSetTransaction startSet() {
        return null;
    }


    public LoginBuilder getLoginBuilder() {
        Log.v(TAG, "getLoginBuilder()");
        // Hands this instance to LoginBuilder.getInstance.
        return LoginBuilder.getInstance(this);
    }

    @Override
    public void userLogout() {
        Log.v(TAG, "userLogout()");
        // Delegates to UserManager; tearDown calls this too, so tearing down also logs the user
        // out.
        UserManager.LogOut();
    }

    @Override
    public INewton getSharedInstanceWithConfig(JSONObject params) {
        return null;
    }

    @Override
    public void makeABTestDecision(String testName, SimpleObject baseEvent, SimpleObject params, final OnABTestDecisionMadeListener listener) {

    }

    @Override
    public void ABTestGoalAchived(String abtestName) {

    }

    //==================================================================================================================
    // VERSION
    //==================================================================================================================
    public String getVersionString() {
        // Joins three fixed strings with single spaces; nothing here is read from the build.
        return String.format("%s %s %s", "v0.0", "ad3fe80", "2015-09-08T18:31:11+0200");
    }

    // ===================================================================================================================

    public static EventQueueManager getEventQueueManager() {
        // Returns null before configure and after tearDown.
        return eventQueueManager;
    }

    //==================================================================================================================

    public static void onPause() {
        Log.d(TAG, "onPause()");
        // Marks the app as asleep; onResume reads the length of the sleep back through
        // AliveObserver.wakeUp.
        AliveObserver.goSleep();
    }

    public static void onResume() {
        Log.d(TAG, "onResume()");
        long sleepTime = AliveObserver.wakeUp();

        // The duration returned by wakeUp is passed straight to SessionManager.
        SessionManager.notifySleepTime(sleepTime);

    }
    //==================================================================================================================

    public static String getConfiguration() {
        // Returns null until configure accepts a configuration, and again after tearDown.
        return configuration;
    }

    /**
     * Returns the same static instance on every call.
     */
    public static ILoginCallBack _getFbLoginCallback() {
        return fbLoginCallback;
    }

    public static IBasicResponse _getIdentifyCallback()
    {
        return identifyCallback;
    }

    @Override
    public boolean IAPValidateTransaction(SimpleObject purchase, String transactionId, OnReceiptValidationListener listener) {
        return false;
    }


}
