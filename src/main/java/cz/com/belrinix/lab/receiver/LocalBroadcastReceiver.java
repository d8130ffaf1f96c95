/*
 * Ties a BroadcastReceiver to one action fixed at construction. register and unregister go through
 * the app-local LocalBroadcastManager, so subclasses only implement onReceive.
 */
package cz.com.belrinix.lab.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receiver of one in-app broadcast action, registered through LocalBroadcastManager.
 */
public abstract class LocalBroadcastReceiver extends BroadcastReceiver {

    private final String mAction;

    public LocalBroadcastReceiver(String action) {
        mAction = action;
    }

    public void register(Context context) {
        // Registering the same instance twice adds a second registration.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(mAction));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
