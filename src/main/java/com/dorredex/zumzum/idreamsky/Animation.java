/*
 * Loads animation packages from binary .dat resources and their sprite packs into static tables
 * indexed by package, then draws and advances animations from those tables. An animation id holds
 * both the package and the animation index, and each frame is a list of layers packed into longs
 * that drawFrame and getRect decode the same way. Instances hold only playback state; draw renders
 * the current frame and, with autoPlay, calls setNextFrame to tick it forward. If load gets a
 * package above 0 before the tables exist, the exception is caught and nothing is stored.
 */
package com.dorredex.zumzum.idreamsky;

import java.io.DataInputStream;
import java.util.Arrays;

public class Animation {

	/**
	 * An id is packageId * EXT_ANIM + index, so id 2003 selects animation 3 of package 2.
	 */
	public final static int EXT_ANIM = 1000;
	/**
	 * Indexed [package][animation][frame][layer]; each long packs one sprite layer.
	 */
	public static long[][][][] animationData;
	public static Image[][] sprites;
	private static int numAnimPackages;
	/**
	 * Per-frame tick counts, indexed like animationData down to the frame and read as signed
	 * bytes.
	 */
	private static byte[][][] delays;

	public int id;
	/**
	 * count ticks up toward delay; frameIncrement is added to currentFrame each time count reaches
	 * delay.
	 */
	public int currentFrame, count, delay, frameIncrement = 1;

	/**
	 * endAnimation and countDelay are cleared on every setNextFrame call, so they report only the
	 * call on which the frame changed or the last frame was passed.
	 */
	public boolean play = true, show = true, playOnce = false, autoPlay = false, endAnimation = false, countDelay = false;

	public Animation(int ID) {
		endAnimation = false;
		countDelay = false;
		currentFrame = 0;
		id = ID;
	}

	/**
	 * Reads "<name><packageId>.dat" and the sprite pack "<name><packageId>.pack" into slot
	 * packageId. Package 0 must be loaded first, because only then are the shared arrays created,
	 * sized to numAnimPackages; a higher package widens them. Any exception ends the load silently.
	 */
	public static void load(String name, int packageId) {
		try {
			long[][][] animationData = null;
			byte[][] delays;
			GameImage imgPack;
			DataInputStream dis = new DataInputStream(Z.getResourceAsStream(name
					+ packageId + ".dat"));

			if (dis != null) {

				// If no animations are loaded, init the data for all of them
				if (packageId == 0) {
					numAnimPackages = 1;
					// Only package 0 has a leading byte, which is read and dropped; other packages
					// start with the animation count.
					dis.readByte();

					if (Animation.animationData == null) {
						Animation.animationData = new long[numAnimPackages][][][];
						Animation.delays = new byte[numAnimPackages][][];
						sprites = new Image[numAnimPackages][];
					}
				}

				int numAnim = dis.readShort();
				animationData = new long[numAnim][][];
				delays = new byte[numAnim][];

				for (int i = 0, numFrames, j = 0; i < numAnim; i++) {
					// Frame and layer counts are unsigned bytes (0 to 255), while each delay is a
					// signed byte.
					numFrames = dis.readByte() & 0xFF;
					animationData[i] = new long[numFrames][];
					delays[i] = new byte[numFrames];

					for (j = 0; j < numFrames; j++) {
						delays[i][j] = dis.readByte();

						int numLayers = dis.readByte() & 0xFF;
						animationData[i][j] = new long[numLayers];

						for (int k = 0; k < numLayers; k++) {
							// A failed layer read is printed and leaves that layer 0, and reading
							// goes on from wherever the stream stopped.
							try {
								animationData[i][j][k] = dis.readLong();
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				}
				dis.close();

				imgPack = new GameImage(name + packageId + ".pack");
				// A package beyond the shared arrays widens them, keeping the loaded ones.
				if (packageId >= Animation.animationData.length) {
					Animation.animationData = Arrays.copyOf(Animation.animationData, packageId + 1);
					Animation.delays = Arrays.copyOf(Animation.delays, packageId + 1);
					sprites = Arrays.copyOf(sprites, packageId + 1);
				}
				// Shared slots are written only after the sprite pack is built, so an exception
				// earlier leaves the slot's previous contents in place.
				Animation.animationData[packageId] = animationData;
				Animation.delays[packageId] = delays;
				sprites[packageId] = imgPack.getFrames("");
				Z.sleepGC(5);
			}
		}

		catch (Exception e) {
			return;
		}
	}

	/**
	 * Nulls the slot without shrinking the arrays, so checkPackageId then returns 1, and drawing
	 * or counting frames in that package dereferences null.
	 */
	public static void unload(int packageId) {
		animationData[packageId] = null;
		delays[packageId] = null;
		sprites[packageId] = null;
	}

	/**
	 * Draws before advancing, so the frame shown is the one current on entry.
	 */
	public void draw(Graphics g, int x, int y) {
		if (show) {
			drawFrame(g, x, y, id, currentFrame);

			if (play) {
				if (autoPlay)
					setNextFrame();
			}
		}
	}

	public static int getFrameCount(int id) {
		return animationData[id / EXT_ANIM][id % EXT_ANIM].length;
	}

	public int getFrameCount() {
		return animationData[id / EXT_ANIM][id % EXT_ANIM].length;
	}

	/**
	 * With a delay of 3 the frame moves every third call, and a delay of 0 or less moves it on
	 * every call. Past the last frame, playOnce holds the last frame and clears play; otherwise
	 * playback wraps to frame 0.
	 */
	public void setNextFrame() {
		delay = delays[id / EXT_ANIM][id % EXT_ANIM][currentFrame];
		endAnimation = false;
		countDelay = false;

		if (++count >= delay) {
			countDelay = true;

			long[][][] animationData = Animation.animationData[id / EXT_ANIM];
			int animId = id % EXT_ANIM;

			count = 0;
			currentFrame += frameIncrement;

			if (currentFrame >= animationData[animId].length) {
				endAnimation = true;
				if (playOnce) {
					play = false;
					currentFrame = animationData[animId].length - 1;
				} else
					currentFrame = 0;
			}
		}

		return;
	}

	/**
	 * Does no bounds checks, so the package must be loaded and the id and frame must be in range.
	 */
	public static void drawFrame(Graphics g, int cx, int cy, int id, int currentFrame) {
		int packageId = id / EXT_ANIM;
		id = id % EXT_ANIM;
		long[][][] animationData = Animation.animationData[packageId];
		Image[] sprites = Animation.sprites[packageId];

		int numLayers = animationData[id][currentFrame].length;

		for (int j = 0; j < numLayers; j++) {
			long val = animationData[id][currentFrame][j];
			// Bits 23 and up hold the sprite index; bits 13-22 and 3-12 hold the x and y offsets
			// plus 512, so range -512 to 511, where a field of 500 gives -12; bits 0-2 hold a
			// transform code mapped below.
			int spriteId = (int) (val >> 23);
			int tx = (int) (val >> 13 & 0x3FFL);
			tx -= 512;
			int ty = (int) (val >> 3 & 0x3FFL);
			ty -= 512;
			int transform = (int) (val & 7L);
			int trans = Graphics.TRANS_NONE;
			switch (transform) {
			case 0:
				break;
			case 1:
				trans = Graphics.TRANS_MIRROR_ROT180;
				break;
			case 2:
				trans = Graphics.TRANS_MIRROR;
				break;
			case 3:
				trans = Graphics.TRANS_ROT180;
				break;
			case 4:
				trans = Graphics.TRANS_MIRROR_ROT270;
				break;
			case 5:
				trans = Graphics.TRANS_ROT90;
				break;
			case 6:
				trans = Graphics.TRANS_ROT270;
				break;
			case 7:
				trans = Graphics.TRANS_MIRROR_ROT90;
				break;
			default:
				break;
			}

			// Layers draw in order, so later layers paint over earlier ones.
			g.drawRegion(sprites[spriteId], 0, 0, sprites[spriteId].getWidth(),
					sprites[spriteId].getHeight(), trans, cx + tx, cy + ty, 20);
		}
	}

	public static int getWidth(int id, int frame) {
		return getRect(id, frame)[2];
	}

	public static int getHeight(int id, int frame) {
		return getRect(id, frame)[3];
	}

	/**
	 * Every getRect call overwrites and returns this one array, so callers must copy the values
	 * before calling again.
	 */
	private static int[] rect = new int[4];

	// Returns = x, y, w, h
	public static int[] getRect(int id, int frame) {
		int left = 9999, top = 9999, right = -9999, bottom = -9999;

		int packageId = id / EXT_ANIM;
		id = id % EXT_ANIM;
		rect[0] = rect[1] = rect[2] = rect[3] = 0;
		long[][][] animationData;
		Image[] sprites;

		if (packageId >= 0 && packageId < Animation.animationData.length)
			animationData = Animation.animationData[packageId];
		else
			return rect;

		sprites = Animation.sprites[packageId];

		if (id >= 0 && id < animationData.length) {
			if (frame >= 0 && frame < animationData[id].length)
				;
			else {
				return rect;
			}
		} else {
			return rect;
		}

		// frame
		for (int j = 0; j < animationData[id][frame].length; j++) {
			long val = animationData[id][frame][j];
			int spriteId = (int) (val >> 23);
			int tx = (int) (val >> 13 & 0x3FFL);
			tx -= 512;
			int ty = (int) (val >> 3 & 0x3FFL);
			ty -= 512;
			int transform = (int) (val & 7L);
			int w, h;

			w = sprites[spriteId].getWidth();
			h = sprites[spriteId].getHeight();

			// Rotated by 90 or 270 degrees: width and height swap
			if (transform == Graphics.TRANS_ROT90
					|| transform == Graphics.TRANS_MIRROR_ROT90
					|| transform == Graphics.TRANS_ROT270
					|| transform == Graphics.TRANS_MIRROR_ROT270) {
				w = sprites[spriteId].getHeight();
				h = sprites[spriteId].getWidth();
			}

			if (tx < left)
				left = tx;

			if (ty < top)
				top = ty;

			if (tx + w > right)
				right = tx + w;

			if (ty + h > bottom)
				bottom = ty + h;
		}

		rect[0] = left;
		rect[1] = top;
		rect[2] = right - left;
		rect[3] = bottom - top;

		return rect;
	}

	/**
	 * Returns 2 when the tables are missing or too short for packageId, 1 when the slot holds no
	 * data or sprites, and 0 when both are present.
	 */
	public static int checkPackageId(int packageId) {
		if (animationData == null || animationData.length <= packageId)
			return 2;

		if (animationData[packageId] == null || sprites[packageId] == null)
			return 1;

		return 0;
	}

	/**
	 * Keeps id; setNextFrame overwrites delay before it is read.
	 */
	public void reset() {
		currentFrame = 0;
		delay = 1;
		count = 0;
		frameIncrement = 1;
		show = true;
		play = true;
		autoPlay = false;
		playOnce = false;
		endAnimation = false;
		countDelay = false;
	}
}
