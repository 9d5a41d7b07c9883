package com.dorredex.zumzum.idreamsky;

import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.util.Log;

/**
 * Text messages for the SMS score and extra-life options.
 */
class SMSHandler
{
	private static final String TAG = "SMSHandler";

	/**
	 * True when the device has telephony and an SmsManager.
	 */
	static boolean isSupported()
	{
		try {
			if (!AppCtrl.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
				return false;
			return SmsManager.getDefault() != null;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Hands the text to the platform. Returns whether it went: false for an empty number or any
	 * error (no permission, no service).
	 */
	static boolean sendMessage(String number, String text)
	{
		if (number == null || number.trim().length() == 0)
			return false;
		try {
			SmsManager.getDefault().sendTextMessage(number.trim(), null, text, null, null);
			Log.i(TAG, "sent to " + number);
			return true;
		} catch (Throwable e) {
			Log.e(TAG, "send failed: " + e);
			return false;
		}
	}
}
