/*
 * Runs the game inside an Android activity: onCreate builds an AppCtrl and every lifecycle
 * callback is passed on to it after the superclass call. It also sets up the DGC game center SDK
 * with a delegate that logs account and dashboard events, syncs payment products after login,
 * supplies challenge data and relaunches the activity when a challenge starts. instance and
 * challengeModeIdentifier are static, so other classes can reach them.
 */
package com.dorredex.zumzum.idreamsky;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.idreamsky.gamecenter.Contender;
import com.idreamsky.gamecenter.DGC;
import com.idreamsky.gamecenter.DGCDelegate;
import com.idreamsky.gamecenter.DGCSettings;
import com.idreamsky.gamecenter.payment.PaymentAPI;

import java.util.HashMap;
import java.util.Random;

public class Application extends Activity {

	private final String DEBUG_TAG = "APP_CLS";
	private AppCtrl gameStarter = null;
	public static Application instance = null;
    public static Image imgLeDou_01 = null;
    
    public static boolean isChallenge = false;
    
    public static String challengeModeIdentifier = null;
	
	/**
	 * Each new activity overwrites instance with itself.
	 */
	public Application() {
		instance = this;
		Log.d(DEBUG_TAG, "Application.Application()");
		gameStarter = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		gameStarter = new AppCtrl(this);

		gameStarter.onCreate();
		//initialize sdk
		
		DGC.initialize(this,
				new DGCSettings("YOUR_APP_KEY",
						"YOUR_APP_SECRET"), mCallback);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (gameStarter != null) gameStarter.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (gameStarter != null) gameStarter.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (gameStarter != null) gameStarter.onResume();
		
		// Runs on every resume, so the SDK always points at the foreground activity.
		DGC.setCurrentActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (gameStarter != null) gameStarter.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (gameStarter != null) gameStarter.onPause();
	}

	/**
	 * Each handler calls the base delegate method as well as logging.
	 */
	public DGCDelegate mCallback = new DGCDelegate() {
		public void onUserLoggedOut() {
			System.out.println("onUserLoggedOut()");
			super.onUserLoggedOut();
		}
		
		public void onUserLoggedIn() {
			System.out.println("onUserLoggedIn()");
			super.onUserLoggedIn();
			// Product data is synced again after each login.
			PaymentAPI.getInstance().syncProducts();
		}
		
		public void onDashboardAppear() {
			System.out.println("onDashboardAppear()");
			super.onDashboardAppear();
		}

		public void onDashboardDisappear() {
			System.out.println("onDashboardDisappear()");
			super.onDashboardDisappear();
		}
		
		// Returns a map with key "value1" holding a random number from 0 to 9999.
		public HashMap<String, String> onChallengeCreate(String challengeModeIdentifier) {
			super.onChallengeCreate(challengeModeIdentifier);
			HashMap<String, String> hh = new HashMap<String, String>();
			hh.put("value1", String.valueOf(new Random().nextInt(10000)));
			System.out.println("onChallengeCreate(.)," + challengeModeIdentifier);
			return hh;
		}
		
		public void onChallengeStart(String challengeModeIdentifier,
				Contender contender, HashMap<String, String> challengeInfo) {
			System.out.println("challengeModeIdentifier(...)");
			super.onChallengeStart(challengeModeIdentifier, contender, challengeInfo);
			
			// Starts the activity again with its own intent.
			Application.this.startActivity(Application.this.getIntent());
			// The parameter shadows the static field, hence the qualified name.
			Application.challengeModeIdentifier = challengeModeIdentifier;
		}
	};

}
