/*
 * Settings screen where the user records the unlock phrase by speech recognition and switches the
 * voice lock on or off. onCreate loads ads, binds the views, applies fonts and restores state,
 * then attaches click listeners. The phrase is kept in the "mic" preferences under "micKey". The
 * on/off state is kept in default preferences under "activekey", and the toggle button's text
 * mirrors it. Turning the lock on needs a stored backup code; without one, SetBackupPinActivity
 * opens with request code 0, and onActivityResult completes the switch when it returns RESULT_OK.
 */
package com.evnonia.voicescreenlocker.lock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.evnonia.voicescreenlocker.R;
import com.evnonia.voicescreenlocker.utils.Utility;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class SetVoiceLockActivity extends Activity {

    /**
     * Request code for the speech recognizer; onActivityResult uses it to tell recognizer results
     * apart from request code 0, the backup PIN screen.
     */
    protected static final int USER_SPEECH = 1;
    EditText speakText;
    Button setting;
    /**
     * Holds the recognizer's top result after onActivityResult copies it into the text field.
     */
    String micSpeakText;
    AlertDialog alert;
    AlertDialog.Builder alertDialog;
    ImageView mic;
    Bundle bundle = new Bundle();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setvoicelock_activity);
        // loadAd finds the banner by id itself, so it can run before bindView fills the fields.
        loadAd();
        // bindView has to come before init and addListener, because both use speakText, mic and
        // setting.
        this.bindView();
        this.init();
        this.addListener();


    }


    private void bindView() {
        speakText = findViewById(R.id.showText);
        mic = findViewById(R.id.micImg);
        setting = findViewById(R.id.btn_setting);
    }

    private void init() {

        Utility.setHeaderFont(this, R.id.tvHeaderForSetting);
        Utility.setFont(this, findViewById(R.id.speckTitle));
        Utility.setFont(this, speakText);
        Utility.setFont(this, findViewById(R.id.activeTitle));
        Utility.setFont(this, setting);
        Utility.setFont(this, findViewById(R.id.moreTitle));
        Utility.setFont(this, findViewById(R.id.btnRateUs));
        Utility.setFont(this, findViewById(R.id.btnGetMore));


        SharedPreferences pref = this.getSharedPreferences("mic", Context.MODE_PRIVATE);
        // When no phrase has been saved yet, "hello" is shown.
        String micString = pref.getString("micKey", "hello");
        speakText.setText(micString);
        SharedPreferences prefe = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The listener reads the button text only when it is clicked, so attaching it before the
        // text is set below does no harm.
        this.addSettingListener();

        // If "activekey" is missing (default "null") or holds any other value, neither branch runs
        // and the button keeps its initial text and background.
        if (prefe.getString("activekey", "null").equals("active")) {
            setting.setText(getString(R.string.enable));
            setting.setBackgroundResource(R.color.press);

        } else if (prefe.getString("activekey", "null").equals("deactive")) {
            setting.setText(getString(R.string.disable));
            setting.setBackgroundResource(R.color.un_press);
        }

    }

    private void addListener() {
        mic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                // The free-form model asks the recognizer for general dictation rather than a
                // fixed command set.
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

                try {
                    startActivityForResult(intent, USER_SPEECH);
                    // The field is cleared only after the recognizer has started; a cancelled
                    // recognition leaves it empty on screen, because onActivityResult fills it
                    // only on success.
                    speakText.setText("");
                } catch (ActivityNotFoundException a) {
                    // Thrown when no installed app handles the speech recognition intent.
                    Toast.makeText(getApplicationContext(),
                            "Opps! Your device doesn't support Speech to Text",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.btnRateUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intentR = new Intent(Intent.ACTION_VIEW);
                intentR.setData(Uri.parse("market://details?id=" + SetVoiceLockActivity.this.getPackageName()));
                try {
                    SetVoiceLockActivity.this.startActivity(intentR);
                } catch (ActivityNotFoundException a) {
                    Toast.makeText(getApplicationContext(), "No store app found", Toast.LENGTH_SHORT).show();
                }
                // Every tap asks for another interstitial and banner, on top of the ones requested
                // in onCreate.
                loadAd();
            }
        });

        findViewById(R.id.btnGetMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentG = new Intent(Intent.ACTION_VIEW);
                // Runs a store search on the publisher name held in Utility.DEV_ACC_NAME.
                intentG.setData(Uri.parse("market://search?q=pub:" + Utility.DEV_ACC_NAME));
                try {
                    SetVoiceLockActivity.this.startActivity(intentG);
                } catch (ActivityNotFoundException a) {
                    Toast.makeText(getApplicationContext(), "No store app found", Toast.LENGTH_SHORT).show();
                }
                loadAd();
            }
        });

    }

    private void loadAd() {
        // A new interstitial is made on each call. The listener shows it as soon as it loads, so
        // each call can bring up a full-screen ad; failures to load are ignored.
        final InterstitialAd interstitial = new InterstitialAd(SetVoiceLockActivity.this);
        interstitial.setAdUnitId(getString(R.string.admob_inter));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (interstitial != null && interstitial.isLoaded()) {
                    interstitial.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

            }
        });
        // The banner in the layout is reloaded on every call as well.
        AdView ad = findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder()
                .build();
        ad.loadAd(request);
    }


    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case USER_SPEECH: {
                // Cancelled or empty results leave the field as it was.
                if (resultCode == RESULT_OK && null != data) {

                    ArrayList<String> text = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    // The recognizer lists matches best first, so index 0, its top guess, becomes
                    // the phrase.
                    micSpeakText = text.get(0);

                    speakText.setText(micSpeakText);


                }

                break;
            }
            // A return from SetBackupPinActivity turns the lock on once a PIN is saved; backing out
            // leaves it off.
            case 0:
                if (resultCode != RESULT_OK) {
                    break;
                }
                // Same steps as the enable branch of the click listener, run only after a backup
                // PIN has been saved.
                setting.setText(getString(R.string.enable));
                setting.setBackgroundResource(R.color.press);

                SharedPreferences prefe = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                startService(new Intent(SetVoiceLockActivity.this, MyService.class));
                Editor edit = prefe.edit();
                edit.putString("activekey", "active");
                edit.commit();

                break;

        }
    }

    public void addSettingListener() {
        setting.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String buttontext = setting.getText().toString();
                // The visible button text, not the stored preference, decides which way the toggle
                // goes. Showing the disable string means the lock is off, so a tap turns it on.
                if (buttontext.equals(getString(R.string.disable))) {

                    EPreferences eprefs = EPreferences.getInstance(getApplicationContext());

                    // The string "null" is the default, meaning no backup code has been stored.
                    // Enabling is then deferred until SetBackupPinActivity returns, and case 0 in
                    // onActivityResult finishes it.
                    if (eprefs.getPreferencesStr("backup_code", "null").equals("null")) {

                        Toast.makeText(getApplicationContext(), getString(R.string.toast_set_password_message), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(SetVoiceLockActivity.this, SetBackupPinActivity.class);
                        startActivityForResult(intent, 0);
                    } else {
                        // The backup code already exists, so the service starts and the state is
                        // saved straight away.
                        startService(new Intent(SetVoiceLockActivity.this, MyService.class));
                        Editor edit = prefs.edit();
                        edit.putString("activekey", "active");
                        edit.commit();
                        setting.setText(getString(R.string.enable));
                        setting.setBackgroundResource(R.color.press);
                    }

                } else {
                    // Turning off stops the service and marks the state "deactive", so init shows
                    // the disable look on the next launch.
                    stopService(new Intent(getApplicationContext(), MyService.class));

                    Editor edit = prefs.edit();
                    edit.putString("activekey", "deactive");
                    // Switching off also resets "sign_up" to "false" in the same commit.
                    edit.putString("sign_up", "false");
                    edit.commit();

                    setting.setText(getString(R.string.disable));
                    setting.setBackgroundResource(R.color.un_press);
                }

            }
        });

    }

    /**
     * The phrase is saved on pause so it survives leaving the screen. onStop writes the same value
     * again. An empty field, as while the recognizer runs, keeps the saved phrase.
     */
    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences pref = this.getSharedPreferences("mic",
                Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        // An empty field skips the put, so the old phrase stays. The commit still runs and writes
        // synchronously.
        if (speakText.length() > 0) {
            editor.putString("micKey", speakText.getText().toString());
        }
        editor.commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences pref = this.getSharedPreferences("mic",
                Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        // Same guard as onPause: an empty field never replaces the saved phrase.
        if (speakText.length() > 0) {
            editor.putString("micKey", speakText.getText().toString());
        }
        editor.commit();

    }

}
