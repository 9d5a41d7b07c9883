package com.dorredex.zumzum.idreamsky;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

/**
 * Utilities: key flags, settings and texts, 16.16 fixed point, random numbers, assets.
 */
public class X
{
	private static final String DEBUG_TAG = "X";

	// ---------------------------------------------------------------- keys

	public static boolean KeyUp = false;
	public static boolean KeyDown = false;
	public static boolean KeyLeft = false;
	public static boolean KeyRight = false;
	public static boolean KeyFire = false;
	public static boolean SoftLeft = false;
	public static boolean SoftRight = false;
	public static boolean KeyBack = false;
	public static boolean KeyMenu = false;
	public static boolean KeyStar = false;
	public static boolean KeyPound = false;
	public static boolean KeyZero = false;
	/**
	 * Set by the menu when the current touch scrolls it. It describes the touch, not a key, so
	 * releaseAll leaves it; a new touch clears it (ScreenCanvas).
	 */
	public static boolean KeyArrowPressed = false;

	public static final int KEY_LEFTSOFT = 1048560;
	public static final int KEY_RIGHTSOFT = 1048561;

	/**
	 * Key codes as MidletView sends them (fire, up, down, left, right, soft keys, back, menu), then
	 * the J2ME codes of star, pound and zero.
	 */
	private static final int[] KEY_CODES = {8, 1, 6, 2, 5, KEY_LEFTSOFT, KEY_RIGHTSOFT, 1048570, 1048571, 42, 35, 48};

	// Per key: held down now; released, its flag to be cleared after the next process; when a
	// held key acts again (0: only after its release).
	private static final boolean[] keyHeld = new boolean[KEY_CODES.length];
	private static final boolean[] keyReleased = new boolean[KEY_CODES.length];
	private static final long[] keyRepeatAt = new long[KEY_CODES.length];

	private static int keySlot(int code)
	{
		for (int i = 0; i < KEY_CODES.length; i++) {
			if (KEY_CODES[i] == code) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sets or clears the flag of a key code (the game uses it for the soft keys' touch areas).
	 */
	public static void setKey(int code, boolean pressed)
	{
		switch (code) {
		case 8: KeyFire = pressed; break;
		case 1: KeyUp = pressed; break;
		case 6: KeyDown = pressed; break;
		case 2: KeyLeft = pressed; break;
		case 5: KeyRight = pressed; break;
		case KEY_LEFTSOFT: SoftLeft = pressed; break;
		case KEY_RIGHTSOFT: SoftRight = pressed; break;
		case 1048570: KeyBack = pressed; break;
		case 1048571: KeyMenu = pressed; break;
		case 42: KeyStar = pressed; break;
		case 35: KeyPound = pressed; break;
		case 48: KeyZero = pressed; break;
		default: break;
		}
	}

	/**
	 * Clears every key flag. A key still held does not act again until it is released, unless
	 * setWaitForKey gives it a time.
	 */
	public static void releaseAll()
	{
		KeyUp = KeyDown = KeyLeft = KeyRight = KeyFire = false;
		SoftLeft = SoftRight = KeyBack = KeyMenu = false;
		KeyStar = KeyPound = KeyZero = false;
		for (int i = 0; i < keyRepeatAt.length; i++) {
			keyRepeatAt[i] = 0;
		}
	}

	/**
	 * After an action: the held key acts again only once released.
	 */
	public static void setWaitForKey(int code)
	{
		int i = keySlot(code);
		if (i >= 0) {
			keyRepeatAt[i] = 0;
		}
	}

	/**
	 * After an action: the key, if still held, acts again after ms milliseconds.
	 */
	public static void setWaitForKey(int code, int ms)
	{
		int i = keySlot(code);
		if (i >= 0) {
			keyRepeatAt[i] = keyHeld[i] ? System.currentTimeMillis() + (ms > 0 ? ms : 1) : 0;
		}
	}

	/**
	 * A key of the device went down or up (ScreenCanvas). A press sets the flag at once; a
	 * release leaves it for the next process (keyTickEnd clears it), so a press and release
	 * between two frames is still seen once.
	 */
	static void keyEvent(int code, boolean pressed)
	{
		int i = keySlot(code);
		if (i < 0) {
			return;
		}
		if (pressed) {
			// the device's auto-repeat presses are ignored while the key is down
			if (!keyHeld[i]) {
				keyHeld[i] = true;
				keyReleased[i] = false;
				keyRepeatAt[i] = 0;
				setKey(code, true);
			}
		} else if (keyHeld[i]) {
			keyHeld[i] = false;
			keyReleased[i] = true;
			keyRepeatAt[i] = 0;
		}
	}

	/**
	 * Before process: held keys whose wait ran out act again; Z.needRepeatKey counts the frames a
	 * direction key has been held.
	 */
	static void keyTickStart()
	{
		long now = System.currentTimeMillis();
		boolean direction = false;
		for (int i = 0; i < KEY_CODES.length; i++) {
			if (keyHeld[i]) {
				if (keyRepeatAt[i] != 0 && now >= keyRepeatAt[i]) {
					keyRepeatAt[i] = 0;
					setKey(KEY_CODES[i], true);
				}
				// slots 1..4: up, down, left, right
				if (i >= 1 && i <= 4) {
					direction = true;
				}
			}
		}
		Z.needRepeatKey = direction ? Z.needRepeatKey + 1 : 0;
	}

	/**
	 * After process: the flags of keys released since the last frame are cleared. Returns whether
	 * any was.
	 */
	static boolean keyTickEnd()
	{
		boolean released = false;
		for (int i = 0; i < KEY_CODES.length; i++) {
			if (keyReleased[i]) {
				keyReleased[i] = false;
				setKey(KEY_CODES[i], false);
				released = true;
			}
		}
		return released;
	}

	/**
	 * Forgets which keys are down (the Activity lost the keys, e.g. on pause).
	 */
	static void keysLost()
	{
		for (int i = 0; i < KEY_CODES.length; i++) {
			if (keyHeld[i]) {
				keyHeld[i] = false;
				keyReleased[i] = true;
			}
			keyRepeatAt[i] = 0;
		}
	}

	// ---------------------------------------------------------------- settings and texts

	/**
	 * Settings plus the current language's texts.
	 */
	public static Hashtable items = new Hashtable();

	/**
	 * Codes of the languages (key "languages"); null when there are fewer than two.
	 */
	public static String[] strLanguage = null;

	public static String getProperty(String key)
	{
		if (key == null) {
			return null;
		}
		return (String) items.get(key);
	}

	public static int getProperty(String key, int def)
	{
		String s = getProperty(key);
		if (s == null) {
			return def;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static boolean getProperty(String key, boolean def)
	{
		String s = getProperty(key);
		if (s == null) {
			return def;
		}
		s = s.trim();
		if (s.equalsIgnoreCase("true") || s.equals("1")) {
			return true;
		}
		if (s.equalsIgnoreCase("false") || s.equals("0")) {
			return false;
		}
		return def;
	}

	/**
	 * Puts asset settings.txt (or the asset named, when not null) into items, then the texts of
	 * language lang (lang_CODE.txt, CODE from the key "languages"). Nothing is removed first.
	 */
	public static void initStrings(String name, int lang)
	{
		loadProperties(name != null ? name : "settings.txt");

		String[] codes = null;
		String list = getProperty("languages");
		if (list != null) {
			Vector v = new Vector();
			String[] parts = SplitValue(list, ',');
			for (int i = 0; i < parts.length; i++) {
				String code = parts[i].trim();
				if (code.length() > 0) {
					v.addElement(code);
				}
			}
			codes = new String[v.size()];
			v.copyInto(codes);
		}
		strLanguage = (codes != null && codes.length > 1) ? codes : null;

		if (codes != null && codes.length > 0) {
			if (lang < 0 || lang >= codes.length) {
				lang = 0;
			}
			loadProperties("lang_" + codes[lang] + ".txt");
		}
	}

	private static void loadProperties(String asset)
	{
		InputStream is = getResourceAsStream(asset);
		if (is == null) {
			Log.w(DEBUG_TAG, "no " + asset);
			return;
		}
		try {
			Reader r = new InputStreamReader(is, "UTF-8");
			Properties p = new Properties();
			p.load(r);
			for (Enumeration e = p.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				items.put(key, p.getProperty(key));
			}
		} catch (Exception e) {
			Log.w(DEBUG_TAG, "bad " + asset + ": " + e);
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	// ---------------------------------------------------------------- hidden values

	// Names the code hides from a reader: not shipped, the arrays hold nothing.
	static final byte[] str_b1Vendor = {};
	static final byte[] str_b2NoUse1 = {};
	static final byte[] str_b3NoUse2 = {};
	static final byte[] str_b4Platform = {};
	static final byte[] str_b5Version = {};
	static final byte[] str_b6NoUse3 = {};
	static final byte[] str_b7JarSize = {};
	static final byte[] str_b8JarURL = {};
	static final byte[] str_b9NoUse4 = {};
	static final byte[] str_baMANIFEST_Path = {};
	static final byte[] str_bbFileSlash = {};
	static final byte[] str_httpSlash = {};
	static final byte[] str_httpsSlash = {};

	/**
	 * The hidden settings are not shipped: decodes nothing.
	 */
	static byte[] hexToBytes(String str, int key, boolean flag)
	{
		return new byte[0];
	}

	// ---------------------------------------------------------------- fixed point 16.16

	public static int intToFP(int i)
	{
		return i << 16;
	}

	public static int toInt(int fp)
	{
		return fp >> 16;
	}

	public static int mul(int a, int b)
	{
		return (int) (((long) a * (long) b) >> 16);
	}

	public static int div(int a, int b)
	{
		if (b == 0) {
			return a >= 0 ? Integer.MAX_VALUE : Integer.MIN_VALUE;
		}
		return (int) (((long) a << 16) / b);
	}

	/**
	 * Square root of a fixed-point value, in fixed point; 0 for values <= 0.
	 */
	public static int sqrt(int fp)
	{
		if (fp <= 0) {
			return 0;
		}
		long v = ((long) fp) << 16;
		long r = (long) Math.sqrt((double) v);
		while (r * r > v) r--;
		while ((r + 1) * (r + 1) <= v) r++;
		return (int) r;
	}

	/**
	 * Sine of an angle in degrees, in fixed point.
	 */
	public static int sinA(int deg)
	{
		return (int) Math.round(Math.sin(Math.toRadians(deg)) * 65536.0);
	}

	/**
	 * Cosine of an angle in degrees, in fixed point.
	 */
	public static int cosA(int deg)
	{
		return (int) Math.round(Math.cos(Math.toRadians(deg)) * 65536.0);
	}

	// ---------------------------------------------------------------- random

	public static Random rnd = new Random();

	/**
	 * 0..n-1; 0 when n <= 0.
	 */
	public static int getRnd(int n)
	{
		if (n <= 0) {
			return 0;
		}
		return rnd.nextInt(n);
	}

	/**
	 * A random positive number.
	 */
	public static int getRandomDelay()
	{
		return 1 + rnd.nextInt(0x3FFFFFFF);
	}

	public static int timeDelay = getRandomDelay();

	public static boolean isCheatOn = false;

	/**
	 * A third of the screen width (Game.init sets it).
	 */
	public static int scrPer3 = 0;

	// ---------------------------------------------------------------- strings and assets

	/**
	 * Splits at every separator; empty fields are kept ("a,,b" gives "a", "", "b").
	 */
	public static String[] SplitValue(String str, char sep)
	{
		if (str == null) {
			return new String[0];
		}
		Vector v = new Vector();
		int start = 0;
		int pos;
		while ((pos = str.indexOf(sep, start)) >= 0) {
			v.addElement(str.substring(start, pos));
			start = pos + 1;
		}
		v.addElement(str.substring(start));
		String[] ret = new String[v.size()];
		v.copyInto(ret);
		return ret;
	}

	/**
	 * The bytes of asset pack/name; an empty array when it is missing.
	 */
	public static byte[] getFileFromPack(String pack, String name)
	{
		InputStream is = getResourceAsStream(pack + "/" + name);
		if (is == null) {
			return new byte[0];
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			return bos.toByteArray();
		} catch (Exception e) {
			return new byte[0];
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Opens an asset (a leading '/' is dropped); null when it is missing.
	 */
	public static InputStream getResourceAsStream(String path)
	{
		if (path == null || AppCtrl.context == null) {
			return null;
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (path.length() == 0) {
			return null;
		}
		try {
			return AppCtrl.context.getAssets().open(path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads a line ending in '\n' (a '\r' is dropped); null at the end of the stream. The bytes
	 * are UTF-8 when utf8, else one char each.
	 */
	public static String readLine(DataInputStream dis, boolean utf8) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		boolean any = false;
		while (true) {
			int b;
			try {
				b = dis.readUnsignedByte();
			} catch (EOFException e) {
				break;
			}
			any = true;
			if (b == '\n') {
				break;
			}
			if (b != '\r') {
				bos.write(b);
			}
		}
		if (!any) {
			return null;
		}
		return new String(bos.toByteArray(), utf8 ? "UTF-8" : "ISO-8859-1");
	}
}
