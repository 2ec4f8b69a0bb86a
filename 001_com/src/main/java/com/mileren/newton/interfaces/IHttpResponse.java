package com.mileren.newton.interfaces;

/**
 * Result of an HTTP call; a failure carries only the status code, with no response body.
 */
public interface IHttpResponse {
    /**
     * callback function for string response handler
     *
     * @param statusCode status code
     * @param response   response data
     */
    public abstract void onSuccess(int statusCode,
                                   String response);

    /**
     * callback function for the failure case
     *
     * @param statusCode status code
     */
    public abstract void onFailure(int statusCode);
}
