// Stand-in for the game-center SDK (sign-in and billing services are not rebuilt): keeps what it is
// told and logs each call.
package com.idreamsky.gamecenter;

import android.app.Activity;
import android.util.Log;

import com.idreamsky.gc.DGCInternal;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Records scores, achievement progress and finished challenges in static collections guarded by
 * the scores map's lock, logging each call under the DGC tag; showDashboard opens nothing and
 * calls the delegate's appear and disappear back to back.
 */
public class DGC {

	static DGCDelegate delegate = null;
	static final HashMap<String, Integer> scores = new HashMap<String, Integer>(); // best per leaderboard
	static final HashMap<String, Float> achievements = new HashMap<String, Float>(); // progress per id
	static final ArrayList<Integer> challenges = new ArrayList<Integer>(); // finished challenge scores

	// keeps the activity and delegate, then signs a user in
	public static void initialize(Activity activity, DGCSettings settings, DGCDelegate dlg) {
		delegate = dlg;
		DGCInternal.getInstance().currentActivity = activity;
		DGCInternal.getInstance().initialized = true;
		Log.i("DGC", "initialize key " + (settings == null ? null : settings.key) + ", user signed in");
		if (dlg != null) dlg.onUserLoggedIn();
	}

	public static void setCurrentActivity(Activity activity) {
		DGCInternal.getInstance().currentActivity = activity;
		Log.i("DGC", "setCurrentActivity " + (activity == null ? null : activity.getClass().getSimpleName()));
	}

	public static void showDashboard() {
		synchronized (scores) {
			Log.i("DGC", "showDashboard: scores " + scores + ", achievements " + achievements + ", challenges " + challenges);
		}
		if (delegate != null) {
			delegate.onDashboardAppear();
			delegate.onDashboardDisappear();
		}
	}

	public static void showLeaderboards() {
		synchronized (scores) {
			Log.i("DGC", "showLeaderboards: " + scores);
		}
	}

	public static void showAchievements() {
		synchronized (scores) {
			Log.i("DGC", "showAchievements: " + achievements);
		}
	}

	public static void reportScore(int score, String board) {
		synchronized (scores) {
			Integer best = scores.get(board);
			if (best == null || score > best.intValue()) scores.put(board, Integer.valueOf(score));
			Log.i("DGC", "reportScore " + score + " to " + board + " (best " + scores.get(board) + ")");
		}
	}

	public static void updateAchievement(float progress, String id) {
		synchronized (scores) {
			Float old = achievements.get(id);
			if (old == null || progress > old.floatValue()) achievements.put(id, Float.valueOf(progress));
			Log.i("DGC", "updateAchievement " + progress + " to " + id + " (now " + achievements.get(id) + ")");
		}
	}

	public static void finishChallenge(int score) {
		synchronized (scores) {
			challenges.add(Integer.valueOf(score));
			Log.i("DGC", "finishChallenge " + score + " (finished " + challenges + ")");
		}
	}
}
