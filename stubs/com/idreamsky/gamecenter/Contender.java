// Stand-in for the game-center SDK: the player who sent a challenge.
package com.idreamsky.gamecenter;

public class Contender {

	public String name;

	public Contender() {
	}
}
