/*
 * Logs the remote socket address of each network request. When a response is a redirect, it also
 * logs the status code and Location target, then passes the response back unchanged.
 */
package com.mileren.newton.http;

import com.mileren.newton.logger.Log;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class RedirectLoggingInterceptor implements Interceptor {

  final String logTag = RedirectLoggingInterceptor.class.getCanonicalName();

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    Log.d(logTag, "IP: " +  chain.connection().socket().getRemoteSocketAddress().toString());

    Response response = chain.proceed(request);

    // isRedirect covers the 300 to 303, 307 and 308 status codes.
    if (response.isRedirect()) {
      String to = response.header("Location");
      Log.v(logTag, String.format(Locale.UK, "%s%n REDIRECTION to  %s", response.code(), to));
    }

    return response;
  }

}
