/*
 * Abstract callback pair: success receives the server response, and error carries no details.
 */
package com.mileren.newton.interfaces;

import com.mileren.newton.http.NewtonServerResponse;

public abstract class PaymenCallbacks {

        public abstract void onSuccess(NewtonServerResponse response);

        public abstract void onError();
}
