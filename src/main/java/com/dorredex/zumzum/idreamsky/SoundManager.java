package com.dorredex.zumzum.idreamsky;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * The game's sounds. A name such as "/maintheme" is the asset "maintheme.wav" (the leading "/" is
 * dropped). MediaPlayer takes a file path, so each asset is copied once to the cache folder and
 * played from there. One sound plays at a time: a new play replaces the current one.
 * Errors are logged and swallowed; a missing sound just stays silent.
 */
public class SoundManager
{
	private static final String TAG = "SoundManager";

	/** The Options switch: while false, play does nothing. */
	public static boolean SoundIsOn = true;

	private String[] names;
	private boolean[] copied;
	// Per-sound priority (setPriority). All equal by default, so any sound may replace another.
	private int[] priority;

	private MediaPlayer player = null;
	private int current = -1;

	/**
	 * type (setting SMTYPE) picks the player kind on the J2ME side; there is one kind here.
	 */
	public SoundManager(String[] names, int type)
	{
		this.names = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			String s = names[i];
			if (s.startsWith("/"))
				s = s.substring(1);
			this.names[i] = s;
		}
		copied = new boolean[names.length];
		priority = new int[names.length];
	}

	/**
	 * Setting SP: priorities per sound index, comma separated ("2,0,0,1,..."). While a sound of
	 * higher priority plays, a request for a lower one is dropped. null (setting absent) or a
	 * malformed list leaves the priorities as they are.
	 */
	public synchronized void setPriority(String sp)
	{
		if (sp == null || sp.length() == 0)
			return;
		try {
			int[] p = new int[priority.length];
			String[] v = sp.split(",");
			for (int i = 0; i < v.length && i < p.length; i++)
				p[i] = Integer.parseInt(v[i].trim());
			priority = p;
		} catch (Exception e) {
			Log.w(TAG, "bad priority list: " + sp);
		}
	}

	/**
	 * loop -1 repeats until stop; any other value plays once.
	 */
	public synchronized void play(int index, int loop)
	{
		if (!SoundIsOn || index < 0 || index >= names.length)
			return;
		try {
			if (player != null && current >= 0 && player.isPlaying()
					&& priority[index] < priority[current])
				return;
			release(true);

			String path = getFile(index);
			if (path == null)
				return;

			MediaPlayer mp = new MediaPlayer();
			player = mp;
			current = index;
			mp.setDataSource(path);
			mp.setLooping(loop == -1);
			mp.prepare();
			mp.start();
			Log.i(TAG, "play " + names[index] + " loop " + loop);
		} catch (Throwable e) {
			Log.e(TAG, "play " + names[index] + " failed: " + e);
			release(false);
		}
	}

	public synchronized void stop()
	{
		release(true);
	}

	/**
	 * Whether the current sound is still playing (false once a single play has ended).
	 */
	public synchronized boolean isPlayed()
	{
		try {
			return player != null && player.isPlaying();
		} catch (Throwable e) {
			return false;
		}
	}

	public synchronized void destroy()
	{
		release(true);
	}

	/**
	 * Stops and frees the current player. log: say "stop <name>" if it was playing.
	 */
	private void release(boolean log)
	{
		MediaPlayer mp = player;
		player = null;
		if (mp == null)
			return;
		try {
			if (mp.isPlaying()) {
				mp.stop();
				if (log && current >= 0)
					Log.i(TAG, "stop " + names[current]);
			}
		} catch (Throwable e) {
			Log.e(TAG, "stop failed: " + e);
		}
		try {
			mp.release();
		} catch (Throwable e) {
		}
		current = -1;
	}

	/**
	 * The cache copy of sound index (copied on first use), or null when the asset is missing.
	 */
	private String getFile(int index)
	{
		File f = new File(AppCtrl.context.getCacheDir(), names[index] + ".wav");
		if (!copied[index]) {
			InputStream is = null;
			FileOutputStream os = null;
			try {
				is = AppCtrl.context.getAssets().open(names[index] + ".wav");
				os = new FileOutputStream(f);
				byte[] buf = new byte[4096];
				int n;
				while ((n = is.read(buf)) > 0)
					os.write(buf, 0, n);
				copied[index] = true;
			} catch (Exception e) {
				Log.e(TAG, "no sound " + names[index] + ": " + e);
				return null;
			} finally {
				try { if (is != null) is.close(); } catch (Exception e) {}
				try { if (os != null) os.close(); } catch (Exception e) {}
			}
		}
		return f.getAbsolutePath();
	}
}
