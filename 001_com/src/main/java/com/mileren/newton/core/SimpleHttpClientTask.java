/*
 * Runs one Runnable, given at construction, on the AsyncTask background thread; completion shows
 * only through what the Runnable itself does.
 */
package com.mileren.newton.core;

import android.os.AsyncTask;

// AsyncTask
final class SimpleHttpClientTask extends AsyncTask<Void,Void,Void> {
    private Runnable task;

    SimpleHttpClientTask(Runnable runnable) { super(); task = runnable; }

    /**
     * Runs the wrapped task on the AsyncTask background thread. No result or progress is reported.
     */
    @Override
    protected Void doInBackground(Void... params) {
        task.run();

        return null;
    }

}
