package com.mileren.newton.interfaces;

import com.mileren.newton.CredentialBuilder;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.exceptions.UserAlreadyLoggedException;

import org.json.JSONObject;

/**
 * Public interface of the Newton SDK: events, timed events, flows,
 * user login and properties, logging, A/B tests and purchase validation.
 */
public interface INewton {


    /************* EVENTS ***************/
    /**
     * send an event
     *
     * @param eventName the event name
     **/
    void sendEvent(String eventName);

    /**
     * send an event with some data attached.
     *
     * @param eventName the name of the event to register
     * @param data      the object to send as data parameters
     */
    void sendEvent(String eventName,
                   SimpleObject data);

    /**
     * start the clock to stop a event in a second moment. This functionality
     * can be used to know how much time was spent from the user between two
     * actions e.g. from downloading the full version text book and finish reading it.
     * <p/>
     * To use it, these method should been called in order to calculate the elapsed time
     * from a start event and a stop event. Also, must be used always in pairs.
     * <p/>
     * e.g.
     * 1992 <b>INSTALL_START</b> -> 01:33:37   -- start point.
     * 1993 <b>INSTALL_STOP</b>  -> 01:35:10   -- stop point.
     * <b>Elapsed Time</b>         -> 00:01:33
     * <p/>
     * To start the stopwatch of this event, and register the <b>INSTALL_START</b> event;
     * call as follow
     * <center><b>timedEventStart("install")</b>;</center>
     * <p/>
     * To stop the stopwatch of this event and register the <b>INSTALL_STOP</b>
     * event then call as follow;
     * <center><b>timedEventStop("install")</b>;</center>
     * <p/>
     *
     * @param eventName the name of the event that must be registered, e.g. "purchase"
     */
    void timedEventStart(String eventName);

    /**
     * start the clock to stop a event in a second moment with some data attached.
     * This functionality can be used to know how much time was spent from the
     * user between two actions e.g. from downloading the full version text
     * book and finish reading it.
     * <p/>
     * To use it, these method should been called in order to calculate the elapsed time
     * from a start event and a stop event. Also, must be used always in pairs.
     *
     * @param eventName the name of the event that must be registered, e.g. "purchase"
     * @param data      the object to send as data parameters
     */
    public abstract void timedEventStart(String eventName,
                                         SimpleObject data);


    /**
     * stop the clock started by {@link #timedEventStart(String)} for the same event.
     *
     * @param eventName, the name of the event that must be registered, e.g. "purchase"
     */
    public abstract void timedEventStop(String eventName);

    /**
     * stop the clock started by {@link #timedEventStart(String, SimpleObject)} for the same event,
     * with some data attached.
     *
     * @param eventName, the name of the event that must be registered, e.g. "purchase"
     * @param data       the object to send as data parameters
     */
    public abstract void timedEventStop(String eventName,
                                        SimpleObject data);

    /**
     * begin a new flow
     *
     * @param flowName the flow name
     */
    void flowBegin(String flowName);

    /**
     * begin a new flow with some data attached. A flow is tracked with
     * {@link #flowBegin(String, SimpleObject)}, {@link #flowStep(String, SimpleObject)}
     * and closed with {@link #flowSucceed(String, SimpleObject)},
     * {@link #flowFail(String, SimpleObject)} or {@link #flowCancel(String, SimpleObject)}.
     * <p/>
     * Example of a "create profile" flow:
     * <pre>
     * <code>
     * flowBegin("create_profile", new SimpleObject().put("source", "from_product_page"))
     * flowStep("create_profile", new SimpleObject().put("step_name", "set profile_picture").put("step_num", 1))
     * flowStep("create_profile", new SimpleObject().put("step_name", "set profile_name_surname").put("step_num", 2))
     * flowStep("create_profile", new SimpleObject().put("city", "choose my city").put("step_num", 3))
     * flowSucceed("create_profile", new SimpleObject().put("success_num", 4))
     * </code>
     * </pre>
     *
     * @param flowName the flow event and name
     * @param data the object to send as data parameters
     */
    void flowBegin(String flowName, SimpleObject data);

    /**
     * Flow step without data attached.
     *
     * @param flowName name of the flow.
     */
    void flowStep(String flowName);


    /**
     * Flow step with data attached.
     *
     * @param flowName the flow event name
     * @param data the object to send as data parameters
     */
    void flowStep(String flowName,
                  SimpleObject data);

    /**
     * send a flow success event without description.
     *
     * @param data the object to send as data parameters
     */
    void flowSucceed(SimpleObject data);

    /**
     * send a flow success event.
     *
     * @param flowName the name of the flow
     * @param data the object to send as data parameters
     */
    void flowSucceed(String flowName, SimpleObject data);

    /**
     * Mark a flow as failed.
     *
     * @param flowName the name of the flow
     */
    void flowFail(String flowName);

    /**
     * Mark a flow as failed, with some data attached.
     *
     * @param flowName the name of the flow
     * @param data the object to send as data parameters
     */
    void flowFail(String flowName, SimpleObject data);


    /**
     * Cancel a flow notifying that the user goes out by flow because he
     * pressed the back and/or cancel button.
     *
     * @param flowName the name of the flow
     * @see #flowCancel(String, SimpleObject)
     */
    public void flowCancel(String flowName);

    /**
     * Cancel a flow notifying that the user goes out by flow because he
     * used the back/cancel button of the phone.
     *
     * @param flowName the name of the flow
     * @param data the object to send as data parameters
     */
    public void flowCancel(String flowName,
                           SimpleObject data);

    /**
     * Whether a user is currently logged in.
     */
    boolean isUserLogged();

    /**
     * Identifies the user with the given credentials. Throws UserAlreadyLoggedException if a user
     * is already logged in.
     */
    void userIdentifyWith(CredentialBuilder credentialBuilder) throws UserAlreadyLoggedException;

    void userLogout();

    /**
     * Get the transaction object used to update user properties.
     *
     * @return the <code>UserSetTransaction</code>
     * @see UserSetTransaction
     */
    public UserSetTransaction startSet();

    /**
     * A debug log
     *
     * @param message the message to log
     */
    public void logDebug(String message);

    /**
     * An information log
     *
     * @param message the message to log
     */
    public void logInfo(String message);

    /**
     * A notice log
     *
     * @param message the message to log
     */
    public void logNotice(String message);

    /**
     * A warning log
     *
     * @param message the message to log
     */
    public void logWarning(String message);

    /**
     * An error log
     *
     * @param message the message to log
     */
    public void logError(String message);

    /**
     * Report an exception
     *
     * @param exception the exception to report
     */
    public void logException(Exception exception);


    /**
     * Returns a shared instance of Newton with the given configuration.
     *
     * @param config the configuration as JSON object
     * @return an instance of this class.
     */
    public INewton getSharedInstanceWithConfig(final JSONObject config);

    /**
     * Perform an A/B test with the attainObjective as goal
     *
     * @param attainObjective the name of the goal to attain when testing
     * @param defaultValues the object to send as data parameters
     * @param options the variants to be tested
     * @param listener the listener for returning the selected value of the test
     */
    void makeABTestDecision(String attainObjective, final SimpleObject defaultValues, final SimpleObject options,
                            final OnABTestDecisionMadeListener listener);


    /**
     *  Call when an objective is achieved
     * @param attainedObjective the name of the goal attained when testing
     */
    public void ABTestGoalAchived(String attainedObjective);


    /**
     * Validate a purchase.
     *
     * @param data the purchase data
     * @param accessToken the access token
     * @param listener the listener with success and failure response
     * @return whether the validation was started
     */
    boolean IAPValidateTransaction(SimpleObject data, String accessToken, final OnReceiptValidationListener listener);
}
