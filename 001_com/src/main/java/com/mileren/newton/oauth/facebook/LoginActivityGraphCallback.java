/*
 * Supplies a GraphRequest callback for code that must pass one but does not act on the Graph
 * result.
 */
package com.mileren.newton.oauth.facebook;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

final class LoginActivityGraphCallback implements GraphRequest.Callback {

    /**
     * Empty callback: the Graph response, including any error it carries, is discarded.
     */
    public void onCompleted(GraphResponse response) {
    }
}
