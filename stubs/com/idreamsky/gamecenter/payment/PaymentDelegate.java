// Stand-in for the game-center SDK: the billing callbacks.
package com.idreamsky.gamecenter.payment;

import java.util.List;

/**
 * The six billing callbacks the stub API invokes by outcome.
 */
public abstract class PaymentDelegate {

	public abstract void onProductsSynced(List<PayableProduct> products);

	public abstract void onProductsSyncFailed(PaymentError error);

	public abstract void onProductPurchased(PayableProduct product);

	public abstract void onProductPurchaseFailed(PayableProduct product, PaymentError error);

	public abstract void onProductConsumed(PayableProduct product);

	public abstract void onProductConsumeFailed(PayableProduct product, PaymentError error);
}
