/*
 * Declares an HTTP client contract. Setters cover timeouts, retries, content type and headers, and
 * post sends a string body to a URL and hands the result to an IHttpResponse listener.
 */
package com.mileren.newton.interfaces;

import android.content.Context;

public interface IHttpComponent {
    void setTimeout(final int timeout);

    void setConnectTimeout(final int connectTimeout);

    void setMaxRetriesAndTimeout(final int maxRetries,
                                 final int timeout);

    void setContentType(final String contentType);

    void addHeader(final String header,
                   final String value);

    void post(Context context,
              String URL,
              String postBody,
              IHttpResponse responseListener);
}
