// Stand-in for the game-center SDK: a product of the billing service.
package com.idreamsky.gamecenter.payment;

public class PayableProduct {

	public String identifier;
	public String name;
	public int price;
	public String icon;
	public boolean isConsumable;
	public int num; // count owned
}
