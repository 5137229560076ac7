/*
 * Reacts to connectivity broadcasts by broadcasting INTERNET_LOST and, five seconds later, asking
 * the MainActivity instance to reload. The first broadcast an instance receives is skipped through
 * first_run; every later one does both.
 */
package com.torrerel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {
    public boolean IsConnected;
    private boolean first_run = true;


    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (first_run == false) {
            String status = NetworkUtil.getConnectivityStatusString(context);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("internet", "123");
                    MainActivity.getInstance().load_activity();
                }
            }, 5000);
            context.sendBroadcast(new Intent("INTERNET_LOST")); // Action
        }
        first_run = false;
    }
}
