// Stand-in for the game-center SDK: a billing error with its message.
package com.idreamsky.gamecenter.payment;

public class PaymentError {

	private final String message;

	PaymentError(String message) {
		this.message = message;
	}

	public String getErrorMessage() {
		return message;
	}
}
