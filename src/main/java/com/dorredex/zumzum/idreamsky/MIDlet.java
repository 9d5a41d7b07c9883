package com.dorredex.zumzum.idreamsky;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * J2ME MIDlet stand-in. AppCtrl forwards the Activity's lifecycle here; MidletView forwards
 * drawing, resizes, keys, touches and sensor readings. The Activity is the one current when the
 * object was built (AppCtrl.context).
 */
public abstract class MIDlet
{
	private static final String DEBUG_TAG = "MIDlet";

	/**
	 * The view of the newest MIDlet; redraws invalidate it.
	 */
	static MidletView currentView = null;

	/**
	 * The view registered for the accelerometer and the manager it is registered with; a newer
	 * MIDlet moves the registration to its own view.
	 */
	private static MidletView sensorView = null;
	private static SensorManager sensorManager = null;

	/**
	 * Attributes of asset app.jad, read once.
	 */
	private static Hashtable appProperties = null;

	protected final Activity activity;

	protected MidletView view = null;

	protected MIDlet()
	{
		activity = AppCtrl.context;
	}

	/**
	 * Puts a new MidletView on the Activity, makes this MIDlet its receiver and registers the view
	 * for the accelerometer when the device has one.
	 */
	public void onCreate()
	{
		view = new MidletView(AppCtrl.context);
		MidletView.midlet = this;
		currentView = view;
		AppCtrl.context.setContentView(view);
		view.requestFocus();

		try {
			SensorManager sm = (SensorManager) AppCtrl.context.getSystemService(Context.SENSOR_SERVICE);
			if (sm != null && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
				Game.isOrientationSensorAvailable = true;
				unregisterSensor();
				try {
					// Legacy API: MidletView is a SensorListener. Some hosts lack this path and
					// deliver readings by calling MidletView.onSensorChanged themselves.
					sm.registerListener(view, SensorManager.SENSOR_ACCELEROMETER);
					sensorManager = sm;
					sensorView = view;
				} catch (Throwable t) {
					Log.w(DEBUG_TAG, "accelerometer listener not registered: " + t);
				}
			}
		} catch (Throwable t) {
			Log.w(DEBUG_TAG, "no sensor service: " + t);
		}
	}

	public void onStart()
	{
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	/**
	 * Drops the sensor registration when this MIDlet's own Activity is the one destroyed.
	 */
	public void onDestroy()
	{
		if (activity != null && activity.isDestroyed() && sensorView == view) {
			unregisterSensor();
		}
	}

	private static void unregisterSensor()
	{
		if (sensorManager != null && sensorView != null) {
			try {
				sensorManager.unregisterListener(sensorView);
			} catch (Throwable t) {
			}
		}
		sensorManager = null;
		sensorView = null;
	}

	public abstract void paint(Graphics g);

	public void sizeChanged(int w, int h)
	{
	}

	public void keyPressed(int keyCode)
	{
	}

	public void keyReleased(int keyCode)
	{
	}

	public void pointerPressed(int x, int y)
	{
	}

	public void pointerDragged(int x, int y)
	{
	}

	public void pointerReleased(int x, int y)
	{
	}

	public void onSensorChanged(int sensor, float[] values)
	{
	}

	/**
	 * An attribute of the application, from asset app.jad (lines "Key: value"); null if absent.
	 */
	public static String getAppProperty(String key)
	{
		if (key == null) {
			return null;
		}
		synchronized (MIDlet.class) {
			if (appProperties == null) {
				if (AppCtrl.context == null) {
					return null;
				}
				appProperties = readJad("app.jad");
			}
		}
		return (String) appProperties.get(key);
	}

	private static Hashtable readJad(String name)
	{
		Hashtable table = new Hashtable();
		InputStream is = null;
		try {
			is = AppCtrl.context.getAssets().open(name);
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				int i = line.indexOf(':');
				if (i > 0) {
					table.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
				}
			}
		} catch (Exception e) {
			Log.w(DEBUG_TAG, "no " + name);
		} finally {
			try {
				if (is != null) is.close();
			} catch (Exception e) {
			}
		}
		return table;
	}
}
