/*
 * Collects flow parameters through chained setters and validates them when a flow is requested.
 * getAddEmailIdentityFlow checks the email and password, confirms the user is logged, builds the
 * flow with the stored status, callback and connector, runs the flow's own checks and returns it
 * without starting it. productEmailParams is stored, but the getter shown here never reads it.
 */
package com.mileren.newton.identity.flows;

import com.mileren.newton.NewtonStatus;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.http.NewtonConnector;
import com.mileren.newton.interfaces.IBasicResponse;

public class IdentityBuilder {

    public IdentityBuilder(NewtonStatus newtonStatus, NewtonConnector connector) {
        this.newtonStatus = newtonStatus;
        this.connector = connector;
    }

    /* Common fields */
    private IBasicResponse callback = null;

    private String email = null;
    private String password = null;

    private SimpleObject productEmailParams = null;
    private String smsTemplate = null;

    private NewtonConnector connector = null;
    private NewtonStatus newtonStatus = null;

    /* Setters */
    public IdentityBuilder setEmail(String email) {
        this.email = email;

        return IdentityBuilder.this;
    }

    public IdentityBuilder setPassword(String password) {
        this.password = password;

        return IdentityBuilder.this;
    }

    public IdentityBuilder setSMSTemplate(String smsTemplate) {
        this.smsTemplate = smsTemplate;

        return IdentityBuilder.this;
    }

    public IdentityBuilder setProductEmailParams(SimpleObject productEmailParams) {
        this.productEmailParams = productEmailParams;

        return IdentityBuilder.this;
    }

    /**
     * A second call after a non-null callback has been set throws a RuntimeException; setting null
     * leaves the callback settable again.
     */
    public IdentityBuilder setOnFlowCompleteCallback(IBasicResponse callback) {
        if (this.callback != null)
            throw new RuntimeException("Callback already defined!");

        this.callback = callback;

        return IdentityBuilder.this;
    }

    /* Getters */
    public AddEmailIdentityFlow getAddEmailIdentityFlow() throws Exception {

        // The email is required, but the password is optional: a null password passes, while an
        // empty string "" is rejected.
        if (email == null || email.equals(""))
            throw new Exception("Invalid EMAIL");

        if (password != null && password.equals(""))
            throw new Exception("Invalid PASSWORD");

        checkUserLogged();

        // The callback may be null; the base class then skips it at conclusion.
        AddEmailIdentityFlow flow = new AddEmailIdentityFlow(newtonStatus, callback, email, password, smsTemplate);
        flow.setConnector(connector);
        // Runs the flow's own checks; the caller still has to call startFlow.
        flow.checkConditions();

        return flow;
    }

    /* Internal methods */
    private void checkUserLogged() throws Exception {
        if(!newtonStatus.isLogged()) throw new Exception("UserNotLoggedException");
    }
}
