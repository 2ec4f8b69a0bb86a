package com.mileren.newton.oauth.flows;

/**
 * Interface that describe methods that forgot flows need to have
 */
interface IForgotFlow {
    /**
     * Method that handles the request to start forgot flow
     */
    void startForgotFlow();
}
