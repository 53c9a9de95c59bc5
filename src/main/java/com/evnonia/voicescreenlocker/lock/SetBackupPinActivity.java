/*
 * Lets the user type a backup PIN and saves it under "backup_code" in EPreferences, the same key
 * the lock screen's unlock button reads. An empty field is refused with a toast and nothing is
 * written, so any earlier PIN stays. A non-empty one replaces it, sets RESULT_OK for the caller
 * and closes the screen.
 */
package com.evnonia.voicescreenlocker.lock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evnonia.voicescreenlocker.R;
import com.evnonia.voicescreenlocker.utils.Utility;

/**
 * Stores the backup PIN that unlocks the lock screen when the phrase is not recognised.
 */
public class SetBackupPinActivity extends Activity {

    EditText pinText;
    Button savePin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setbackuppin_activity);
        this.bindView();
        this.init();
        this.addListener();
    }

    private void bindView() {
        pinText = findViewById(R.id.pinText);
        savePin = findViewById(R.id.btnSavePin);
    }

    private void init() {
        Utility.setFont(this, pinText);
        Utility.setFont(this, savePin);
    }

    private void addListener() {
        savePin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String pin = pinText.getText().toString();
                // This code checks only for emptiness, not length or digits, so any non-empty text
                // becomes the PIN.
                if (pin.length() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_empty_pin), Toast.LENGTH_SHORT).show();
                    return;
                }
                EPreferences.getInstance(getApplicationContext()).setPreferencesStr("backup_code", pin);
                // RESULT_OK tells the activity that started this screen for a result that a PIN
                // now exists; leaving by back keeps the default cancelled result.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
