package com.dorredex.zumzum.idreamsky;

import android.app.Activity;
import android.util.Log;

import java.io.InputStream;
import java.util.Vector;

/**
 * The game's MIDlet. One game thread runs Game.init and then a frame every TICK ms:
 * key bookkeeping, Game.process, a redraw. Each frame, and each lifecycle call into Game, holds
 * the lock of Z.class, so a host step that holds it too is never cut by a frame.
 *
 * A new Activity (a relaunch) makes a new Z: it takes over self and the view, and the running
 * game thread carries on.
 */
public class Z extends MIDlet
{
	private static final String DEBUG_TAG = "Z";

	public static Z self = null;
	public static ScreenCanvas libCanvas = null;

	/**
	 * The game runs while true; Exit sets it false and the app closes.
	 */
	public static boolean isActive = true;

	/**
	 * ms per frame; the game's timers count down by it.
	 */
	public static final int TICK = 50;

	/**
	 * ms a start-up screen stays.
	 */
	public static final int SPLASH = 1000;

	public static String strVersion = "";

	/**
	 * Frames a direction key has been held.
	 */
	public static int needRepeatKey = 0;

	public static long oldTime = 0;

	private static Thread gameThread = null;
	private static volatile boolean running = false;
	private static volatile boolean sized = false;

	/**
	 * The Activities of every Z made; Exit closes them all.
	 */
	private static final Vector activities = new Vector();

	private static String lastError = null;

	public Z()
	{
		super();
		self = this;
		if (libCanvas == null) {
			libCanvas = new ScreenCanvas();
		}
		String v = getAppProperty("MIDlet-Version");
		if (v != null) {
			strVersion = v;
		}
		if (activity != null) {
			activities.addElement(activity);
		}
	}

	// ---------------------------------------------------------------- lifecycle

	public void onCreate()
	{
		self = this;
		super.onCreate();
	}

	public void onStart()
	{
		startGame();
	}

	public void onResume()
	{
		synchronized (Z.class) {
			Game.pauseGamefromStartApp();
		}
	}

	public void onPause()
	{
		synchronized (Z.class) {
			Game.pauseGame();
			X.keysLost();
		}
	}

	/**
	 * AppCtrl forwards every Activity's destroy to the current MIDlet: only the destruction of
	 * this Z's own Activity saves, releases the game and stops its thread.
	 */
	public void onDestroy()
	{
		if (activity == null || !activity.isDestroyed()) {
			return;
		}
		super.onDestroy();
		activities.removeElement(activity);

		Thread t = gameThread;
		running = false;
		if (t != null && t != Thread.currentThread()) {
			// A caller holding the lock would keep the thread from ending its frame: it stops
			// at its next frame instead.
			if (!Thread.holdsLock(Z.class)) {
				try {
					t.join(2000);
				} catch (InterruptedException e) {
				}
			}
		}
		synchronized (Z.class) {
			Game.saveOptions();
			Game.deinit();
		}
	}

	/**
	 * Starts the game thread unless one runs already.
	 */
	private static void startGame()
	{
		synchronized (activities) {
			if (gameThread != null && gameThread.isAlive()) {
				if (running || Thread.holdsLock(Z.class)) {
					return;
				}
				// The last game is stopping (its Activity was destroyed): it ends at its next
				// frame, and only then does a new one start.
				try {
					gameThread.join();
				} catch (InterruptedException e) {
				}
			}
			isActive = true;
			running = true;
			gameThread = new Thread(new Runnable() {
				public void run() {
					runGame();
				}
			}, "game");
			gameThread.start();
		}
	}

	// ---------------------------------------------------------------- game thread

	private static void runGame()
	{
		try {
			X.initStrings(null, 0);
			// the view's real size, if it comes soon
			for (int i = 0; i < 50 && !sized && running; i++) {
				sleep(20);
			}
			if (running) {
				Game.init();
			}
		} catch (Throwable t) {
			Log.e(DEBUG_TAG, "init failed", t);
		}

		while (running && isActive) {
			long start = System.currentTimeMillis();
			synchronized (Z.class) {
				if (!running) {
					break;
				}
				try {
					libCanvas.tickStart();
					Game.process();
					libCanvas.tickProcessed();
					libCanvas.redraw();
				} catch (Throwable t) {
					String s = String.valueOf(t);
					if (!s.equals(lastError)) {
						lastError = s;
						Log.e(DEBUG_TAG, "frame failed", t);
					}
				} finally {
					libCanvas.tickEnd();
				}
			}
			long rest = TICK - (System.currentTimeMillis() - start);
			sleep(rest > 0 ? rest : 1);
		}

		// Exit: close every Activity of the app.
		if (running && !isActive) {
			running = false;
			for (int i = 0; i < activities.size(); i++) {
				final Activity a = (Activity) activities.elementAt(i);
				a.runOnUiThread(new Runnable() {
					public void run() {
						if (!a.isFinishing()) {
							a.finish();
						}
					}
				});
			}
		}
	}

	public static void sleep(long ms)
	{
		if (ms <= 0) {
			return;
		}
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Collects, then sleeps.
	 */
	public static void sleepGC(long ms)
	{
		System.gc();
		sleep(ms);
	}

	// ---------------------------------------------------------------- view events

	public void paint(Graphics g)
	{
		if (libCanvas != null) {
			libCanvas.paint(g);
		}
	}

	public void sizeChanged(int w, int h)
	{
		synchronized (Z.class) {
			libCanvas.sizeChanged(w, h);
			sized = true;
		}
	}

	public void keyPressed(int keyCode)
	{
		synchronized (Z.class) {
			libCanvas.keyPressed(keyCode);
		}
	}

	public void keyReleased(int keyCode)
	{
		synchronized (Z.class) {
			libCanvas.keyReleased(keyCode);
		}
	}

	public void pointerPressed(int x, int y)
	{
		synchronized (Z.class) {
			libCanvas.pointerPressed(x, y);
		}
	}

	public void pointerDragged(int x, int y)
	{
		synchronized (Z.class) {
			libCanvas.pointerDragged(x, y);
		}
	}

	public void pointerReleased(int x, int y)
	{
		synchronized (Z.class) {
			libCanvas.pointerReleased(x, y);
		}
	}

	public void onSensorChanged(int sensor, float[] values)
	{
		synchronized (Z.class) {
			libCanvas.sensorChanged(sensor, values);
		}
	}

	// ---------------------------------------------------------------- platform

	/**
	 * An asset (a leading '/' is dropped); null if missing.
	 */
	public static InputStream getResourceAsStream(String name)
	{
		return X.getResourceAsStream(name);
	}

	/**
	 * The SMS centre's number where the platform tells it, else null.
	 */
	public static String getSmsc()
	{
		return System.getProperty("wireless.messaging.sms.smsc");
	}
}
