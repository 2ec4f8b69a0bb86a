package com.mileren.newton.oauth.flows;

import android.app.Activity;
import android.content.Context;

import com.mileren.newton.NewtonInternalEvents;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.NewtonUtils;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.events.AttachSession;
import com.mileren.newton.http.NewtonConnector;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.logger.Log;
import com.mileren.newton.queue.EventQueueManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the class used to build all the login requests
 */
public class LoginBuilder {
    /**
     * Tag for this builder's own log lines; the flows it creates log under their own tags.
     */
    private static final String logTag = LoginBuilder.class
            .getCanonicalName();

    /**
     * Shared by the custom, external and payment-receipt flows. Set it once and every one of those
     * flows built afterwards receives it.
     */
    private SimpleObject customData = null;

    private boolean allowCustomLoginSession = false;

    /**
     * Unset fields stay null and are passed to the flow as null. Each flow's checkConditions
     * decides whether null is acceptable.
     */
    private String customId = null;

    private String externalId = null;

    private EventQueueManager eventQueueManager = null;

    private NewtonConnector connector = null;

    private Context context;

    private NewtonInternalEvents internalEvents = null;

    // the base callback that will be used for all login requests
    private IBasicResponse onFlowCompleteCallback = null;
    //this is the status that is held by Newton
    private NewtonStatus newtonStatus = null;

    private Activity activity = null;

    // parameters used for different kinds of logins
    private String msisdn = null;

    private String pin = null;

    private String encryptedImsi = null;

    private NewtonUtils utils = null;

    /**
     * Parsed only by getMfpLoginFlow. A null or non-JSON value makes that getter throw its generic
     * setPony exception.
     */
    private String ponyJson = null;

    private String email = null;

    /**
     * Shared by the email login, email signup and generic login flows.
     */
    private String password = null;

    private String username = null;

    private String smsTemplate = null;

    private OauthProviderAllowed oauthProvider = null;

    private String accessToken = null;

    /**
     * Used together with receipt, only by getPaymentReceiptFlow.
     */
    private String offerId;

    private JSONObject receipt;

    /**
     * Used together with infoUtente, only by the UO2 credentials flow.
     */
    private String dadanetUser = null;

    private String infoUtente = null;

    /**
     * Constructor for all the basic objects needed to build flow objects
     *
     * @param queueManager
     * @param status
     * @param connector
     * @param utils
     * @param internalEvents
     * @param applicationContext
     */
    public LoginBuilder(EventQueueManager queueManager, NewtonStatus status,
                        NewtonConnector connector, NewtonUtils utils,
                        NewtonInternalEvents internalEvents, Context applicationContext) {
        // These collaborators are handed unchanged to every flow this builder creates. One builder
        // can produce several flows in turn, because setter values persist between getters.
        this.internalEvents = internalEvents;
        this.newtonStatus = status;
        this.eventQueueManager = queueManager;
        this.connector = connector;
        this.context = applicationContext;
        this.utils = utils;
    }

    /**
     * returns this builder, to allow chaining
     *
     * @return the LoginBuilder object
     */
    private LoginBuilder returnSelf() {
        // Setters return this same instance, so values accumulate across chained calls. Setting a
        // value twice keeps the last one.
        return this;
    }

    /**
     * Set custom data to update the profile with when providing login
     *
     * @return the LoginBuilder object
     */
    public LoginBuilder setCustomData(SimpleObject _customData) {
        customData = _customData;
        return returnSelf();
    }

    /**
     * Sets whether a custom login session is allowed
     *
     * @param allow allow a custom login session
     * @return the LoginBuilder object
     */
    public LoginBuilder setAllowCustomLoginSession(boolean allow) {
        Log.v(logTag, "setAllowCustomLoginSession: " + allow);
        allowCustomLoginSession = allow;
        return returnSelf();
    }

    /**
     * Set the calling Activity
     *
     * @param _activity the calling activity
     * @return the LoginBuilder object
     */
    public LoginBuilder setActivity(Activity _activity) {
        activity = _activity;
        return returnSelf();
    }

    /**
     * Add the custom ID, if available
     *
     * @param cid the custom userid
     * @return the LoginBuilder object
     */
    public LoginBuilder setCustomID(String cid) {
        customId = cid;
        return returnSelf();
    }

    /**
     * Add the external ID, if available
     *
     * @param eid the external userid
     * @return the LoginBuilder object
     */
    public LoginBuilder setExternalID(String eid) {
        externalId = eid;
        return returnSelf();
    }

    /**
     * Add callback to the {@link #onFlowCompleteCallback}.
     * Can be called only once.
     * It throws a RuntimeException if called more than once.
     *
     * @param callback the IBasicResponse to fire at end of flow completion
     *
     * @return the LoginBuilder object
     */
    @Deprecated
    public LoginBuilder setCallback(IBasicResponse callback) {
        return setOnFlowCompleteCallback(callback);
    }

    /**
     * Add callback to the {@link #onFlowCompleteCallback}.
     * Can be called only once.
     * It throws a RuntimeException if called more than once.
     *
     * @param callback the IBasicResponse to fire at end of flow completion
     *
     * @return the LoginBuilder object
     */
    public LoginBuilder setOnFlowCompleteCallback(IBasicResponse callback) {
        // Only one callback per builder. Passing null is accepted and leaves the slot open, so a
        // later call still succeeds.
        if (onFlowCompleteCallback != null)
            throw new RuntimeException("Callback already defined!");
        onFlowCompleteCallback = callback;
        return returnSelf();
    }

    /**
     * set the msisdn for login
     *
     * @param myMsisdn the msisdn
     * @return the LoginBuilder object
     */
    public LoginBuilder setMsisdn(String myMsisdn) {
        msisdn = myMsisdn;
        return returnSelf();
    }

    /**
     * set the pin for login
     *
     * @param myPin the pin as string
     * @return the LoginBuilder object
     */
    public LoginBuilder setPin(String myPin) {
        pin = myPin;
        return returnSelf();
    }

    /**
     * sets the pin for login to a default constant value
     *
     * @return the LoginBuilder object
     */
    public LoginBuilder setNoPIN() {
        // Fixed non-null PIN. MsisdnPINLoginFlow rejects a null pin, so this lets that flow start
        // without a user-entered PIN, and the constant is sent as the pin field.
        pin = "__THE_PINKY_SWEAR__";
        return returnSelf();
    }

    /**
     * set the email for login. Used for both email/password and forgot login password modalities
     * @param myEmail
     * @return the LoginBuilder object
     */
    public LoginBuilder setEmail(String myEmail) {
        email = myEmail;
        return returnSelf();
    }

    /**
     * set the password for email login
     * @param myPassword
     * @return the LoginBuilder object
     */
    public LoginBuilder setPassword(String myPassword) {
        password = myPassword;
        return returnSelf();
    }

    /**
     * set the username for generic login
     * @param myUsername
     * @return the LoginBuilder object
     */
    public LoginBuilder setUsername(String myUsername) {
        username = myUsername;
        return returnSelf();
    }

    /**
     * sets the pony string for Mfp login
     *
     * @param json_string the json formatted string
     * @return the LoginBuilder object
     */
    public LoginBuilder setPony(String json_string) {
        ponyJson = json_string;
        return returnSelf();
    }

    /**
     * stores the encrypted IMSI
     *
     * @return the LoginBuilder object
     */
    public LoginBuilder setImsi() {
        // The IMSI is read from utils when this setter runs, not when a flow is built.
        encryptedImsi = utils.getEncriptedImsi();
        return returnSelf();
    }


    /**
     * set the OAuth provider for login
     *
     * @param provider
     * @return the LoginBuilder object
     */
    public LoginBuilder setOAuthProvider(OauthProviderAllowed provider) {
        oauthProvider = provider;
        return returnSelf();
    }

    /**
     * set the access token for login
     *
     * @param accessToken
     * @return the LoginBuilder object
     */
    public LoginBuilder setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return returnSelf();
    }

    /**
     * set the smsTemplate for login. The smsTemplate is used to customize the message sent to the
     * user for in the forgot PIN process
     *
     * @param smsTemplate
     * @return the LoginBuilder object
     */
    public LoginBuilder setSMSTemplate(String smsTemplate){
        // Returns this directly, which is the same as returnSelf.
        this.smsTemplate= smsTemplate;
        return this;
    }

    /**
     * set the dadanet user for UO2 credentials login
     *
     * @param dadanetUser
     * @return the LoginBuilder object
     */
    public LoginBuilder setDadanetUser(String dadanetUser) {
        this.dadanetUser = dadanetUser;
        return returnSelf();
    }

    /**
     * set the user info for UO2 credentials login
     *
     * @param infoUtente
     * @return the LoginBuilder object
     */
    public LoginBuilder setInfoUtente(String infoUtente) {
        this.infoUtente = infoUtente;
        return returnSelf();
    }

    /**
     * Sets the Return URL HTML5 Web Page. Currently has no effect.
     * @param returnUrl HTML5 Web page
     */
    public void setReturnUrl(String returnUrl) {
    }

    /**
     * Sets the Error URL HTML5 Web Page. Currently has no effect.
     * @param errorUrl HTML5 Web page
     */
    public void setErrorUrl(String errorUrl) {
    }

    /**
     * Sets the Waiting URL HTML5 Web Page. Currently has no effect.
     * @param waitingUrl HTML5 Web page
     */
    public void setWaitingUrl(String waitingUrl) {
    }

    /**
     * internal method to check that no other flows are running
     *
     * @throws Exception in case a flow is already taking place
     */
    private void checkNoRunningFlow() throws Exception {
        // Every getter calls this before constructing anything. While a flow runs, no new flow
        // object is created.
        if (newtonStatus.hasRunningFlow()) {
            throw new Exception("Another flow is in progress");
        }
    }

    /**
     * creates and returns a CustomLoginFlow object
     *
     * @return the CustomLoginFlow object
     * @throws Exception if there is already a login flow running
     */
    public CustomLoginFlow getCustomLoginFlow() throws Exception {
        // Order: first the running-flow check, then construction, then the connector, and
        // validation last. A flow that fails checkConditions is never returned. The flow comes
        // back unstarted, so the caller must start it.
        checkNoRunningFlow();
        CustomLoginFlow flow = new CustomLoginFlow(eventQueueManager, newtonStatus, internalEvents, this.onFlowCompleteCallback, customId, customData);
        flow.setConnector(connector);
        flow.checkConditions();
        return flow;
    }

    /**
     * creates and returns an OAuthLoginFlow object
     *
     * @return the OAuthLoginFlow object
     * @throws Exception if there is already a login flow running
     */
    public OAuthLoginFlow getOAuthLoginFlow() throws Exception {
        checkNoRunningFlow();
        OAuthLoginFlow oauthFlow = new OAuthLoginFlow(eventQueueManager, newtonStatus, internalEvents, this.onFlowCompleteCallback, oauthProvider, accessToken);
        oauthFlow.setConnector(connector);
        oauthFlow.checkConditions();
        return oauthFlow;
    }

    /**
     * creates and returns an AutoLoginFlow object
     *
     * @return the AutoLoginFlow object
     * @throws Exception if there is already a login flow running
     */
    public AutoLoginFlow getAutoLoginFlow() throws Exception {
        checkNoRunningFlow();
        AutoLoginFlow flow = new AutoLoginFlow(eventQueueManager, newtonStatus, internalEvents, this.onFlowCompleteCallback);
        flow.setConnector(connector);
        flow.checkConditions();
        return flow;
    }

    /**
     * creates and returns a Facebook login flow object, which runs on the activity set with
     * setActivity
     *
     * @return the FacebookLoginFlow object
     * @throws Exception if there is already a login flow running
     */
    public FacebookLoginFlow getFacebookLoginFlow() throws Exception {
        checkNoRunningFlow();
        FacebookLoginFlow flow = new FacebookLoginFlow(eventQueueManager, newtonStatus, internalEvents, utils, this.onFlowCompleteCallback, activity);
        flow.setConnector(connector);
        flow.checkConditions();
        return flow;
    }

    /**
     * creates and returns an msisdn/PIN flow object
     *
     * @return the MsisdnPINLoginFlow object
     * @throws Exception if there is already a login flow running
     */
    public MsisdnPINLoginFlow getMsisdnPinLoginFlow() throws Exception {
        checkNoRunningFlow();
        MsisdnPINLoginFlow flow = new MsisdnPINLoginFlow(eventQueueManager, newtonStatus, internalEvents, this.onFlowCompleteCallback, msisdn, pin);
        flow.setConnector(connector);
        flow.checkConditions();
        return flow;
    }

    /**
     * creates and returns an email/password flow object
     *
     * @return the EmailLoginFlow object
     * @throws Exception if there is already a login flow running
     */
    public EmailLoginFlow getEmailPasswordLoginFlow() throws Exception {
        checkNoRunningFlow();
        EmailLoginFlow flow = new EmailLoginFlow(eventQueueManager, newtonStatus, internalEvents, this.onFlowCompleteCallback, email, password);
        flow.setConnector(connector);
        flow.checkConditions();
        return flow;
    }

    /**
     * creates and returns an email signup flow object
     *
     * @return the EmailSignupFlow object
     * @throws Exception if there is already a login flow running
     */
    public EmailSignupFlow getEmailSignupFlow() throws Exception {
        checkNoRunningFlow();
        EmailSignupFlow flow = new EmailSignupFlow(eventQueueManager, newtonStatus, internalEvents, this.onFlowCompleteCallback, email, password);
        flow.setConnector(connector);
        flow.checkConditions();
        return flow;
    }

    /**
     * creates and returns an email password forgot flow object
     *
     * @return the EmailForgotFlow object
     * @throws Exception if there is already a login flow running
     */
    public EmailForgotFlow getEmailForgotFlow() throws Exception {
        checkNoRunningFlow();
        EmailForgotFlow flow = new EmailForgotFlow(eventQueueManager, newtonStatus, internalEvents, this.onFlowCompleteCallback, email);
        flow.setConnector(connector);
        flow.checkConditions();
        return flow;
    }

    /**
     * creates and returns an msisdn PIN forgot flow object
     *
     * @return the MsisdnForgotFlow object
     * @throws Exception if there is already a login flow running
     */
    public MsisdnForgotFlow getMsisdnForgotFlow() throws Exception {
        checkNoRunningFlow();
        MsisdnForgotFlow flow = new MsisdnForgotFlow(eventQueueManager, newtonStatus, internalEvents, this.onFlowCompleteCallback, msisdn, smsTemplate);
        flow.setConnector(connector);
        flow.checkConditions();
        return flow;
    }

    /**
     * creates and returns an email resend email activation code flow object
     *
     * @return the EmailResendFlow object
     * @throws Exception if there is already a login flow
     */
    public EmailResendFlow getEmailResendFlow() throws Exception{
        checkNoRunningFlow();
        EmailResendFlow flow = new EmailResendFlow(eventQueueManager, newtonStatus, internalEvents, this.onFlowCompleteCallback, email);
        flow.setConnector(connector);
        flow.checkConditions();
        return flow;
    }

    /**
     * creates and returns an msisdn UR autologin flow object
     *
     * @return the MsisdnURLoginFlow object
     * @throws Exception if there is already a login flow running
     */
    public MsisdnURLoginFlow getMsisdnUrLoginFlow() throws Exception {
        checkNoRunningFlow();
        MsisdnURLoginFlow flow = new MsisdnURLoginFlow(eventQueueManager, newtonStatus, internalEvents, this.onFlowCompleteCallback);
        flow.setConnector(connector);
        flow.checkConditions();
        return flow;
    }

    /**
     * creates and returns an external provider login flow object
     *
     * @return the ExternalLoginFlow object
     * @throws Exception if there is already a login flow running
     */
    public ExternalLoginFlow getExternalLoginFlow() throws Exception {
        checkNoRunningFlow();
        ExternalLoginFlow flow = new ExternalLoginFlow(eventQueueManager, newtonStatus, internalEvents, this.onFlowCompleteCallback, externalId, customData);
        flow.setConnector(connector);
        flow.checkConditions();
        return flow;
    }

    /**
     * creates and returns an UO2 username password login flow object
     *
     * @return the UO2CredentialsLoginFlow object
     * @throws Exception if there is already a login flow running
     */
    public UO2CredentialsLoginFlow getUO2CredentialsLoginFlow() throws Exception {
        checkNoRunningFlow();
        UO2CredentialsLoginFlow flow = new UO2CredentialsLoginFlow(eventQueueManager, newtonStatus, internalEvents, this.onFlowCompleteCallback, dadanetUser, infoUtente);
        flow.setConnector(connector);
        flow.checkConditions();
        return flow;
    }

    /**
     * creates and returns a generic username password login flow object
     *
     * @return the GenericLoginFlow object
     * @throws Exception if there is already a login flow running
     */
    public GenericLoginFlow getGenericLoginFlow() throws Exception {
        checkNoRunningFlow();
        GenericLoginFlow flow = new GenericLoginFlow(eventQueueManager, newtonStatus, internalEvents, this.onFlowCompleteCallback, username, password);
        flow.setConnector(connector);
        flow.checkConditions();
        return flow;
    }

    /**
     * creates and returns an MfpLoginFlow object
     *
     * @return the MfpLoginFlow object
     * @throws Exception if there is already a login flow running or if the POJO was not set before or was built with wrong data
     */
    public MfpLoginFlow getMfpLoginFlow() throws Exception {
        // Both ids stay null until one of the two JSON layouts below yields them.
        String session_id = null, user_id = null;
        SimpleObject customObject = null;
        // Outside the try, so a running flow surfaces with its own message rather than the setPony
        // one.
        checkNoRunningFlow();
        try {
            JSONObject jsonObj = new JSONObject(ponyJson);
            try {
                // First layout, top level: {"session_id":"s","user_id":"u"}. If either key is
                // missing, getString throws and the nested layout is tried. In that case both ids
                // are re-read from the nested layout.
                session_id = jsonObj.getString("session_id");
                user_id = jsonObj.getString("user_id");
            } catch (Exception e) {
                //do not throw any Exceptions but simply try another way to parse the string
                session_id = jsonObj.getJSONObject("param_array").getJSONObject("cookie").getString("newton-session");
                user_id = jsonObj.getJSONObject("param_array").getJSONObject("cookie").getString("newton-newton-login");
            }
            if (session_id == null) {
                throw new Exception("setPony in the login builder not called or is not valid json string");
            }
            try {
                // The remaining cookie entries become custom data, after removing the two id keys
                // so they are not duplicated. Example: cookie
                // {"newton-session":"s","newton-newton-login":"u","lang":"it"} yields
                // {"lang":"it"}. Without param_array/cookie, customObject stays null.
                JSONObject obj = jsonObj.getJSONObject("param_array").getJSONObject("cookie");
                // This removal only changes the parsed copy; ponyJson is untouched, so a later
                // call parses it afresh.
                obj.remove("newton-session");
                obj.remove("newton-newton-login");
                customObject = SimpleObject.fromJSONObject(obj);
            } catch (JSONException jsonExc) {
                //put null data
            }
            // Sessions attached through this builder are always of PEER type.
            AttachSession.AttachType type = AttachSession.AttachType.PEER;
            MfpLoginFlow flow = new MfpLoginFlow(eventQueueManager, newtonStatus, internalEvents, this.onFlowCompleteCallback, session_id, user_id, customObject, type);
            flow.setConnector(connector);
            flow.checkConditions();
            return flow;
        } catch (Exception e) {
            // Any failure inside the try is reported with this single message. That includes parse
            // errors, missing keys and a failing checkConditions.
            throw new Exception("setPony in the login builder not called or is not valid json string");
        }

    }

    /**
     * creates and returns an PaymentReceiptLoginFlow object
     *
     * @return the PaymentReceiptLoginFlow object
     * @throws Exception if there is already a login flow running
     */
    public PaymentReceiptLoginFlow getPaymentReceiptFlow() throws Exception {
        checkNoRunningFlow();
        PaymentReceiptLoginFlow flow = null;
        try {
            // Here customData comes before the callback, unlike the other flow constructors. The
            // receipt is serialized to a string and combined with offerId by buildReceiptJson.
            flow = new PaymentReceiptLoginFlow(eventQueueManager, newtonStatus, internalEvents, customData, this.onFlowCompleteCallback, utils.buildReceiptJson(offerId, receipt.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
        flow.setConnector(connector);
        flow.checkConditions();
        return flow;
    }




    /**
     * Required together with setReceipt for getPaymentReceiptFlow.
     */
    public LoginBuilder setOfferId(String _offerId) {
        offerId = _offerId;
        return returnSelf();
    }

    public LoginBuilder setReceipt(JSONObject _receipt) {
        receipt = _receipt;
        return returnSelf();
    }
}
