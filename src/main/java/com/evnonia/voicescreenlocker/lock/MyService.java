package com.evnonia.voicescreenlocker.lock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import receiver.LockScreenReceiver;

/**
 * The lock service. Screen on and off broadcasts reach only receivers registered at run time, so
 * it registers LockScreenReceiver while it runs.
 */
public class MyService extends Service {

    BroadcastReceiver mReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new LockScreenReceiver();
        // The receiver is registered in onCreate and removed in onDestroy, so screen-off locks
        // only while the service exists.
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
