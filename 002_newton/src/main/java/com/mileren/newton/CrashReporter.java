package com.mileren.newton;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;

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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/*
    Register as uncaught exception handler to send some kind of crash reports to service
 */
class CrashReporter implements Thread.UncaughtExceptionHandler {
    private Context context = null;
    private NewtonUtils utils = null; 

    private Thread.UncaughtExceptionHandler defaultHandler = null;
    private String url = null;
    private String extraInfo;

    private static final String TAG = CrashReporter.class.getCanonicalName();


    /**
     * Keeps the handler installed before this one so uncaughtException can pass the crash on. A
     * null context is only logged; sendToServer then sends nothing.
     */
    CrashReporter(Context context, final String url, final String extraInfo, final NewtonUtils utils) {
        this.context = context;
        this.utils = utils;
        if(!hasContext()){
            Log.e(TAG,":: FATAL ERROR!!! context is null");
        }

        this.url = url;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.extraInfo=extraInfo;
    }

    private String stackTraceToString(Throwable e){
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        final String stackTrace = writer.toString();
        printWriter.close();
        return stackTrace;
    }

    private boolean hasContext(){
        return this.context!=null;
    }

    /**
     * Send a report to the specified url.
     * @param e The exception we need to report
     * @return true if a url is set and the report has been dispatched
     */
    boolean logException( Exception e ){
        final String stackTrace = stackTraceToString(e);

        String logCat = "";
        if(hasContext()){
            logCat = LogCatReader.getLogcat(this.context);
        }else{
            logCat = "";
        }

        //check the url
        if( url==null ){
            Log.v(TAG,"logException: url not set.");
            return false;
        }
        else{
            sendToServerAsync(stackTrace, logCat);
        }

        return true;
    }

    public void uncaughtException(Thread thread, Throwable ex) {
    		// A non-Exception throwable such as an Error is wrapped, and its trace is printed as
    		// the wrapper's cause.
    		logException(ex instanceof Exception ? (Exception) ex : new Exception(ex));

        // Runs after the report is dispatched, so the previous handler's crash handling still
        // follows.
        defaultHandler.uncaughtException(thread, ex);
    }


    /** Send a Network Error report to the server :
     * It sends the report in a POST via an HttpURLConnection.
     * @param report The report to send
     * @param logcat The logcat content to send
     * @throws Exception if the report cannot be built
     */
    private void sendToServer(final String report, final String logcat) throws Exception
    {
        if(!hasContext()){
            Log.e(TAG,"sendToServer failed because no valid context!");
            return;
        }
        // Sent as form fields; a null extraInfo is sent as an empty string.
        Map<String, String> vals = new HashMap<String, String>();

        vals.put("pkg", context.getPackageName());
        vals.put("brand", Build.BRAND);
        vals.put("model", Build.MODEL);
        vals.put("ua", NewtonUtils.getUserAgent());

        vals.put("stacktrace", report);
        vals.put("logcat", logcat);
        vals.put("extra_info", (extraInfo==null?"":extraInfo));

        new ReportSender(context).sendPost(url, vals, NewtonUtils.getUserAgent());
    }



    private class ReportSender {

        private Context context = null;

        ReportSender(Context context) {
            this.context = context;
        }

        /**
         * Send a POST http request to specified URL.
         * @param url
         * The url to send the request.
         * @param params
         * The list of parameters in name-value format for the post.
         * @param userAgent
         * The User-Agent header to send.
         * @return
         * response
         */
        private String sendPost(final String url, final Map<String, String> params, final String userAgent) {

            final String encParams = encodeParams(params);
            HttpURLConnection connection = null;

            // Connection attempt gives up after 10 s, reading the response after 60 s.
            final int cTimeoutMillis = 10000;	// 10 seconds
            final int rTimeoutMillis = 60000;	// 60 seconds
            final Map<String, String> headers = null;
            int responseCode = 0;
            String responseBody = "";

            try{

                // The URL is used as given. Only the scheme check lowercases it, with a fixed locale
                // so that "I" always becomes "i".
                URL l_url = new URL(url);

                if(url.toLowerCase(Locale.ITALY).startsWith("https")) {

                    connection = (HttpsURLConnection) l_url.openConnection();
                }
                else {

                    connection = (HttpURLConnection) l_url.openConnection();
                }
                connection.setConnectTimeout(cTimeoutMillis);
                connection.setReadTimeout(rTimeoutMillis);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("User-Agent", userAgent);

                connection.setRequestProperty("Accept-Language", "UTF-8");

                if(headers!=null){
                    for( String key : headers.keySet() ){
                        connection.setRequestProperty(key, headers.get(key));
                    }
                }

                connection.setDoOutput(true);
                // The body is already percent-encoded ASCII, so the writer's default charset does
                // not change it.
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(encParams);
                writer.flush();
                writer.close();

                String connResponseMessage = null;
                // If the status cannot be read, responseCode stays 0 and is logged as a warning.
                try{
                    responseCode = connection.getResponseCode();
                }catch (Exception e){
                    Log.e(TAG,"error getting responseCode! "+e.getMessage());
                }

                // For status 400 and above getInputStream throws IOException, so the body is not
                // read and the catches below leave responseBody as "".
                responseBody = readStream(connection.getInputStream()); //this can throw IOException

                if(responseCode>=200 && responseCode<300 ){
                    Log.v(TAG,"sendPost:: responseCode="+responseCode+", responseBody="+responseBody);
                }
                else{
                    Log.w(TAG,"sendPost:: responseCode="+responseCode+", responseBody="+responseBody);
                }

            } catch (UnsupportedEncodingException e) {
            } catch (MalformedURLException e) {
            } catch (ProtocolException e) {
            } catch (IOException e) {
            } catch(Exception e){
            } catch (Throwable e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Every failure is swallowed; callers get "" and never an exception.
            return responseBody;
        }

        private String readStream(InputStream is)  {

            StringBuffer buff = new StringBuffer();
            try{
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                buff.append(line + "\n");
            	}
							br.close();
            } catch (IOException e) {
                Log.e(TAG,e.getMessage());
            }
            
            return buff.toString();
            
        }


        /** encodes the parameters with utf-8 standard */
        private String encodeParams(Map<String, String> postParams){

            StringBuilder encParams = new StringBuilder("");

            try{

                if(postParams!=null) {
                    for (String key : postParams.keySet()) {
                        String value = postParams.get(key);
                        //append to the string of params
                        encParams.append("&" + key + "=");
                        encParams.append(URLEncoder.encode(value, "UTF-8"));
                    }
                }

            }catch(Exception e){
                // An encoding failure stops the loop; the pairs appended so far are still
                // returned.
                e.printStackTrace();
            }

            return encParams.toString();

        }
    }


    private void sendToServerAsync(final String report, final String logcat){
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    // Any Throwable is caught so a failed report cannot raise a new crash while a
                    // crash is being handled.
                    sendToServer(report, logcat);
                } catch (Throwable t) {
                    Log.e(TAG, "sendToServer_Async:: ERROR: THREAD RUN FAILURE! " + t.getMessage());
                }
            }
        };

        // A thread with a Looper, such as the main one, may not use the network: the POST runs on
        // a thread of its own, and this one blocks until it ends. Without a Looper it is handed to
        // an AsyncTask, which is waited for too: the handler that takes the crash next kills the
        // process.
        boolean hasLoop = Looper.myLooper()!=null ? true : false;
        Log.v(TAG, "sendToServer_Async:: has looper? " + hasLoop);

        if(hasLoop) {
            Thread sender = new Thread(run);
            sender.start();
            try {
                sender.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "sendToServer_Async:: interrupted while sending");
            }
        }
        else {
            try {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {

                        run.run();

                        return null;
                    }

                }.execute().get();
            } catch (Exception e) {
                Log.e(TAG, "sendToServer_Async:: ERROR: " + e.getMessage());
            }
        }

    }

}
