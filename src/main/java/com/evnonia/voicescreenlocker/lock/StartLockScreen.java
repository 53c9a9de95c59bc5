/*
 * Launches MyService and closes right away, so opening it starts the lock service without showing
 * a screen.
 */
package com.evnonia.voicescreenlocker.lock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StartLockScreen extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(StartLockScreen.this, MyService.class));
        finish();
    }
}
