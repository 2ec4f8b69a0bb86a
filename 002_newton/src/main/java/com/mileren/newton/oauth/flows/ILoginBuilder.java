package com.mileren.newton.oauth.flows;

import android.app.Activity;

import com.mileren.newton.SimpleObject;
import com.mileren.newton.exceptions.NewtonException;
import com.mileren.newton.exceptions.OAuthException;
import com.mileren.newton.exceptions.UserAlreadyLoggedException;
import com.mileren.newton.interfaces.IBasicResponse;

/**
 * Interface that describe login builder methods
 */
interface ILoginBuilder {

    /**
     * Method that sets a callback for OnflowCompleted event
     * <p>
     * return: LoginBuilder
     *
     * @param callback
     */
    LoginBuilder setOnFlowCompleteCallback(IBasicResponse callback);

    /**
     * Sets user custom data
     * <p>
     * return: LoginBuilder
     *
     * @param userCustom
     */
    LoginBuilder setCustomData(SimpleObject userCustom);

    /**
     * allows to create more that a session for user with the same provider
     * <p>
     * return: LoginBuilder
     *
     * @param allow_multiple_users
     */
    LoginBuilder setAllowCustomLoginSession(boolean allow_multiple_users);

    /**
     * Sets customID for login and multiloing
     * <p>
     * return: LoginBuilder
     *
     * @param customID
     */
    LoginBuilder setCustomID(String customID);

    /**
     * Sets externalUID for login and multiloing
     * <p>
     * return: LoginBuilder
     *
     * @param uid
     */
    LoginBuilder setExternalID(String uid);

    /**
     * Sets provider for oauth2 flow
     * <p>
     * return: LoginBuilder
     *
     * @param provider
     */
    LoginBuilder setOAuthProvider(OauthProviderAllowed provider);

    /**
     * Sets Activity context.
     * <p>
     * return: LoginBuilder
     *
     * @param activity
     */
    LoginBuilder setActivity(Activity activity);

    /**
     * Sets msisdn to perform URL request
     * return: LoginBuilder
     *
     * @param msisdn
     */
    LoginBuilder setMsisdn(String msisdn);

    /**
     * Sets pin for login flow
     * return LoginBuilder
     *
     * @param pin
     */
    LoginBuilder setPin(String pin);

    /**
     * Sets pony for MFP login
     * return LoginBuilder
     *
     * @param pony
     */
    LoginBuilder setPony(String pony);

    /**
     * Sets the IMSI flag for login
     *
     * @return LoginBuilder
     */
    LoginBuilder setImsi();

    /**
     * method that creates new oauth2 login flow
     *
     * @return connector: FacebookLoginFlow
     * @see FacebookLoginFlow
     */
    FacebookLoginFlow getOAuthLoginFlow() throws NewtonException, UserAlreadyLoggedException, OAuthException;

    /**
     * method that creates new custom login flow
     *
     * @return connector: CustomLoginFlow
     * @see CustomLoginFlow
     */
    CustomLoginFlow getCustomLoginFlow() throws NewtonException, UserAlreadyLoggedException, OAuthException;

    /**
     * method that creates new receipt login flow
     *
     * @return connector: PaymentReceiptLoginFlow
     * @see PaymentReceiptLoginFlow
     */
    PaymentReceiptLoginFlow getPaymentReceiptFlow() throws NewtonException, UserAlreadyLoggedException, OAuthException;

    /**
     * method that creates new autologin flow
     *
     * @return connector: AutoLoginFlow
     * @see AutoLoginFlow
     */
    AutoLoginFlow getAutoLoginFlow() throws NewtonException, UserAlreadyLoggedException, OAuthException;

    /**
     * method that creates new Msisdn PIN flow
     *
     * @return connector: MsisdnPINLoginFlow
     * @see MsisdnPINLoginFlow
     */
    MsisdnPINLoginFlow getMsisdnPinLoginFlow() throws NewtonException, UserAlreadyLoggedException, OAuthException;

    /**
     * method that creates new Msisdn UR flow
     *
     * @return connector: MsisdnURLoginFlow
     * @see MsisdnURLoginFlow
     */
    MsisdnURLoginFlow getMsisdnUrLoginFlow() throws NewtonException, UserAlreadyLoggedException, OAuthException;

    /**
     * method that creates new External flow
     *
     * @return connector: ExternalLoginFlow
     * @see ExternalLoginFlow
     */
    ExternalLoginFlow getExternalLoginFlow() throws NewtonException, UserAlreadyLoggedException, OAuthException;

    /**
     * method that creates new MFP flow
     *
     * @return connector: MfpLoginFlow
     * @see MfpLoginFlow
     */
    MfpLoginFlow getMfpLoginFlow() throws NewtonException, UserAlreadyLoggedException, OAuthException;

    /**
     * Unlike the setters above, this returns nothing, so it cannot be part of a chained builder
     * call and must be called separately.
     */
    void setReturnUrl(String url);

    /**
     * Also returns nothing and cannot be chained.
     */
    void setErrorUrl(String url);

    /**
     * Also returns nothing and cannot be chained.
     */
    void setWaitingUrl(String url);
}
