package com.dorredex.zumzum.idreamsky;

import java.util.Vector;

/**
 * The game's fonts. No image font ships: text goes through the system font (Font.paint) in
 * defaultFntColor. endLine in a text breaks the line; a line starting with "~" is a heading.
 */
public class ImageFont
{
	/** Text through the system font (the shipped setting). */
	static boolean defaultFont = true;

	int defaultFntColor = 0xFFFFFF;

	/** Line break mark in texts. */
	String endLine = "$";

	/** The text stringFragmentation last split: an info page is laid out again from it. */
	String lastText;

	private static Font font;

	private ImageFont()
	{
	}

	/**
	 * A font for the glyph set prefix (first..last); only the system-font path exists.
	 */
	static ImageFont init(String prefix, int first, int last)
	{
		if (font == null)
			font = Font.getDefaultFont();
		return new ImageFont();
	}

	/**
	 * Draws one line in defaultFntColor. With the system font the callers' offsets (GameMenu's
	 * +4/+8/+10, GamePlay's y 17) take the anchor's top edge as the baseline: a TOP y is the
	 * baseline, a BOTTOM y is one font height below it, a VCENTER y half of one. Otherwise the
	 * J2ME text box is used.
	 */
	void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		if (text == null)
			return;
		g.setColor(defaultFntColor);
		if (!defaultFont) {
			g.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
			return;
		}
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= getHeight();
		else if ((anchor & Graphics.VCENTER) != 0)
			y -= getHeight() >> 1;
		g.drawString(text, x, y, (anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) | Graphics.BASELINE);
	}

	int stringWidth(String s)
	{
		if (s == null)
			return 0;
		synchronized (Font.paint) {
			return (int) Font.paint.measureText(s);
		}
	}

	int getHeight()
	{
		if (font == null)
			font = Font.getDefaultFont();
		return font.getHeight();
	}

	/**
	 * The lines of text: broken at endLine and wrapped to width. A heading ("~") that wraps
	 * keeps the "~" on each of its lines.
	 */
	Vector stringFragmentation(String text, int width)
	{
		Vector lines = new Vector();
		lastText = text;
		if (text == null)
			return lines;
		Vector parts = new Vector();
		int pos = 0;
		while (true) {
			int e = text.indexOf(endLine, pos);
			String seg = text.substring(pos, e < 0 ? text.length() : e);
			if (seg.startsWith("~")) {
				parts.removeAllElements();
				wrap(seg.substring(1), width, parts);
				for (int i = 0; i < parts.size(); i++)
					lines.addElement("~" + parts.elementAt(i));
			} else {
				wrap(seg, width, lines);
			}
			if (e < 0)
				break;
			pos = e + endLine.length();
		}
		return lines;
	}

	/**
	 * text with endLine put where it wraps to width (and its own breaks kept).
	 */
	String stringWrap(String text, int width)
	{
		if (text == null)
			return null;
		StringBuffer sb = new StringBuffer();
		Vector parts = new Vector();
		int pos = 0;
		while (true) {
			int e = text.indexOf(endLine, pos);
			String seg = text.substring(pos, e < 0 ? text.length() : e);
			String head = "";
			if (seg.startsWith("~")) {
				head = "~";
				seg = seg.substring(1);
			}
			parts.removeAllElements();
			wrap(seg, width, parts);
			sb.append(head);
			for (int i = 0; i < parts.size(); i++) {
				if (i > 0)
					sb.append(endLine);
				sb.append(parts.elementAt(i));
			}
			if (e < 0)
				break;
			sb.append(endLine);
			pos = e + endLine.length();
		}
		return sb.toString();
	}

	/**
	 * Replaces each "{i}" of pattern with String.valueOf(args[i]).
	 */
	static String format(String pattern, Object[] args)
	{
		if (pattern == null || args == null)
			return pattern;
		StringBuffer sb = new StringBuffer(pattern.length() + 16);
		int n = pattern.length();
		for (int i = 0; i < n; i++) {
			char c = pattern.charAt(i);
			if (c == '{') {
				int j = i + 1;
				int idx = 0;
				while (j < n && j - i <= 3 && pattern.charAt(j) >= '0' && pattern.charAt(j) <= '9') {
					idx = idx * 10 + (pattern.charAt(j) - '0');
					j++;
				}
				if (j > i + 1 && j < n && pattern.charAt(j) == '}' && idx < args.length) {
					sb.append(String.valueOf(args[idx]));
					i = j;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	// -------------------------------------------------------------------------
	/**
	 * Adds the lines of seg (no endLine in it) wrapped to width: at spaces (dropped), between
	 * CJK characters, or inside a word too long for a line.
	 */
	private static void wrap(String seg, int width, Vector out)
	{
		int n = seg.length();
		if (n == 0 || width <= 0) {
			out.addElement(seg);
			return;
		}
		synchronized (Font.paint) {
			int start = 0;
			while (start < n) {
				if (Font.paint.measureText(seg, start, n) <= width) {
					out.addElement(seg.substring(start));
					return;
				}
				// longest piece that fits, one character at least
				int end = start + 1;
				while (end < n && Font.paint.measureText(seg, start, end + 1) <= width)
					end++;
				int brk = end;
				while (brk > start && !canBreak(seg, brk))
					brk--;
				if (brk == start)
					brk = end;
				int last = brk;
				while (last > start && seg.charAt(last - 1) == ' ')
					last--;
				out.addElement(seg.substring(start, last));
				start = brk;
				while (start < n && seg.charAt(start) == ' ')
					start++;
			}
		}
	}

	/**
	 * Whether a line may end before seg[i].
	 */
	private static boolean canBreak(String seg, int i)
	{
		if (i >= seg.length())
			return true;
		char c0 = seg.charAt(i - 1);
		char c1 = seg.charAt(i);
		if (c1 == ' ' || c0 == ' ')
			return true;
		if (isCJK(c0) || isCJK(c1))
			return "，。、；：！？）」』】》〉”’…,.;:!?)".indexOf(c1) < 0
					&& "（「『【《〈“‘(".indexOf(c0) < 0;
		return false;
	}

	private static boolean isCJK(char c)
	{
		return (c >= 0x2E80 && c <= 0x9FFF) || (c >= 0xAC00 && c <= 0xD7AF)
				|| (c >= 0xF900 && c <= 0xFAFF) || (c >= 0xFF00 && c <= 0xFFEF);
	}
}
