package com.mileren.newton.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.mileren.newton.handler.IRegisterAsyncTaskHandler;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Register Async Task
 */
public class RegisterAsyncTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "RegisterAsyncTask";
    /**
     * callback object to be called when task is completed
     */
    private final IRegisterAsyncTaskHandler registerAsyncTaskHandler;
    /**
     * Google sender ID
     */
    private String senderId;
    /**
     * application context
     */
    private Context context;

    /**
     * Constructs a new register task to obtain GCM token
     *
     * @param senderId                 a string containing the Google sender ID used for GCM
     * @param context                  application context
     * @param registerAsyncTaskHandler callback object to be called when task is completed
     */
    public RegisterAsyncTask(String senderId, Context context, IRegisterAsyncTaskHandler registerAsyncTaskHandler) {
        this.registerAsyncTaskHandler = registerAsyncTaskHandler;
        this.senderId = senderId;
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        String token = null;
        String idScope = "GCM";

        try {
            InstanceID instanceID = InstanceID.getInstance(context);
            token = instanceID.getToken(senderId, idScope);
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        return token;
    }

    /**
     * Notifies the callback handler when the task is completed.
     *
     * @param gcmToken the obtained GCM token or null in case of failure
     */
    @Override
    protected void onPostExecute(String gcmToken) {
        // With no handler, the token is discarded without notice.
        if (registerAsyncTaskHandler == null) return;

        // Runs on the main thread. A null or empty token both count as failure, so onSuccess
        // always receives a non-empty token.
        if (TextUtils.isEmpty(gcmToken)) {
            registerAsyncTaskHandler.onFail();
        } else {
            registerAsyncTaskHandler.onSuccess(gcmToken);
        }
    }

}
