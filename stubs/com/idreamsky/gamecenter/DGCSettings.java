// Stand-in for the game-center SDK: the application's key and secret, kept as given.
package com.idreamsky.gamecenter;

public class DGCSettings {

	final String key;
	final String secret;

	public DGCSettings(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
