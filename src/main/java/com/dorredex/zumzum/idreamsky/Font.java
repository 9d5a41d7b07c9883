/*
 * Provides font metrics through one shared anti-aliased Android Paint whose text size is raised by
 * 4 once, so every Font instance measures with that same Paint.
 */
package com.dorredex.zumzum.idreamsky;

import android.graphics.Paint;

public class Font
{
	public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	static
	{
		paint.setTextSize(paint.getTextSize()+4);
	}
	private Font(){}
	public static Font getDefaultFont()
	{
		return new Font();
	}
	public int stringWidth(String s)
	{
		return (int) paint.measureText(s);
	}
	public int charWidth(char c)
	{
		return stringWidth(""+c);
	}
	public int getHeight()
	{
		return (int) paint.getTextSize();
	}
}
