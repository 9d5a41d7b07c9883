// Stand-in for the game-center SDK's image loader: the icons live on the SDK's servers, so the
// view's image is left as it is.
package com.idreamsky.gc.request;

import android.util.Log;
import android.widget.ImageView;

public class BitmapRequest {

	public static void fillImageView(String url, ImageView view) {
		Log.i("DGC", "fillImageView " + url + " (image left as it is)");
	}
}
