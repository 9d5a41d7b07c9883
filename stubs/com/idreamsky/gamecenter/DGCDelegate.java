// Stand-in for the game-center SDK: the callbacks the SDK makes; each only logs.
package com.idreamsky.gamecenter;

import android.util.Log;

import java.util.HashMap;

public class DGCDelegate {

	public void onUserLoggedIn() {
		Log.i("DGC", "delegate onUserLoggedIn");
	}

	public void onUserLoggedOut() {
		Log.i("DGC", "delegate onUserLoggedOut");
	}

	public void onDashboardAppear() {
		Log.i("DGC", "delegate onDashboardAppear");
	}

	public void onDashboardDisappear() {
		Log.i("DGC", "delegate onDashboardDisappear");
	}

	// data attached to a new challenge
	public HashMap<String, String> onChallengeCreate(String challengeModeIdentifier) {
		Log.i("DGC", "delegate onChallengeCreate " + challengeModeIdentifier);
		return new HashMap<String, String>();
	}

	public void onChallengeStart(String challengeModeIdentifier, Contender contender, HashMap<String, String> challengeInfo) {
		Log.i("DGC", "delegate onChallengeStart " + challengeModeIdentifier + " by "
				+ (contender == null ? null : contender.name) + " " + challengeInfo);
	}
}
