package com.dorredex.zumzum.idreamsky;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.idreamsky.gamecenter.Contender;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The device for the game under Robolectric: launches Application as the launcher does, keeps the
 * main looper and its clock going with real time, draws the screen as a device refreshes it,
 * follows the activities the app starts or finishes, and delivers keys, touches, tilt and
 * game-center challenges. A step is done while holding Z.class, the lock the game thread takes per
 * tick, so a step never lands in the middle of a tick.
 */
class Device {

	static final int W = 320, H = 480;

	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	Bitmap screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
	private long lastDraw, lastClock;
	private int toastsSeen;

	Device() {
		ShadowLog.stream = System.out;
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// The sounds are WAV files copied out of the assets: their length comes from the header.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(wavMillis(ds), 0));
	}

	private static int wavMillis(DataSource ds) {
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			File file = new File((String) f.get(ds));
			return (int) Math.max(100, (file.length() - 44) * 1000 / 16000);
		} catch (Exception e) {
			return 1000;
		}
	}

	Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	void launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), Application.class);
		stack.add(Robolectric.buildActivity(Application.class, intent).setup());
		lastClock = System.currentTimeMillis();
	}

	/** Launches and answers the first screens: English, sound off; true once the main menu shows. */
	boolean toMenu() {
		launch();
		if (!until(() -> Game.fInit && Game.state == Game.STATE_FIRST_MULTILANG_MENU, 20000))
			return false;
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		if (!until(() -> Game.state == Game.STATE_SNDQUEST, 5000))
			return false;
		key(KeyEvent.KEYCODE_SOFT_LEFT);
		return until(() -> Game.state == Game.STATE_MENU, 5000);
	}

	/** Lets real time pass for the app: the looper runs, the screen refreshes, activities move. */
	void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			long now = System.currentTimeMillis();
			synchronized (Z.class) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastClock)));
				lastClock = now;
				follow();
				if (now - lastDraw >= 40) {
					draw();
					lastDraw = now;
				}
			}
			toasts();
			SystemClock.sleep(0);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end && !stack.isEmpty());
	}

	/** Pumps until the condition holds; false after timeout ms. */
	boolean until(BooleanSupplier cond, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end || stack.isEmpty())
				return false;
			pump(20);
		}
		return true;
	}

	private void toasts() {
		List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsSeen < shown.size(); toastsSeen++)
			System.out.println("TOAST: " + shadowOf(shown.get(toastsSeen)).getTextOfLatestToast());
	}

	/** Starts what the top activity started; drops what finished, the one below coming back. */
	private void follow() {
		Activity top = top();
		if (top == null)
			return;
		Intent next = shadowOf(top).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				System.out.println("ACTIVITY: start " + cls.getSimpleName());
				ActivityController<? extends Activity> old = stack.get(stack.size() - 1);
				old.pause();
				stack.add(Robolectric.buildActivity(cls, next).setup());
				old.stop();
			} catch (ClassNotFoundException e) {
				System.out.println("ACTIVITY: cannot start " + next);
			}
		} else if (top.isFinishing()) {
			ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
			System.out.println("ACTIVITY: finish " + top.getClass().getSimpleName());
			c.pause();
			if (!stack.isEmpty())
				stack.get(stack.size() - 1).restart().resume();
			c.stop().destroy();
		}
	}

	void draw() {
		Activity top = top();
		if (top == null)
			return;
		screen.eraseColor(0xFF000000);
		top.getWindow().getDecorView().draw(new Canvas(screen));
	}

	void shot(String name) {
		synchronized (Z.class) {
			draw();
		}
		File dir = new File("target/play");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			System.out.println("shot failed: " + e);
		}
	}

	void key(int code) {
		synchronized (Z.class) {
			Activity a = top();
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		pump(120);
	}

	private View touchView() {
		Activity a = top();
		return a instanceof Application ? a.findViewById(android.R.id.content) : a.getWindow().getDecorView();
	}

	private void touch(View v, int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	void tap(int x, int y) {
		synchronized (Z.class) {
			View v = touchView();
			touch(v, MotionEvent.ACTION_DOWN, x, y);
			touch(v, MotionEvent.ACTION_UP, x, y);
		}
		pump(120);
	}

	void drag(int x1, int y1, int x2, int y2) {
		View v;
		synchronized (Z.class) {
			v = touchView();
			touch(v, MotionEvent.ACTION_DOWN, x1, y1);
		}
		pump(60);
		for (int i = 1; i <= 8; i++) {
			synchronized (Z.class) {
				touch(v, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
			}
			pump(16);
		}
		synchronized (Z.class) {
			touch(v, MotionEvent.ACTION_UP, x2, y2);
		}
		pump(120);
	}

	/** The screen turns to w x h px, a change the app handles itself: the window is laid out anew. */
	void size(int w, int h) {
		synchronized (Z.class) {
			View v = top().getWindow().getDecorView();
			v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, w, h);
			screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		}
		pump(120);
	}

	/** An accelerometer reading in m/s2, as the sensor hands it to its listener. */
	void tilt(float x, float y) {
		synchronized (Z.class) {
			MidletView v = (MidletView) ((android.view.ViewGroup) top().findViewById(android.R.id.content)).getChildAt(0);
			v.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { x, y, 9.8f });
		}
		pump(120);
	}

	/** The game center starts challenge id: the SDK asks the delegate for its data, then starts it. */
	void challenge(String id) {
		synchronized (Z.class) {
			Application a = Application.instance;
			HashMap<String, String> info = a.mCallback.onChallengeCreate(id);
			System.out.println("CHALLENGE: " + id + " " + info);
			a.mCallback.onChallengeStart(id, new Contender(), info);
			follow();
		}
		pump(120);
	}

	/** Pauses and destroys every activity, top first, as a device does when the app goes away. */
	void finish() {
		while (!stack.isEmpty()) {
			ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
			synchronized (Z.class) {
				c.pause().stop().destroy();
			}
		}
	}
}
