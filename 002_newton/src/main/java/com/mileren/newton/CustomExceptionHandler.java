/*
 * Reports crashes to a remote URL as an uncaught-exception handler: each throwable becomes a stack
 * trace, which is combined with the device logcat, package name, brand, model, user agent and
 * caller-supplied extra data, and then POSTed as a form-encoded body. The send runs off the
 * crashing thread, but that thread waits for it. Afterwards the throwable goes on to whichever
 * handler was the default when this object was built. logException can also be called directly to
 * report a caught exception the same way.
 */
package com.mileren.newton;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;

import com.mileren.newton.exceptions.NewtonException;
import com.mileren.newton.logger.Log;
import com.mileren.newton.utils.LogCatReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final static String TAG = CustomExceptionHandler.class.getCanonicalName();
    private Context m_context = null;
    /**
     * Receives every crash after it has been reported. It is captured once in the constructor, so
     * it is whatever handler was the default at that moment.
     */
    private Thread.UncaughtExceptionHandler currentUncaughtExceptionHandler = null;
    private String url = null;
    /**
     * Free-form text sent as the extra_info field; sendToServer sends null as an empty string.
     */
    private String application_data = null;
    private NewtonUtils utils = null;

    /**
     * A null context is only logged here and the object is still built. Logcat is then skipped,
     * and sendToServer returns without sending anything.
     */
    CustomExceptionHandler(Context context, String url,  String application_data, NewtonUtils nutils) {
        m_context = context;
        utils = nutils;

        if (!(hasValidContext()))
            Log.e(TAG, ":: FATAL ERROR!!! context is null");

        this.url = url;

        // Make a copy of the value returned from Thread.getDefaultUncaughtExceptionHandler() so we can reference it later
        currentUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        // save application data
        this.application_data = application_data;
    }

    private void set_defaultUEH(Thread.UncaughtExceptionHandler previousHandler) {
        currentUncaughtExceptionHandler = previousHandler;
    }

    /**
     * Captures the full printStackTrace output, including any Caused by sections, as one string.
     */
    private String getExceptionMsg(Throwable e)
    {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        return stacktrace;
    }

    private boolean hasValidContext() { return m_context != null; }

    /**
     * Returns false only when no URL is set. True means a send was started, not that it reached
     * the server or even ran, because sendToServer returns early when the context is null. The
     * call blocks until the send finishes.
     */
    boolean logException(Exception e) {

        boolean ret = true;
        String stacktrace = getExceptionMsg(e);
        String logcat = "";

        if (hasValidContext())
        {
            logcat = LogCatReader.getLogcat(m_context);
        }

        if (url != null)
            sendToServer_Async(stacktrace, logcat);
        else {
            Log.v(TAG, "logException: url not set.");
            ret = false;
        }

        return ret;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // Non-Exception throwables such as Errors are wrapped so they fit logException. The
        // reported trace then starts with java.lang.Exception and shows the original under Caused
        // by.
        logException(e instanceof Exception ? (Exception) e : new Exception(e));

        // The original throwable, not the wrapper, is passed on.
        currentUncaughtExceptionHandler.uncaughtException(t, e);
    }

    private class HttpClient {
        private Context context = null;

        HttpClient(Context context) {
            this.context = context;
        }

        /**
         * Returns the response body, or an empty string when any step of the request fails, since
         * every exception is caught and dropped. The body is the string from _convertMapToString,
         * with a 10 s connect timeout and a 60 s read timeout.
         */
        private String sendPost(String url, Map<String, String> parameters, String agent_name) {
            String data = _convertMapToString(parameters);
            int _connection_timeout = 10000;
            int _read_timeout = 60000;
            HashMap<String, String> _headers = null;
            int responseCode = 0;
            String result = "";

            URL obj = null;
            try {
                // The URL is used as given. Only the scheme check lowercases it, with a fixed locale
                // so the result does not depend on the device language.
                obj = new URL(url);
                HttpURLConnection con = null;

                if (url.toLowerCase(Locale.ITALY).startsWith("https"))
                    con = (HttpsURLConnection) obj.openConnection();
                else
                    con = (HttpURLConnection) obj.openConnection();

                con.setConnectTimeout(_connection_timeout);
                con.setReadTimeout(_read_timeout);
                con.setRequestMethod("POST");
                con.setRequestProperty("User-Agent", agent_name);
                con.setRequestProperty("Accept-Language", "UTF-8");
                if (_headers != null) {
                    for (String key : _headers.keySet()) {
                        con.setRequestProperty(key, _headers.get(key));
                    }
                }
                con.setDoOutput(true);

                // OutputStreamWriter uses the platform default charset. The values are URL-encoded
                // ASCII and the keys used by sendToServer are plain ASCII, so the charset does not
                // change the bytes sent.
                OutputStreamWriter os = new OutputStreamWriter(con.getOutputStream());
                os.write(data);
                os.flush();
                os.close();

                _headers = null;

                // A failure reading the status is logged and recorded as 0, which then takes the
                // warning branch below.
                try {
                    responseCode = con.getResponseCode();
                } catch (Exception e) {
                    Log.e(TAG, "error getting responseCode! " + e.getMessage());
                    responseCode = 0;
                }

                // HttpURLConnection throws from getInputStream for statuses of 400 and above, so
                // such replies skip both log lines and end in the catch with an empty result.
                result = _convertInputStream(con.getInputStream());
                if (responseCode >= 200 && responseCode < 300)
                    Log.v(TAG, "sendPost:: responseCode=" + responseCode + ", responseBody=" + result);
                else
                    Log.w(TAG, "sendPost:: responseCode=" + responseCode + ", responseBody=" + result);


            } catch (UnsupportedEncodingException e) {
            } catch (MalformedURLException e) {
            } catch (ProtocolException e) {
            } catch (IOException e) {
            } catch (Exception e) {
            } catch (Throwable e) {
            }


            return result;
        }

        /**
         * Appends a newline after every line, the last one included, so all line endings become
         * \n. On a read error it returns the text read so far.
         */
        private String _convertInputStream(InputStream is) {
            StringBuffer response = new StringBuffer();

            try {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(is));
                String inputLine;

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine + "\n");
                }

                in.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }

            return response.toString();
        }

        // convert a map of POST parameters into a string as: key_1 = value_1 + "&" + key_2 = value_2 + "&" + ... + key_n = value_n
        // value are URL Encoded
        private String _convertMapToString(Map<String, String> parameters) {
            StringBuilder params = new StringBuilder("");
            // A null value makes URLEncoder.encode throw; the exception is printed and the pairs
            // built up to that point are returned.
            try {
                if (parameters != null)
                    for (String key : parameters.keySet()) {
                        String value = parameters.get(key);
                        // Every pair, the first included, gets a leading &, and the order follows
                        // HashMap iteration: {a=1, b=x y} can give &a=1&b=x+y. Keys are not
                        // encoded.
                        params.append("&" + key + "=");
                        params.append(URLEncoder.encode(value, "UTF-8"));

                    }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return params.toString();
        }
    }

    /**
     * The context is checked again because the constructor accepts null, and getPackageName needs
     * it. The user agent goes out twice: as the ua field and as the User-Agent header.
     */
    private void sendToServer(String stacktrace, String logcat) throws NewtonException {
        if (!hasValidContext())
        {
            Log.e(TAG, "sendToServer failed because no valid context!");
            return;
        }

        Map<String, String> parameters = new HashMap<>();
        parameters.put("pkg", m_context.getPackageName());
        parameters.put("brand", android.os.Build.BRAND);
        parameters.put("model", android.os.Build.MODEL);
        parameters.put("ua", NewtonUtils.getUserAgent());
        parameters.put("stacktrace", stacktrace);
        parameters.put("logcat", logcat);
        parameters.put("extra_info", (application_data == null) ?
                "":
                application_data);

        new HttpClient(m_context).sendPost(url, parameters, NewtonUtils.getUserAgent());
    }

    private void sendToServer_Async(final String stacktrace, final String logcat)
    {
        // define a Runnable
        final Runnable job = new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    // Catching Throwable stops a failed report from raising a second exception
                    // inside the crash path, so the crash still reaches the next handler.
                    sendToServer(stacktrace, logcat);
                }
                catch (Throwable t)
                {
                    Log.e(TAG,"sendToServer_Async:: ERROR: THREAD RUN FAILURE! " + t.getMessage());
                }
            }
        };

        // A thread with a Looper, such as the main one, may not use the network: the job runs on a
        // thread of its own, and this one waits for it. Otherwise it is handed to AsyncTask to run
        // in the background, and waited for too: the handler that takes the crash next kills the
        // process.
        boolean hasLooper = Looper.myLooper() != null;
        Log.v(TAG, "sendToServer_Async:: has looper? " + hasLooper);
        if (hasLooper) {
            Thread sender = new Thread(job);
            sender.start();
            try {
                // Blocks until the POST is done, bounded by the connection and read timeouts. An
                // interrupt ends only the wait; the sender thread keeps running.
                sender.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "sendToServer_Async:: interrupted while sending");
            }
        } else
            try {
                // The get() call blocks for the task result. Any failure to run the task or to
                // wait for it is logged and swallowed.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... parameters) // run on different thread
                    {
                        job.run();
                        return null;
                    }
                }.execute().get();
            } catch (Exception e) {
                Log.e(TAG, "sendToServer_Async:: ERROR: " + e.getMessage());
            }
    }
}
