/*
 * Shows the lock screen and finishes it, letting the user past, when speech recognition returns
 * the saved phrase or the typed PIN matches the stored backup code. The mic button starts the
 * platform speech recognizer for a result, and onActivityResult compares each returned candidate
 * with the phrase read from the "mic" preferences. The unlock button compares the PIN field with
 * "backup_code" from EPreferences. Back is swallowed, so in this code finishing comes only from
 * these two checks.
 */
package com.evnonia.voicescreenlocker.lock;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.evnonia.voicescreenlocker.R;
import com.evnonia.voicescreenlocker.utils.Utility;

import java.util.ArrayList;

/**
 * The lock screen. It closes when the phrase saved on the settings screen is spoken or the backup
 * PIN is entered.
 */
public class LockScreenAppActivity extends Activity {

    /**
     * Request code that ties the recognizer's answer back to onActivityResult; results arriving
     * with any other code are ignored there.
     */
    protected static final int USER_SPEECH = 1;
    ImageView mic;
    EditText pinText;
    Button unlock;

    /**
     * Views must be bound before init and addListener run, since both dereference the fields that
     * bindView fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lockscreen_activity);
        this.bindView();
        this.init();
        this.addListener();
    }

    private void bindView() {
        mic = findViewById(R.id.micImg);
        pinText = findViewById(R.id.pinText);
        unlock = findViewById(R.id.btnUnlock);
    }

    private void init() {
        Utility.setFont(this, pinText);
        Utility.setFont(this, unlock);
    }

    private void addListener() {
        mic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The free-form model asks for open transcription rather than a fixed command set,
                // so any saved phrase can be matched.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                try {
                    startActivityForResult(intent, USER_SPEECH);
                } catch (ActivityNotFoundException a) {
                    Toast.makeText(getApplicationContext(),
                            "Opps! Your device doesn't support Speech to Text",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        unlock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The PIN is read fresh on each tap, so a PIN saved later takes effect without
                // reopening this screen. With none stored the value is null, equals never matches
                // it, and no entry, even an empty one, unlocks.
                String backupCode = EPreferences.getInstance(getApplicationContext())
                        .getPreferencesStr("backup_code", null);
                if (pinText.getText().toString().equals(backupCode)) {
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_wrong_pin), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled recognition, a result for another request or missing data leaves the lock in
        // place without the mismatch toast.
        if (requestCode != USER_SPEECH || resultCode != RESULT_OK || data == null) {
            return;
        }
        // With no phrase saved, matching falls back to "hello".
        String phrase = getSharedPreferences("mic", Context.MODE_PRIVATE).getString("micKey", "hello");
        ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // Recognizers return several candidates and any one equal to the phrase, ignoring case,
        // unlocks. For example, the phrase "open sesame" with results "open sesami" and "Open
        // Sesame" finishes on the second entry.
        for (String result : text) {
            if (result.equalsIgnoreCase(phrase)) {
                finish();
                return;
            }
        }
        // Reached only after every candidate failed to match.
        Toast.makeText(getApplicationContext(), getString(R.string.toast_phrase_mismatch), Toast.LENGTH_SHORT).show();
    }

    /**
     * Back does not close the lock screen.
     */
    @Override
    public void onBackPressed() {
    }
}
