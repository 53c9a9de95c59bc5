/*
 * Drives the locker's screens, service and receiver under Robolectric, checking behaviour through
 * preferences, started intents, toasts and logs rather than internal fields. Helpers launch the
 * settings activity from the launcher intent, feed fake recognizer results into an activity, and
 * assert either that the lock is on or that the lock screen was started. State shared between a
 * test's steps is the application's preference stores and the shadow application's queues of
 * started activities and services, which the getNext calls drain in order.
 */
package com.evnonia.voicescreenlocker.lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import com.evnonia.voicescreenlocker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import receiver.LockScreenReceiver;

@RunWith(RobolectricTestRunner.class)
public class VoiceLockTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default preferences are where the settings screen's "activekey" and "sign_up" values are
     * expected; the backup PIN and the phrase live in their own named stores.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * setup() takes the activity through create, start and resume, so callers get a visible
     * activity built from the intent the package manager gives for the launcher.
     */
    private ActivityController<SetVoiceLockActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SetVoiceLockActivity.class, intent).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the mic, takes the recognizer request the activity started for a result, and returns
     * RESULT_OK with the given strings as candidates, so onActivityResult runs at once with them.
     * The activity must use startActivityForResult, or the request is null here.
     */
    private static void speak(Activity activity, String... heard) {
        activity.findViewById(R.id.micImg).performClick();
        IntentForResult speech = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        shadowOf(activity).receiveResult(speech.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(heard))));
    }

    /** Counts a line that the ads SDK logs as loadAd is called. */
    private static long adLogs(String message) {
        // ShadowLog keeps messages for the whole test, so counts are cumulative from launch, and
        // only exact matches under the "Ads" tag count.
        return ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.equals(message)).count();
    }

    private void assertLabel(Activity activity, int label, int colour) {
        assertEquals(app.getString(label), text(activity, R.id.btn_setting));
        Button setting = activity.findViewById(R.id.btn_setting);
        // The setting button's background must be a plain ColorDrawable, or this cast fails.
        assertEquals(app.getColor(colour), ((ColorDrawable) setting.getBackground()).getColor());
    }

    /**
     * The lock counts as on when the button shows the enable label in the pressed colour,
     * "activekey" is "active", and MyService is among the started services.
     */
    private void assertLockOn(Activity activity) {
        assertLabel(activity, R.string.enable, R.color.press);
        assertEquals("active", prefs.getString("activekey", null));
        ComponentName service = new ComponentName(app, MyService.class);
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> service.equals(i.getComponent())));
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Registered receivers get broadcasts through the main looper, so idling it makes them run
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertLockScreenStarted() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenAppActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from a receiver's non-activity context requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private LockScreenAppActivity lockScreen() {
        return Robolectric.buildActivity(LockScreenAppActivity.class, new Intent(app, LockScreenAppActivity.class))
                .setup().get();
    }

    @Test
    public void opensFromLauncherWithDefaultPhraseAndAds() {
        SetVoiceLockActivity activity = launch().get();
        assertEquals("hello", text(activity, R.id.showText));
        assertEquals(app.getString(R.string.disable), text(activity, R.id.btn_setting));
        // Launch is expected to make two ad requests and set up one interstitial.
        assertEquals(2, adLogs("Starting ad request."));
        assertEquals(1, adLogs("Using InterstitialAdManager from the client jar."));
    }

    @Test
    public void recordsPhraseAndSavesItOnPause() {
        // With activity checking on, an intent nothing handles throws ActivityNotFoundException,
        // which drives the toast path.
        shadowOf(app).checkActivities(true);
        ActivityController<SetVoiceLockActivity> controller = launch();
        SetVoiceLockActivity activity = controller.get();
        activity.findViewById(R.id.micImg).performClick();
        assertEquals("Opps! Your device doesn't support Speech to Text", ShadowToast.getTextOfLatestToast());
        assertEquals("hello", text(activity, R.id.showText));

        // Checking off lets the recognizer intent be recorded instead of failing.
        shadowOf(app).checkActivities(false);
        speak(activity, "open sesame");
        // The phrase is saved on pause. The second pause follows a mic click with no result
        // delivered and must not overwrite it, so a fresh launch still shows "open sesame".
        controller.pause().resume();
        activity.findViewById(R.id.micImg).performClick();
        controller.pause().stop();
        assertEquals("open sesame", text(launch().get(), R.id.showText));
    }

    @Test
    public void storeButtonsOpenMarketAndLoadAnotherAd() {
        SetVoiceLockActivity activity = launch().get();
        activity.findViewById(R.id.btnRateUs).performClick();
        assertEquals("market://details?id=com.evnonia.voicescreenlocker",
                shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.btnGetMore).performClick();
        assertEquals("market://search?q=pub:Example Publisher", shadowOf(activity).getNextStartedActivity().getDataString());
        // Three interstitial setups in all: one at launch plus one per store button.
        assertEquals(3, adLogs("Using InterstitialAdManager from the client jar."));
    }

    @Test
    public void firstEnableAsksForBackupPinThenStartsLock() {
        SetVoiceLockActivity activity = launch().get();
        // With no backup PIN stored, enabling first asks for one through a toast and a screen
        // started for a result.
        activity.findViewById(R.id.btn_setting).performClick();
        assertEquals(app.getString(R.string.toast_set_password_message), ShadowToast.getTextOfLatestToast());
        IntentForResult pinRequest = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled answer from the PIN screen must leave the lock off.
        shadowOf(activity).receiveResult(pinRequest.intent, Activity.RESULT_CANCELED, null);
        assertNull(prefs.getString("activekey", null));
        // The real PIN screen is run on the same request intent and its result code passed back,
        // so both sides must agree on RESULT_OK.
        SetBackupPinActivity pinScreen = Robolectric.buildActivity(SetBackupPinActivity.class, pinRequest.intent)
                .setup().get();
        ((TextView) pinScreen.findViewById(R.id.pinText)).setText("1234");
        pinScreen.findViewById(R.id.btnSavePin).performClick();
        assertTrue(pinScreen.isFinishing());
        shadowOf(activity).receiveResult(pinRequest.intent, shadowOf(pinScreen).getResultCode(), null);
        assertLockOn(activity);
    }

    @Test
    public void enableWithSavedPinStartsLockAtOnce() {
        EPreferences.getInstance(app).setPreferencesStr("backup_code", "1234");
        SetVoiceLockActivity activity = launch().get();
        activity.findViewById(R.id.btn_setting).performClick();
        // With a PIN already stored, enabling starts no PIN screen and turns the lock on directly.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertLockOn(activity);
    }

    @Test
    public void disableStopsLockFromSavedActiveState() {
        // Seeding "activekey" checks that the settings screen restores its pressed label from
        // storage at launch.
        prefs.edit().putString("activekey", "active").commit();
        SetVoiceLockActivity activity = launch().get();
        assertLabel(activity, R.string.enable, R.color.press);
        activity.findViewById(R.id.btn_setting).performClick();
        // Disabling must stop MyService, mark the state "deactive", write "sign_up" as "false" and
        // return the button to the disable label and unpressed colour.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("deactive", prefs.getString("activekey", null));
        assertEquals("false", prefs.getString("sign_up", null));
        assertLabel(activity, R.string.disable, R.color.un_press);
    }

    @Test
    public void backupPinReplacesOldOneAndRefusesEmpty() {
        EPreferences pins = EPreferences.getInstance(app);
        pins.setPreferencesStr("backup_code", "1111");
        // Built without an intent, the field starts empty, so the first click tests the refusal
        // while the old PIN "1111" survives.
        SetBackupPinActivity pinScreen = Robolectric.buildActivity(SetBackupPinActivity.class).setup().get();
        pinScreen.findViewById(R.id.btnSavePin).performClick();
        assertEquals(app.getString(R.string.toast_empty_pin), ShadowToast.getTextOfLatestToast());
        assertEquals("1111", pins.getPreferencesStr("backup_code", null));
        ((TextView) pinScreen.findViewById(R.id.pinText)).setText("2222");
        pinScreen.findViewById(R.id.btnSavePin).performClick();
        assertEquals("2222", pins.getPreferencesStr("backup_code", null));
        assertEquals(Activity.RESULT_OK, shadowOf(pinScreen).getResultCode());
    }

    @Test
    public void startLockScreenRunsServiceThatLocksOnScreenOffUntilStopped() {
        Intent start = new Intent().setClassName(app, StartLockScreen.class.getName());
        // StartLockScreen must finish itself right after starting the service.
        assertTrue(Robolectric.buildActivity(StartLockScreen.class, start).setup().get().isFinishing());
        Intent service = shadowOf(app).getNextStartedService();
        // The service is built from the intent it was started with; create() registers the screen
        // receiver.
        ServiceController<MyService> controller = Robolectric.buildService(MyService.class, service).create();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertLockScreenStarted();
        broadcast(Intent.ACTION_SCREEN_ON);
        // Screen on must not start anything.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Destroying the service unregisters its receiver, so the next screen off is ignored.
        controller.destroy();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void screenOffDoesNotLockDuringCall() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and off-hook calls both suppress locking; only the idle state lets the lock
        // screen start.
        for (int state : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
            shadowOf(telephony).setCallState(state);
            // onReceive is called directly, skipping registration and looper delivery.
            new LockScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        new LockScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertLockScreenStarted();
    }

    @Test
    public void bootCompletedLocksThroughManifestReceiver() {
        // No service runs here, so the boot broadcast must reach a receiver declared in the
        // manifest.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertLockScreenStarted();
    }

    @Test
    public void spokenSavedPhraseUnlocks() {
        app.getSharedPreferences("mic", Context.MODE_PRIVATE).edit().putString("micKey", "open sesame").commit();
        LockScreenAppActivity activity = lockScreen();
        // A near miss is rejected with the mismatch toast. Adding a candidate that differs only in
        // case then unlocks.
        speak(activity, "open sesami");
        assertEquals(app.getString(R.string.toast_phrase_mismatch), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        speak(activity, "open sesami", "Open Sesame");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backupPinUnlocksAndWrongOneOrBackDoesNot() {
        EPreferences.getInstance(app).setPreferencesStr("backup_code", "1234");
        LockScreenAppActivity activity = lockScreen();
        // Back must not finish the activity, which the first pass of the loop checks.
        activity.onBackPressed();
        // Before each next entry the loop asserts the screen is still open, so the empty and wrong
        // PINs keep it open and only "1234" finishes it. The latest toast therefore still comes
        // from "4321".
        for (String entered : new String[] {"", "4321", "1234"}) {
            assertFalse(activity.isFinishing());
            ((TextView) activity.findViewById(R.id.pinText)).setText(entered);
            activity.findViewById(R.id.btnUnlock).performClick();
        }
        assertEquals(app.getString(R.string.toast_wrong_pin), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
