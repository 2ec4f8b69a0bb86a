package com.mileren.newton.exceptions;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mileren.newton.core.SimpleHttpClient;
import com.mileren.newton.utils.LogCatReader;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * This class catches only uncaught exception and post the stackTrace
 * to url set by user.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler{
	
	private static final String TAG = CustomExceptionHandler.class.getSimpleName();
	private Thread.UncaughtExceptionHandler defaultHandler = null;
	private String url = null;
	private Context context = null;
	private String applicationData;
	
	/**
	 * Create a new CustomExceptionHandler 
	 * @param context activity context used as a source for logcat data
	 * @param url url to call when the exception is caught
	 * @param applicationData data to send with the exception 
	 */
	public CustomExceptionHandler(Context context, String url, String applicationData){
		Log.i(TAG,":: Constructor --- url: ["+url+"]");
		if (context==null)
			Log.e(TAG, ":: FATAL ERROR!!! context is null");
		this.context=context;
		this.url=url;
		// Read at construction, so this must be built before it is installed as the default
		// handler; otherwise it would hand crashes on to whatever replaced the original.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		this.applicationData=applicationData;
	}
	
	/**
	 * set the UncaughtExceptionHandler to call after processing Exception
	 * in this case you want the Android Standard Force Close window.
	 * @param pHandler the handler called after the exception has been processed
	 */
	public void set_defaultUEH(Thread.UncaughtExceptionHandler pHandler) {
		this.defaultHandler=pHandler;
	}
	
	
	/**
	 * Renders the full stack trace, including any chained causes, as text.
	 */
	public String getExceptionMsg(Throwable e){
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		String error = writer.toString();
		printWriter.close();
		return error;
	}
	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		// The report is sent first and the stored handler is always called last, so the crash
		// still reaches it whether or not a url is set.
		String report = getExceptionMsg(exception);
		
		/** here get application logcat **/
		String applicationLogcat=LogCatReader.getLogcat(context);
		
		// Without a url nothing is posted, but the crash is still passed on below.
		if (this.url!=null)
			sendToServer_Async(report, applicationLogcat);
		else
			Log.i(TAG, "uncaughtException: url not set.");
			
		defaultHandler.uncaughtException(thread, exception);
	}

	/**
	 * Posts the stacktrace, the logcat and the application data
	 * to the configured url in background.
	 * @param stacktrace the stacktrace of the exception
	 * @param logcat the application logcat
	 */
	public void sendToServer_Async(final String stacktrace,final String logcat){
	    // The post runs through an AsyncTask, and this method waits for it to end: the handler
	    // that takes the crash next kills the process.
	    AsyncTask<Void,Void,Void> r=new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				// run() is called directly, so the post happens on the AsyncTask's background
				// thread; no extra thread is started.
				new Runnable(){

					public void run() {
						// Any Throwable from building or sending the post is only logged, so
						// reporting cannot raise a second error inside the task.
						try{
							Map<String,String> postData = new HashMap<String, String>();
							postData.put("stacktrace", stacktrace);
							postData.put("logcat", logcat);
							// A null applicationData is sent as an empty string rather than left
							// out.
							postData.put("extra_info", applicationData!=null?applicationData:"");
							String ret = SimpleHttpClient.sendPost(url, postData);
							Log.v(TAG, "sendToServer: ret="+ret);
						}catch (Throwable e) {
							Log.e(TAG, "::sendToServer_Async:: ERROR: THREAD RUN FAILURE! "+e.getMessage());
						}
					}
				}.run();
				return null;
			}
	    	
	    };
	    
	    try {
	    	r.execute().get();
	    } catch (Exception e) {
	    	Log.e(TAG, "::sendToServer_Async:: ERROR: " + e.getMessage());
	    }
	}

	

}
