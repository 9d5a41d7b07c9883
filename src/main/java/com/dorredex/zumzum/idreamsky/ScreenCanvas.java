package com.dorredex.zumzum.idreamsky;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * The game's canvas (Z.libCanvas): paints Game.draw into MidletView's back buffer and turns
 * keys, touches and tilt into the fields the game reads.
 */
public class ScreenCanvas
{
	private static final String DEBUG_TAG = "ScreenCanvas";

	/**
	 * The screen, kept current by sizeChanged.
	 */
	public static int width = MidletView.canvasWidth;
	public static int height = MidletView.canvasHeight;

	// ---------------------------------------------------------------- touch

	/**
	 * 1 pressed, 2 dragged, 0 none (or used up: consumers set 0).
	 */
	public static int iPointerState = 0;
	public static int iPointerXPos = 0;
	public static int iPointerYPos = 0;

	/**
	 * A tap in the gun's edge band during play; GameItem fires and clears it.
	 */
	public static boolean pressedGun = false;

	/**
	 * Drag in px (right, down positive) gathered during play; GameItem consumes it.
	 */
	public static int iMoveGunX = 0;
	public static int iMoveGunY = 0;

	/**
	 * 0 on a new press; GameItem: 1 drag in progress, 2 finished, 3 flip.
	 */
	public static int iDraggedState = 0;

	/**
	 * The gun's edge (GameItem): 0 top, 1 bottom, 2 left, 3 right.
	 */
	public static int iGunDir = 0;

	/**
	 * Set by GameItem when the gun flips; cleared after the frame that follows a key or touch
	 * release.
	 */
	public static boolean bFireLocked = false;

	/**
	 * The letter of the name grid touched, or -1.
	 */
	public static int iEnterNameLetter = -1;

	// ---------------------------------------------------------------- tilt

	/**
	 * Tilt in -8..8 while isAccelOn, counted from setSensorDefault, in m/s^2 of the accelerometer
	 * (legacy values: x right, y up the screen). sensorValueH = -dx: positive when the right
	 * edge goes down, moving the top/bottom gun right. sensorValueV = +dy: positive when the top
	 * edge comes up (the bottom goes down), moving the side gun down.
	 */
	public static int sensorValueH = 0;
	public static int sensorValueV = 0;
	public static boolean isAccelOn = false;

	public static boolean isAltControl = false;

	/**
	 * True during play (Game); the touch areas are drawn for DRAW_KEYS_TIME ms after play starts
	 * (timeOutDrawStylusKey counts up by Z.TICK; GamePlay zeroes it).
	 */
	public static boolean fDrawKeys = false;
	public static int timeOutDrawStylusKey = 0;
	private static final int DRAW_KEYS_TIME = 3000;

	// Internal state of touches and tilt.
	private static final int TAP_SLOP = 8;
	private static int pressX, pressY;
	private static int lastX, lastY;
	private static boolean pressInGunBand = false;
	private static boolean tapMoved = false;
	private static int scrollY = 0;
	private static int scrollX = 0;
	private static int ticks = 0;
	private static int pressTick = -1;
	private static boolean pointerReleasePending = false;
	private static boolean unlockFirePending = false;

	// the last reading and the rest position (a device lying flat until setSensorDefault)
	private static boolean hasSensor = false;
	private static float sensorX, sensorY;
	private static float sensorDefX = 0, sensorDefY = 0;

	private static final Object bufferLock = new Object();
	private static String lastDrawError = null;

	public ScreenCanvas()
	{
	}

	public int getWidth()
	{
		return width;
	}

	// ---------------------------------------------------------------- drawing

	/**
	 * Paints a frame now: Game.draw into MidletView's back buffer, plus the touch areas early in
	 * play, then asks the view to show it.
	 */
	public void redraw()
	{
		synchronized (bufferLock) {
			int w = width;
			int h = height;
			if (MidletView.backBuffer == null || MidletView.backBufferW != w || MidletView.backBufferH != h) {
				MidletView.backBuffer = Image.createImage(w, h);
				MidletView.backBufferW = w;
				MidletView.backBufferH = h;
				MidletView.backBufferGrphics = MidletView.backBuffer.getGraphics();
			}
			Graphics g = MidletView.backBufferGrphics;
			try {
				g.setClip(0, 0, w, h);
				Game.draw(g);
				if (fDrawKeys && timeOutDrawStylusKey < DRAW_KEYS_TIME) {
					g.setClip(0, 0, w, h);
					drawKeys(g);
				}
			} catch (Throwable t) {
				String s = String.valueOf(t);
				if (!s.equals(lastDrawError)) {
					lastDrawError = s;
					Log.e(DEBUG_TAG, "draw failed: " + s, t);
				}
			}
		}
		MidletView v = MIDlet.currentView;
		if (v != null) {
			v.postInvalidate();
		}
	}

	/**
	 * Shows the back buffer (MidletView.onDraw, through Z.paint).
	 */
	void paint(Graphics g)
	{
		synchronized (bufferLock) {
			if (MidletView.backBuffer != null) {
				g.drawImage(MidletView.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Thin outline of the gun's edge band, where a tap fires.
	 */
	private static void drawKeys(Graphics g)
	{
		int[] r = gunBand();
		if (r != null) {
			g.setColor(0xFFFFFF);
			g.drawRect(r[0], r[1], r[2] - r[0] - 1, r[3] - r[1] - 1);
		}
	}

	/**
	 * The band along the gun's edge: the bar plus the gun image's size from that edge, as
	 * {x1, y1, x2, y2}; null while the gun's images are not loaded.
	 */
	private static int[] gunBand()
	{
		int bar = GamePlay.iAddBarHeight > 0 ? GamePlay.iAddBarHeight : 0;
		switch (iGunDir) {
		case GameItem.TYPE_GUN_U:
			// the top gun is drawn with imgGunD
			if (GamePlay.imgGunD == null) return null;
			return new int[] {0, 0, width, bar + GamePlay.imgGunD.getHeight()};
		case GameItem.TYPE_GUN_D:
			if (GamePlay.imgGunU == null) return null;
			return new int[] {0, height - bar - GamePlay.imgGunU.getHeight(), width, height};
		case GameItem.TYPE_GUN_L:
			if (GamePlay.imgGunR == null) return null;
			return new int[] {0, 0, bar + GamePlay.imgGunR.getWidth(), height};
		case GameItem.TYPE_GUN_R:
			if (GamePlay.imgGunL == null) return null;
			return new int[] {width - bar - GamePlay.imgGunL.getWidth(), 0, width, height};
		default:
			return null;
		}
	}

	private static boolean inRect(int[] r, int x, int y)
	{
		return r != null && x >= r[0] && x < r[2] && y >= r[1] && y < r[3];
	}

	// ---------------------------------------------------------------- frame bookkeeping (Z)

	/**
	 * Before Game.process: keys that act again, tilt values.
	 */
	void tickStart()
	{
		X.keyTickStart();
		if (isAccelOn && hasSensor) {
			sensorValueH = clampTilt(-(sensorX - sensorDefX));
			sensorValueV = clampTilt(sensorY - sensorDefY);
		} else {
			sensorValueH = 0;
			sensorValueV = 0;
		}
	}

	/**
	 * After Game.process: released keys' flags go; a release unlocks the fire keys.
	 */
	void tickProcessed()
	{
		if (X.keyTickEnd()) {
			unlockFirePending = true;
		}
		if (unlockFirePending) {
			unlockFirePending = false;
			bFireLocked = false;
		}
	}

	/**
	 * After the frame's draw: a touch released before this frame ends now, and the touch-area
	 * timer runs.
	 */
	void tickEnd()
	{
		ticks++;
		if (pointerReleasePending) {
			pointerReleasePending = false;
			iPointerState = 0;
		}
		if (fDrawKeys && timeOutDrawStylusKey < DRAW_KEYS_TIME) {
			timeOutDrawStylusKey += Z.TICK;
		}
	}

	private static int clampTilt(float d)
	{
		// whole m/s^2, so a slight tilt (under about 6 degrees) is 0
		int v = (int) d;
		if (v > 8) v = 8;
		if (v < -8) v = -8;
		return v;
	}

	// ---------------------------------------------------------------- input (Z)

	void sizeChanged(int w, int h)
	{
		if (w > 0 && h > 0 && (w != width || h != height)) {
			// A new size: the menus' background is made again at it, in play (for the warning)
			// and in a menu or help (processMenu, processHelp lay them out anew).
			if (Game.state == Game.STATE_GAME || GameMenu.iMenuGraph == GameMenu.GFX_MENU
					|| GameMenu.iMenuGraph == GameMenu.GFX_HELP) {
				GameMenu.deinitGraph();
			}
			boolean info = GameMenu.iMenuGraph == GameMenu.GFX_INFO;
			width = w;
			height = h;
			// An info page (the size warning, About, a question) has no redo of its own: it is
			// laid out again here with its title, text and soft labels.
			if (info) {
				String softL = GameMenu.strSoftL, softR = GameMenu.strSoftR;
				GameMenu.deinitGraph();
				GameMenu.initInfo("_" + GameMenu.strTitle, Game.fontMnu.lastText, null, null);
				GameMenu.strSoftL = softL;
				GameMenu.strSoftR = softR;
			}
		}
	}

	void keyPressed(int code)
	{
		X.keyEvent(code, true);
	}

	void keyReleased(int code)
	{
		X.keyEvent(code, false);
	}

	void pointerPressed(int x, int y)
	{
		iPointerState = 1;
		iPointerXPos = pressX = lastX = x;
		iPointerYPos = pressY = lastY = y;
		iDraggedState = 0;
		X.KeyArrowPressed = false;
		scrollX = scrollY = 0;
		tapMoved = false;
		pressInGunBand = fDrawKeys && inRect(gunBand(), x, y);
		pressTick = ticks;
		pointerReleasePending = false;
	}

	void pointerDragged(int x, int y)
	{
		int dx = x - lastX;
		int dy = y - lastY;
		lastX = x;
		lastY = y;
		iPointerXPos = x;
		iPointerYPos = y;
		// finger up scrolls the content down
		scrollX -= dx;
		scrollY -= dy;
		if (fDrawKeys) {
			iMoveGunX += dx;
			iMoveGunY += dy;
		}
		if (Math.abs(x - pressX) > TAP_SLOP || Math.abs(y - pressY) > TAP_SLOP) {
			tapMoved = true;
			// a touch already used up stays so
			if (iPointerState == 1) {
				iPointerState = 2;
			}
		}
	}

	void pointerReleased(int x, int y)
	{
		if (x != lastX || y != lastY) {
			pointerDragged(x, y);
		}
		if (pressInGunBand && !tapMoved && fDrawKeys) {
			pressedGun = true;
		}
		pressInGunBand = false;
		unlockFirePending = true;
		// a touch pressed and released between two frames is still seen by one frame
		if (pressTick == ticks) {
			pointerReleasePending = true;
		} else {
			iPointerState = 0;
		}
	}

	void sensorChanged(int sensor, float[] values)
	{
		if (values == null || values.length < 2) {
			return;
		}
		sensorX = values[0];
		sensorY = values[1];
		hasSensor = true;
	}

	// ---------------------------------------------------------------- game's calls

	/**
	 * Whether the current touch is inside x1..x2, y1..y2.
	 */
	public static boolean isPointerInArea(int x1, int y1, int x2, int y2)
	{
		return (iPointerState == 1 || iPointerState == 2)
				&& iPointerXPos >= x1 && iPointerXPos <= x2
				&& iPointerYPos >= y1 && iPointerYPos <= y2;
	}

	/**
	 * Whether a touch just pressed (not dragged) is inside x1..x2, y1..y2.
	 */
	public static boolean isPointerPressedInArea(int x1, int y1, int x2, int y2)
	{
		return iPointerState == 1 && isPointerInArea(x1, y1, x2, y2);
	}

	/**
	 * The drag since the last call in whole steps (vertical, or horizontal when horizontal is
	 * true); finger up (left) gives positive values. The remainder is kept.
	 */
	public static int getTouchScrollOffset(boolean horizontal, int step)
	{
		if (step <= 0) {
			step = 1;
		}
		int n;
		if (horizontal) {
			n = scrollX / step;
			scrollX -= n * step;
		} else {
			n = scrollY / step;
			scrollY -= n * step;
		}
		return n;
	}

	/**
	 * Tilt counts from the current position.
	 */
	public static void setSensorDefault()
	{
		if (hasSensor) {
			sensorDefX = sensorX;
			sensorDefY = sensorY;
		}
		sensorValueH = 0;
		sensorValueV = 0;
	}

	/**
	 * Opens the URL on the device. Returns false: the app need not close first (false too on
	 * error).
	 */
	public static boolean platformRequest(String url)
	{
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			AppCtrl.context.startActivity(intent);
		} catch (Throwable t) {
			Log.w(DEBUG_TAG, "platformRequest " + url + ": " + t);
		}
		return false;
	}
}
