package com.dorredex.zumzum.idreamsky;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Images of a pack (the asset folder <pack>/: <name>.png, frames <name>0.png, <name>1.png ...),
 * tinted with the current palette (hue/saturation/lightness shift). Decoded images are kept per
 * instance by name and palette.
 */
public class GameImage
{
	private String pack;
	private int palH, palS, palL;
	private Hashtable images = new Hashtable();
	private Hashtable frames = new Hashtable();

	public GameImage(String packName)
	{
		if (packName.startsWith("/"))
			packName = packName.substring(1);
		pack = packName;
	}

	/**
	 * Images taken after this are shifted: h degrees of hue, s and l points (0..100) of
	 * saturation and lightness.
	 */
	void setPalette(int h, int s, int l, boolean unused)
	{
		palH = h;
		palS = s;
		palL = l;
	}

	Image getImage(String name)
	{
		return getImage(name, false);
	}

	/**
	 * The pack's image name, null when missing. noCache: used once, not kept.
	 */
	Image getImage(String name, boolean noCache)
	{
		String key = key(name);
		Image img = (Image) images.get(key);
		if (img == null) {
			img = load(name);
			if (img != null && !noCache)
				images.put(key, img);
		}
		return img;
	}

	Image[] getFrames(String name)
	{
		return getFrames(name, false);
	}

	/**
	 * Frames name0, name1 ... up to the first missing one; null when there is none.
	 */
	Image[] getFrames(String name, boolean noCache)
	{
		String key = key(name);
		Image[] res = (Image[]) frames.get(key);
		if (res != null)
			return res;
		Vector v = new Vector();
		for (int i = 0; ; i++) {
			Image img = load(name + i);
			if (img == null)
				break;
			v.addElement(img);
		}
		if (v.size() == 0)
			return null;
		res = new Image[v.size()];
		v.copyInto(res);
		if (!noCache)
			frames.put(key, res);
		return res;
	}

	/**
	 * Drops the kept images and frames whose name starts with prefix.
	 */
	void deleteFramesFromHash(String prefix)
	{
		drop(images, prefix);
		drop(frames, prefix);
	}

	/**
	 * The single image asset <name>.png, null when missing.
	 */
	static Image loadImage(String name)
	{
		try {
			return Image.createImage(name + ".png");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * rgb shifted as setPalette shifts images (the top byte is kept).
	 */
	static int colorHSL(int rgb, int h, int s, int l, boolean unused)
	{
		if (h == 0 && s == 0 && l == 0)
			return rgb;
		float r = ((rgb >> 16) & 0xFF) / 255f;
		float g = ((rgb >> 8) & 0xFF) / 255f;
		float b = (rgb & 0xFF) / 255f;
		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		float hue = 0, sat = 0, lig = (max + min) / 2;
		if (max != min) {
			float d = max - min;
			sat = lig > 0.5f ? d / (2 - max - min) : d / (max + min);
			if (max == r)
				hue = (g - b) / d + (g < b ? 6 : 0);
			else if (max == g)
				hue = (b - r) / d + 2;
			else
				hue = (r - g) / d + 4;
			hue *= 60;
		}
		hue = (hue + h) % 360;
		if (hue < 0)
			hue += 360;
		sat = clamp(sat * 100 + s) / 100;
		lig = clamp(lig * 100 + l) / 100;
		int ri, gi, bi;
		if (sat == 0) {
			ri = gi = bi = Math.round(lig * 255);
		} else {
			float q = lig < 0.5f ? lig * (1 + sat) : lig + sat - lig * sat;
			float p = 2 * lig - q;
			float hk = hue / 360;
			ri = Math.round(hue2rgb(p, q, hk + 1f / 3) * 255);
			gi = Math.round(hue2rgb(p, q, hk) * 255);
			bi = Math.round(hue2rgb(p, q, hk - 1f / 3) * 255);
		}
		return (rgb & 0xFF000000) | (ri << 16) | (gi << 8) | bi;
	}

	// -------------------------------------------------------------------------
	private String key(String name)
	{
		return name + '\u0001' + palH + ',' + palS + ',' + palL;
	}

	private static void drop(Hashtable t, String prefix)
	{
		Vector gone = new Vector();
		for (Enumeration e = t.keys(); e.hasMoreElements();) {
			String k = (String) e.nextElement();
			if (k.startsWith(prefix))
				gone.addElement(k);
		}
		for (int i = 0; i < gone.size(); i++)
			t.remove(gone.elementAt(i));
	}

	/**
	 * Decodes <pack>/<name>.png and tints it; null when missing.
	 */
	private Image load(String name)
	{
		Image img;
		try {
			img = Image.createImage(pack + "/" + name + ".png");
		} catch (IOException e) {
			return null;
		}
		if (palH == 0 && palS == 0 && palL == 0)
			return img;
		Bitmap src = img.bitmap;
		int w = src.getWidth(), h = src.getHeight();
		int[] px = new int[w * h];
		src.getPixels(px, 0, w, 0, 0, w, h);
		int lastIn = 0, lastOut = 0;
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			if ((c & 0xFF000000) == 0)
				continue;
			if (c != lastIn) {
				lastIn = c;
				lastOut = colorHSL(c, palH, palS, palL, false);
			}
			px[i] = lastOut;
		}
		return new Image(Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888));
	}

	private static float clamp(float v)
	{
		return v < 0 ? 0 : (v > 100 ? 100 : v);
	}

	private static float hue2rgb(float p, float q, float t)
	{
		if (t < 0)
			t += 1;
		if (t > 1)
			t -= 1;
		if (t < 1f / 6)
			return p + (q - p) * 6 * t;
		if (t < 0.5f)
			return q;
		if (t < 2f / 3)
			return p + (q - p) * (2f / 3 - t) * 6;
		return p;
	}
}
