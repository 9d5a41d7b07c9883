// Stand-in for the game-center SDK's billing (the billing service is not rebuilt): knows the one
// product the game names, answers every purchase unpaid, logs each call. Callbacks go to the
// delegate on the calling thread.
package com.idreamsky.gamecenter.payment;

import android.app.Activity;
import android.util.Log;

import com.idreamsky.gc.DGCInternal;

import java.util.ArrayList;

/**
 * Holds one static product whose num count decides ownership: sync fails unless DGCInternal is
 * marked initialized, purchases always fail to the delegate, and consume succeeds only when num
 * covers n, so 2 owned less 1 leaves 1.
 */
public class PaymentAPI {

	private static final PaymentAPI instance = new PaymentAPI();
	static final ArrayList<PayableProduct> products = new ArrayList<PayableProduct>();
	static {
		PayableProduct p = new PayableProduct();
		p.identifier = "com.dorredex.zumzum.tnb";
		p.name = "生存模式";
		p.price = 100;
		p.icon = "http://localhost/icons/tnb.png"; // placeholder: icons live on the SDK's servers
		p.isConsumable = false;
		p.num = 0;
		products.add(p);
	}

	private PaymentDelegate delegate = null;

	public static PaymentAPI getInstance() {
		return instance;
	}

	public void setDelegate(PaymentDelegate dlg) {
		delegate = dlg;
		Log.i("DGC", "PaymentAPI setDelegate " + (dlg == null ? null : "set"));
	}

	private static PayableProduct find(String id) {
		for (PayableProduct p : products) {
			if (p.identifier.equals(id)) return p;
		}
		return null;
	}

	public void syncProducts() {
		if (!DGCInternal.getInstance().initialized) {
			Log.i("DGC", "syncProducts failed: not initialized");
			if (delegate != null) delegate.onProductsSyncFailed(new PaymentError("同步失败：未初始化 (not initialized)"));
			return;
		}
		Log.i("DGC", "syncProducts: " + products.size() + " product(s) " + products.get(0).identifier
				+ " (owned " + products.get(0).num + ")" + (delegate == null ? ", no delegate" : ""));
		if (delegate != null) delegate.onProductsSynced(new ArrayList<PayableProduct>(products));
	}

	public boolean isProductOwned(String id) {
		PayableProduct p = find(id);
		boolean owned = p != null && p.num > 0;
		Log.i("DGC", "isProductOwned " + id + ": " + owned);
		return owned;
	}

	// no billing service: every purchase stays unpaid
	public void purchaseProduct(Activity activity, String id) {
		PayableProduct p = find(id);
		Log.i("DGC", "purchaseProduct " + id + ": unpaid");
		if (delegate != null) delegate.onProductPurchaseFailed(p, new PaymentError("购买失败：未付款 (unpaid)"));
	}

	public void consumeProduct(String id, int n) {
		PayableProduct p = find(id);
		if (p != null && p.num >= n) {
			p.num -= n;
			Log.i("DGC", "consumeProduct " + n + " of " + id + " (left " + p.num + ")");
			if (delegate != null) delegate.onProductConsumed(p);
		} else {
			Log.i("DGC", "consumeProduct " + n + " of " + id + " failed: owned " + (p == null ? 0 : p.num));
			if (delegate != null) delegate.onProductConsumeFailed(p, new PaymentError("消耗失败：数量不足 (not enough owned)"));
		}
	}
}
