/*
 * Connects Android activity lifecycle calls to a MIDlet created by reflection from the class Z in
 * this package. The activity and the MIDlet live in static fields; onCreate builds the MIDlet, and
 * every later callback except onStop forwards only when it exists.
 */
package com.dorredex.zumzum.idreamsky;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

public class AppCtrl 
{



	private final String DEBUG_TAG = "STARTER_CLS";
	public static MIDlet midlet = null;
	public static Activity context = null;

	public AppCtrl(Activity activity) {
		if (activity == null) throw new RuntimeException("activity == null, sex impossible 8-(");
		context = activity;
		midlet = null;
	}

	public void onCreate() {
		
		// The constructor nulls midlet, so each new AppCtrl builds a fresh MIDlet here, e.g.
		// com.dorredex.zumzum.idreamsky.Z.
		if (midlet == null) {
			try {
				String strFullMidletName = AppCtrl.class.getPackage().getName() + ".Z";
				Log.i(DEBUG_TAG, "Starting " + strFullMidletName + "...");
				Class<?> midletClass = Class.forName(strFullMidletName);
				midlet = (MIDlet)midletClass.newInstance();
				if (midlet == null) {
					throw new Exception("midlet is null");
				}
			} catch (Exception exc) {
				Log.e(DEBUG_TAG, "main MIDlet is not found!");
				exc.printStackTrace();
				// On failure the MIDlet stays null, so the other callbacks do nothing.
				return;
			}
		}
		
		midlet.onCreate();
	}

	public void onDestroy() {
		if (midlet != null) midlet.onDestroy();
	}

	public void onStart() {
		if (midlet != null) midlet.onStart();
	}

	public void onResume() {
		if (midlet != null) midlet.onResume();
	}

	public void onStop() {
	}

	public void onPause() {
		if (midlet != null) midlet.onPause();
	}

	/**
	 * Pauses the caller 50 ms after requesting collection and ignores interruption.
	 */
	public final static void gc() {
		System.gc();
		try {
			Thread.sleep(50);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Case-insensitive match on model or product; any exception gives false.
	 */
	public final static boolean isODROID() {
		try {
			final String ODROID = "odroid";
			return Build.MODEL.toLowerCase().contains(ODROID)
					|| Build.PRODUCT.toLowerCase().contains(ODROID);
		} catch (Exception x) {
		}
		return false;
	}
}
