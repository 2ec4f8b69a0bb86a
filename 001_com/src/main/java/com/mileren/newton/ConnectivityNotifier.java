/*
 * Relays each broadcast it receives to every listener in its set, passing the same context and
 * intent on unchanged. The set is read under a private lock and copied, and the callbacks then run
 * on that copy outside the lock.
 */
package com.mileren.newton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ConnectivityNotifier extends BroadcastReceiver
{

    private static final String TAG = ConnectivityNotifier.class.getSimpleName();
    private Set<ConnectivityListener> listeners;
    private final Object lock = new Object();

    public interface ConnectivityListener
    {

        public void networkConnectivityStatusChanged(Context ctx, Intent data);
    }

    private static final ConnectivityNotifier SINGLETON = new ConnectivityNotifier();

    ConnectivityNotifier()
    {
        listeners = new HashSet<ConnectivityListener>();
    }

    //PUBLIC METHODS
    public void onReceive(Context context, Intent intent)
    {
        List<ConnectivityListener> copyListeners;

        synchronized(lock)
        {
            // Copying under the lock lets the set change while callbacks run without disturbing
            // this loop, and a slow listener never holds the lock.
            copyListeners = new ArrayList<ConnectivityListener>(listeners);
        }

        for (ConnectivityListener listener : copyListeners)
        {
            listener.networkConnectivityStatusChanged(context, intent);
        }
    }
}
