package mobi.lanbeno;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Keeps the URL-decoded "referrer" extra of a broadcast in private preferences for getReferrer.
 */
public class ReferrerReceiver extends BroadcastReceiver {
	// Values for storage of Referrer value in preferences
	private static final String PREFS_FILE_NAME = "ReferralParamsFile";
	private static final String PREFS_KEY       = "ReferrerKey";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The referrer value is passed as a String extra with the key "referrer".

		// Probe the extras; an unreadable bundle throws here and the intent is ignored.
		try {
			Bundle extras = intent.getExtras();
			if (extras != null) extras.containsKey(null);

		} catch (Exception e) {
			return;
		}

		String referrerString = intent.getStringExtra("referrer");
		// A missing or empty referrer leaves any stored value unchanged.
		if (referrerString == null || referrerString.length() == 0) {
			return;
		}

		try {
			// For example "utm_source%3Dapp" becomes "utm_source=app".
			referrerString = URLDecoder.decode(referrerString, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return;
		}

		// Store the value for later retrieval
		storeReferrer(context, referrerString);
	}

	// Store a referrer string in the apps preference store.
	public static void storeReferrer(Context context, String referrerString) {
		SharedPreferences storage = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();
		editor.putString(PREFS_KEY, referrerString);
		editor.commit();
	}

	// Retrieve the stored referrer value.
	public static String getReferrer() {
		// Requires a current Unity activity; its application context reaches the same preferences
		// file.
		Activity _act = UnityPlayer.currentActivity;
		Context context = _act.getApplicationContext();
		
		SharedPreferences storage = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		// Empty string when nothing has been stored.
		return storage.getString(PREFS_KEY, "");
	}
}
