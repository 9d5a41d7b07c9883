package com.dorredex.zumzum.idreamsky;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * J2ME Graphics on an android Canvas: anchors, a replacing clip, Sprite transforms.
 */
public class Graphics
{
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;

	// Sprite transforms
	static final int TRANS_NONE = 0;
	static final int TRANS_MIRROR_ROT180 = 1;
	static final int TRANS_MIRROR = 2;
	static final int TRANS_ROT180 = 3;
	static final int TRANS_MIRROR_ROT270 = 4;
	static final int TRANS_ROT90 = 5;
	static final int TRANS_ROT270 = 6;
	static final int TRANS_MIRROR_ROT90 = 7;

	private Canvas canvas;
	/** The save that setClip goes back to before it clips again. */
	private int saveCount;
	private int color = 0xFF000000;

	private final Paint fillPaint = new Paint();
	private final Paint linePaint = new Paint();
	private final Paint bmpPaint = new Paint();
	private final Matrix matrix = new Matrix();
	private final float[] mvals = new float[9];
	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();
	private final Paint.FontMetricsInt fm = new Paint.FontMetricsInt();

	public Graphics()
	{
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(false);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(0);
		linePaint.setAntiAlias(false);
		bmpPaint.setFilterBitmap(false);
		setColor(0);
	}

	Graphics(Canvas c)
	{
		this();
		setCanvas(c);
	}

	/**
	 * Draws on c from now on, with c's own clip.
	 */
	public void setCanvas(Canvas c)
	{
		canvas = c;
		saveCount = c.save();
	}

	public void setColor(int rgb)
	{
		color = 0xFF000000 | rgb;
		fillPaint.setColor(color);
		linePaint.setColor(color);
	}

	public void fillRect(int x, int y, int w, int h)
	{
		if (w <= 0 || h <= 0)
			return;
		canvas.drawRect(x, y, x + w, y + h, fillPaint);
	}

	/**
	 * J2ME outline: covers w+1 by h+1 pixels.
	 */
	public void drawRect(int x, int y, int w, int h)
	{
		if (w < 0 || h < 0)
			return;
		canvas.drawRect(x, y, x + w + 1, y + 1, fillPaint);
		canvas.drawRect(x, y + h, x + w + 1, y + h + 1, fillPaint);
		canvas.drawRect(x, y + 1, x + 1, y + h, fillPaint);
		canvas.drawRect(x + w, y + 1, x + w + 1, y + h, fillPaint);
	}

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		if (x1 == x2 && y1 == y2) {
			canvas.drawRect(x1, y1, x1 + 1, y1 + 1, fillPaint);
			return;
		}
		// pixel centres, both ends drawn
		canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, linePaint);
		canvas.drawRect(x2, y2, x2 + 1, y2 + 1, fillPaint);
	}

	/**
	 * Replaces the clip (J2ME), not intersects it.
	 */
	public void setClip(int x, int y, int w, int h)
	{
		canvas.restoreToCount(saveCount);
		saveCount = canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
	}

	public void drawImage(Image img, int x, int y, int anchor)
	{
		if (img == null)
			return;
		int w = img.bitmap.getWidth();
		int h = img.bitmap.getHeight();
		canvas.drawBitmap(img.bitmap, anchorX(x, w, anchor), anchorY(y, h, anchor), bmpPaint);
	}

	/**
	 * Draws region sx,sy,w,h of img with a Sprite transform; the anchor applies to the
	 * transformed region (w and h swap for 4..7).
	 */
	public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
	{
		if (img == null || w <= 0 || h <= 0)
			return;
		int dw = w, dh = h;
		// maps region point (u,v) to (a*u + b*v + c, d*u + e*v + f)
		float a = 1, b = 0, c = 0, d = 0, e = 1, f = 0;
		switch (transform) {
		case TRANS_MIRROR_ROT180:
			e = -1; f = h;
			break;
		case TRANS_MIRROR:
			a = -1; c = w;
			break;
		case TRANS_ROT180:
			a = -1; c = w; e = -1; f = h;
			break;
		case TRANS_MIRROR_ROT270:
			a = 0; b = 1; d = 1; e = 0;
			dw = h; dh = w;
			break;
		case TRANS_ROT90:
			a = 0; b = -1; c = h; d = 1; e = 0;
			dw = h; dh = w;
			break;
		case TRANS_ROT270:
			a = 0; b = 1; d = -1; e = 0; f = w;
			dw = h; dh = w;
			break;
		case TRANS_MIRROR_ROT90:
			a = 0; b = -1; c = h; d = -1; e = 0; f = w;
			dw = h; dh = w;
			break;
		default:
			break;
		}
		int dx = anchorX(x, dw, anchor);
		int dy = anchorY(y, dh, anchor);
		srcRect.set(sx, sy, sx + w, sy + h);
		if (transform == TRANS_NONE) {
			dstRect.set(dx, dy, dx + w, dy + h);
			canvas.drawBitmap(img.bitmap, srcRect, dstRect, bmpPaint);
			return;
		}
		mvals[0] = a; mvals[1] = b; mvals[2] = c + dx;
		mvals[3] = d; mvals[4] = e; mvals[5] = f + dy;
		mvals[6] = 0; mvals[7] = 0; mvals[8] = 1;
		matrix.setValues(mvals);
		dstRect.set(0, 0, w, h);
		int sc = canvas.save();
		canvas.concat(matrix);
		canvas.drawBitmap(img.bitmap, srcRect, dstRect, bmpPaint);
		canvas.restoreToCount(sc);
	}

	/**
	 * One line in Font.paint, current colour. TOP/BASELINE/BOTTOM (VCENTER too) and
	 * LEFT/HCENTER/RIGHT as in J2ME.
	 */
	public void drawString(String s, int x, int y, int anchor)
	{
		if (s == null || s.length() == 0)
			return;
		Paint p = Font.paint;
		synchronized (p) {
			p.getFontMetricsInt(fm);
			if ((anchor & HCENTER) != 0)
				x -= (int) p.measureText(s) >> 1;
			else if ((anchor & RIGHT) != 0)
				x -= (int) p.measureText(s);
			if ((anchor & BOTTOM) != 0)
				y -= fm.descent;
			else if ((anchor & VCENTER) != 0)
				y -= (fm.ascent + fm.descent) / 2;
			else if ((anchor & BASELINE) == 0)
				y -= fm.ascent; // TOP (or none): ascent is negative
			p.setColor(color);
			canvas.drawText(s, x, y, p);
		}
	}

	private static int anchorX(int x, int w, int anchor)
	{
		if ((anchor & HCENTER) != 0)
			return x - (w >> 1);
		if ((anchor & RIGHT) != 0)
			return x - w;
		return x;
	}

	private static int anchorY(int y, int h, int anchor)
	{
		if ((anchor & VCENTER) != 0)
			return y - (h >> 1);
		// images have no baseline: treated as their bottom
		if ((anchor & (BOTTOM | BASELINE)) != 0)
			return y - h;
		return y;
	}
}
