package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.evnonia.voicescreenlocker.lock.LockScreenAppActivity;

/**
 * Brings up the lock activity on screen-off and at boot. Screen-off launches are skipped while a
 * call is ringing or active.
 */
public class LockScreenReceiver extends BroadcastReceiver {
	/**
	 * Static flags are shared across receiver instances but are lost if the process dies. isCall
	 * then resets to false.
	 */
	public static boolean wasScreenOn = true;
	public static boolean isCall = false;
	static final StateListener phoneStateListener = new StateListener();

	@Override
	public void onReceive(Context context, Intent intent) {

		// Each broadcast listens again with the one shared call-state listener, which replaces its
		// registration rather than adding another.
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		// Screen-off is checked first. During a call both screen branches are skipped, but the
		// boot branch still runs.
		if ((isCall == false)
				&& intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			wasScreenOn = false;
			// create new intent when screen off
			Intent i = new Intent(context, LockScreenAppActivity.class);
			// requires FLAG_ACTIVITY_NEW_TASK or it won't launch
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);

		} else if (isCall == false && intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			wasScreenOn = true;

			// This intent is built but never started, so screen-on only updates wasScreenOn.
			Intent i = new Intent(context, LockScreenAppActivity.class);
			// requires FLAG_ACTIVITY_NEW_TASK or it won't launch
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
		} else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

			Intent i = new Intent(context, LockScreenAppActivity.class);
			// requires FLAG_ACTIVITY_NEW_TASK or it won't launch
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}

	}

	static class StateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			switch (state) {
			// Both ringing and off-hook count as a call, which suppresses locking until the phone
			// returns to idle.
			case TelephonyManager.CALL_STATE_RINGING:
				isCall = true;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				isCall = true;
				break;

			case TelephonyManager.CALL_STATE_IDLE:
				isCall = false;
				break;
			}
		}
	};
}
