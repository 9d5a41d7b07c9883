// Stand-in for the game-center SDK's internals: the activity it shows toasts on.
package com.idreamsky.gc;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

public class DGCInternal {

	private static final DGCInternal instance = new DGCInternal();

	public Activity currentActivity = null; // set by DGC.initialize and DGC.setCurrentActivity
	public boolean initialized = false; // DGC.initialize was called

	public static DGCInternal getInstance() {
		return instance;
	}

	public void makeToast(final String text) {
		final Activity a = currentActivity;
		Log.i("DGC", "makeToast " + text + (a == null ? " (no activity)" : ""));
		if (a == null) return;
		a.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(a, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
