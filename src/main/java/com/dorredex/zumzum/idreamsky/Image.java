package com.dorredex.zumzum.idreamsky;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * J2ME Image over an android Bitmap (ARGB_8888).
 */
public class Image
{
	/** The pixels; Graphics draws this bitmap and draws into it. */
	Bitmap bitmap;

	private static BitmapFactory.Options decodeOpts;

	Image(Bitmap bmp)
	{
		bitmap = bmp;
	}

	/**
	 * A mutable image, white as in J2ME.
	 */
	public static Image createImage(int w, int h)
	{
		Bitmap bmp = Bitmap.createBitmap(w > 0 ? w : 1, h > 0 ? h : 1, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFFFFFFFF);
		return new Image(bmp);
	}

	/**
	 * An immutable image from an asset; a leading "/" is stripped.
	 */
	public static Image createImage(String path) throws IOException
	{
		if (path == null)
			throw new IOException("null path");
		if (path.startsWith("/"))
			path = path.substring(1);
		InputStream is = AppCtrl.context.getAssets().open(path);
		Bitmap bmp;
		try {
			if (decodeOpts == null) {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inPreferredConfig = Bitmap.Config.ARGB_8888;
				o.inScaled = false;
				decodeOpts = o;
			}
			bmp = BitmapFactory.decodeStream(is, null, decodeOpts);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		if (bmp == null)
			throw new IOException("cannot decode " + path);
		return new Image(bmp);
	}

	/**
	 * A new Graphics drawing into this image.
	 */
	public Graphics getGraphics()
	{
		return new Graphics(new android.graphics.Canvas(bitmap));
	}

	public int getWidth()
	{
		return bitmap.getWidth();
	}

	public int getHeight()
	{
		return bitmap.getHeight();
	}
}
