/*
 * Fetches a Google Cloud Messaging registration token for the given sender ID on a background
 * thread and reports the result to the handler on the main thread: onSuccess with the token, or
 * onFail when none was obtained.
 */
package com.mileren.newton.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.mileren.newton.handler.IRegisterAsyncTaskHandler;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegisterGCMAsyncTask extends AsyncTask<GoogleCloudMessaging, Void, String> {
    private String senderId;
    private Context context;
    private final IRegisterAsyncTaskHandler handler;

    public RegisterGCMAsyncTask(String senderId, Context context, IRegisterAsyncTaskHandler registerAsyncTaskHandler) {
        this.handler = registerAsyncTaskHandler;
        this.senderId = senderId;
        this.context = context;
    }

    @Override
    protected String doInBackground(GoogleCloudMessaging... params) {
        // The varargs params are not read; regid stays null if getToken throws, which
        // onPostExecute reports as a failure.
        String regid = null;

        //Get registrationId of the current instance
        InstanceID instanceID = InstanceID.getInstance(context);
        try {
            regid = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        } catch (IOException e) {
            Log.e("RegisterGCMAsyncTask",e.getLocalizedMessage());
        }
        return regid;
    }

    @Override
    protected void onPostExecute(String regid) {
        // With no handler the result is dropped.
        if (handler == null) return;
        // isEmpty covers both null and an empty string, so a failed fetch and an empty token both
        // call onFail.
        if (TextUtils.isEmpty(regid)) {
            handler.onFail();
        } else {
            handler.onSuccess(regid);
        }
    }

}
