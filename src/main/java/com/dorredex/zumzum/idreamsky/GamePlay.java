/*
 * Runs one play session: it loads sprites, builds each level's track and background, then advances
 * a state machine in process() and renders the current state in draw(). initGamePlay sets the
 * track length and colour count from difficulty and level. loadTrack turns packed path deltas into
 * fixed-point points in aTrackPoint and aHoleTrack, which createLevelBG paints once into the
 * off-screen imgBG. process() moves the local state through level start, play, statistics and
 * artefact screens, and sets Game.state when control passes to menus or results. Scores, lives and
 * effect counters are static, so they carry over from one level to the next.
 */
package com.dorredex.zumzum.idreamsky;

import com.idreamsky.gamecenter.DGC;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every member is static, so the class holds a single shared session and is never instantiated for
 * its state.
 */
public class GamePlay {

	static final int STATE_DRAW_PATH = 1;
	static final int STATE_PLAY_GAME = 2;
	static final int STATE_INIT_ARTEFACT = 3;
	static final int STATE_DRAW_ARTEFACT = 4;
	static final int STATE_DRAW_STATISTICS = 5;
	static final int STATE_NEW_GAME = 6;
	static final int STATE_GAMEOVER = 7;
	static final int STATE_AFTER_MICRO_PAYMENT = 8;
	/**
	 * process() switches to this value after a level has been built; it then starts the road
	 * effects and resets the per-level counters.
	 */
	static final int STATE_START_LEVEL = 0;
	/**
	 * Off-screen image the size of the screen; each level's background is painted into it once
	 * through gfxBG, and draw() copies it to the screen every frame.
	 */
	static Image imgBG;
	static Graphics gfxBG;
	static Image[] imgMiniBall;
	static Image[][] imgBall;
	static Image[] imgScarab;
	static Image[] imgExplosion;
	static Image[][] imgBonus;
	static Image[][] imgFBall;
	static Image[] imgBallClear;
	static Image[] imgCoin;
	static Image[] imgNewCoin;
	static Image imgGunU,imgGunD,imgGunL,imgGunR;
	/**
	 * Eight frame sets: entries 0 to 6 are tinted copies of the road star from effects.pack, one
	 * per palette shift, and entry 7 is the untinted set from gfx.pack.
	 */
	static Image[][] imgBallStar;
	static Image[] imgBallBoom;
	static Image[] imgKernel;
	static Image[] imgRoadStar;
	static Image[] imgHoleColor;

	/**
	 * Set by initGamePlay; draw() paints nothing while it is false, and the first process() call
	 * only sets it.
	 */
	static boolean fInit = false;

	/**
	 * Expanded path, one point per unit step, in fixed-point screen coordinates with an
	 * underground flag; aHoleTrack holds the start point and each point where the path goes under
	 * or above ground.
	 */
	static Coords[] aTrackPoint;
	static Coords[] aHoleTrack;
	static Coords startCoords = new Coords(10, 10);

	/**
	 * Guards initGameGFX so the sprite packs are read only once; deinitGameGFX clears it so the
	 * next load reads them again.
	 */
	private static boolean fGfxLoaded = false;

	/**
	 * Fixed-point factors that map the 500-unit level coordinate space onto the playfield width
	 * and height; loadTrack recomputes them for each track.
	 */
	private static int fpDivW = 65536;
	private static int fpDivH = 65536;
	/**
	 * Playfield rectangle; loadTrack first sets it in pixels, leaving room for the gun images, and
	 * then converts it to fixed point, so after loadTrack all four hold fixed-point values.
	 */
	static int fpOffsetX = 5, fpOffsetY = 5, fpOffsetW = 5, fpOffsetH = 5;
	/**
	 * Extra margin kept above and below the playfield; loadTrack also uses half of it in the
	 * landscape test.
	 */
	static int iAddBarHeight = -1;

	/**
	 * One entry for each of the 35 tracks, with values 0 to 3; loadTrack uses it to choose the gun
	 * side and whether to swap the track's x and y axes.
	 */
	private static int[] levelGunDirect = new int[] { 0, 0, 2, 1, 1, 1, 1, 0,
			2, 2, 0, 1, 0, 2, 3, 0, 0, 1, 0, 0, 0, 1, 2, 0, 0, 0, 0, 1, 0, 0,
			0, 0, 0, 0, 0 };

	/**
	 * True when the screen counts as landscape by loadTrack's test; it is the starting value for
	 * each track's axis swap.
	 */
	private static boolean isFlipLevelGlobal = false;
	/**
	 * Данные для изменения параметров картинки фона
	 */
	static int[][] levelParam = {
		{ 19, 26, 0 },
		{ -42, 8, 5 },
		{ 89, -13, -6 },
		{ -158, -39, -2 },
		{ -158, -39, -42 }
	};
	
	static int state = STATE_NEW_GAME;

	/**
	 * Loads gfx.pack and then effects.pack, and moves the progress bar from 5 up to 27 (the last
	 * tint step gives 6*9/7+20 = 27). imgBG is created only when it is null, so it survives
	 * deinitGameGFX.
	 */
	private static final void initGameGFX() {
		if (!fGfxLoaded) {
			if (imgBG == null) {
				imgBG = Image.createImage(ScreenCanvas.width,ScreenCanvas.height);
				gfxBG = imgBG.getGraphics();
			}
			GameImage gImage = new GameImage("gfx.pack");
			imgScarab = gImage.getFrames("scarab");
			imgBall = new Image[10][];
			for (int i=0;i<imgBall.length;i++){
				imgBall[i] = gImage.getFrames("ball"+i);
			}
			imgMiniBall = gImage.getFrames("miniBall");
			Game.drawProgressBar(5);
			imgBonus = new Image[7][];
			for (int i=0;i<imgBonus.length;i++){
				imgBonus[i] = gImage.getFrames("bon" + i);
			}
			Game.drawProgressBar(10);
			imgFBall = new Image[4][];
			for (int i=0;i<imgFBall.length;i++){
				imgFBall[i] = gImage.getFrames("fBall" + i);
			}
			imgBallClear = gImage.getFrames("ball10");
			imgCoin = gImage.getFrames("coin");
			imgNewCoin = gImage.getFrames("newCoin");
			imgGunU = gImage.getImage("gunU");
			imgGunD = gImage.getImage("gunD");
			imgGunL = gImage.getImage("gunL");
			imgGunR = gImage.getImage("gunR");
			Game.drawProgressBar(15);
			imgExplosion = gImage.getFrames("expl");
			imgRoadStar = gImage.getFrames("effRoad");
			imgBallStar = new Image[8][];
			// Slot 7 takes the untinted road star before the loop below fills slots 0 to 6 with
			// tinted copies.
			imgBallStar[7] = imgRoadStar;
			imgBallBoom = gImage.getFrames("effBoom");
			// palette shifts used to tint the effects for each colour
			int[][] paramSHL = new int[7][];
			paramSHL[0] = new int[] { 0, 0, 0 };
			paramSHL[1] = new int[] { -30, 50, 0 };
			paramSHL[2] = new int[] { 80, 50, 0 };
			paramSHL[3] = new int[] { 180, 50, 0};
			paramSHL[4] = new int[] { -90, 50, 0};
			paramSHL[5] = new int[] { 0, -100, 30};
			paramSHL[6] = new int[] { 0, -100, -30};
			Z.sleepGC(100);
			gImage = new GameImage("effects.pack");
			imgKernel = gImage.getFrames("kernel");
			imgHoleColor = new Image[7];
			// setPalette is called before each read, so the frames read in that pass carry that
			// colour's shift; the pass for index 0 uses a zero shift.
			for (int i = 0; i < 7; i++) {
				gImage.setPalette(paramSHL[i][0], paramSHL[i][1], paramSHL[i][2], false);
				imgBallStar[i] = gImage.getFrames("effRoad");
				imgHoleColor[i] = gImage.getImage("holeColor");
				Game.drawProgressBar(i * 9 / 7 + 20);
			}
			/* Параметры шаров */
			GameItem.radiusScarab = imgScarab[0].getWidth() >> 1;
			// Both radii are half the sprite width, so a ball 20 pixels wide gives a radius of 10.
			GameItem.radiusSphere = imgBall[0][0].getWidth() >> 1;
			Z.sleepGC(10);
			fGfxLoaded = true;
		}
	}
	
	/**
	 * Drops the references to every sprite set and clears fGfxLoaded; draw() reloads them if the
	 * path or play state comes up again. imgBG and gfxBG are kept.
	 */
	static void deinitGameGFX(){
		imgKernel = null;
		imgNewCoin = null;
		imgCoin = null;
		imgHoleColor = null;
		imgBallBoom = null;
		imgRoadStar = null;
		imgExplosion = null;
		imgBallClear = null;
		imgMiniBall = null;
		imgScarab = null;
		imgBallStar = null;
		imgFBall = null;
		imgBonus = null;
		imgBall = null;
		imgGunR = null;
		imgGunL = null;
		imgGunD = null;
		imgGunU = null;
		fGfxLoaded = false;
		Z.sleepGC(10);
	}

	static int currentLevel = 0;
	static int iGlobalScore = 0;
	static int iCurrentScore = 0;
	static int iLastScore = 0;
	static int iComboScoreParam = 1;
	static int iLife = 0;
	static int iPrewComboParam = 0;
	static int iFireBallEffect = 0;
	static int iClearEffect = 0;
	static int iDoubleEffect = 0;
	static int iCurrDoubleCnt = 0;
	static int iBallLost = 0;
	static int iTotalBalls = 0;
	static int iSuperChain = 0;
	/**
	 * Starting value only; initGamePlay recomputes it for each level.
	 */
	static int iRoadLength = 25;
	/**
	 * Worked out when the class is initialised from the difficulty then in effect; initGamePlay
	 * sets it again for each level.
	 */
	static int iColorCount = Game.iGameParamDifficulty == 0 ? 3 : 
		Game.iGameParamDifficulty == 1 ? 4 : 5;

	/**
	 * Параметр выживания. Если true то режим игры выживания
	 */
	static boolean isSurvival = false;
	static boolean isAltControl = false;
	
	/**
	 * Score step for extra lives: one life is added each time the total score passes a multiple of
	 * this value.
	 */
	private static int lifeAdd = 50000;

	/**
	 * Track used in survival mode; it is picked at random when the class loads and changed by
	 * getNextSurvivalLevelNum.
	 */
	static int currSurvivalLevel = X.getRnd(35);

	/**
	 * Builds a level: sprites, then track and items, then background. Example on normal difficulty
	 * (1) at level 12 in quest mode: road = 25+25+12 = 62 and colours = 4+12/10 = 5. In survival
	 * on easy (0) at level 6: road = (15+25+6)>>1 = 23 and colours = 3+6/3 = 5. Colours are capped
	 * at 7.
	 */
	static void initGamePlay(int levelNum) {
		Game.drawProgressBar(0);
		initGameGFX();
		Game.drawProgressBar(30);
		// Track files repeat every 35 levels, so level 37 uses track 2; survival mode uses its own
		// random track instead.
		int levParam = levelNum % 35;
		if (isSurvival) {
			levParam = currSurvivalLevel%35;
		}
		/*
		 * Параметры игры (Длина трека и количество цветов) 
		 */
		int i = Game.iGameParamDifficulty == 0 ? 15 : 
			Game.iGameParamDifficulty == 1 ? 25 : 50;
		i+=25;
		iRoadLength = i;
		iColorCount = Game.iGameParamDifficulty == 0 ? 3 : 
			Game.iGameParamDifficulty == 1 ? 4 : 5;
		iRoadLength += levelNum;
		if (isSurvival) {
			iRoadLength = iRoadLength >> 1;
			iColorCount += (levelNum / 3);
		} else {
			iColorCount += levelNum / 10;
		}
		if (iColorCount > 7)
			iColorCount = 7;
		// Fills aTrackPoint, aHoleTrack and the coin places before the items are created with the
		// new road length.
		loadTrack(levParam,iColorCount);
		GameItem.initItems(iRoadLength);
		// Random background map, tile and palette row; the palette row indexes levelParam.
		int iMapNum = X.getRnd(9);
		int iMapTileNum = X.getRnd(5);
		int iHSLParam = X.getRnd(4);
		Game.drawProgressBar(50);
		createLevelBG(iMapNum,iMapTileNum,iHSLParam);
		Game.drawProgressBar(101);
		Game.drawProgressBar(-1);
		fInit = true;
	}
	
	/**
	 * Draws random track numbers until one fits: when the argument is 0 or 3 it retries until the
	 * track's levelGunDirect value is 1 or 2, and otherwise until it is 0 or 3. The loop runs
	 * until such a draw comes up.
	 */
	private static int getNextSurvivalLevelNum(int currSurvivalLevelNum){
		int iRet = X.getRnd(35);
		if (currSurvivalLevelNum == 0 ||
				currSurvivalLevelNum == 3) {
			while (! (levelGunDirect[iRet] == 1 || 
					levelGunDirect[iRet] == 2)) {
				iRet = X.getRnd(35);
			}
		} else {
			while (! (levelGunDirect[iRet] == 0 || 
					levelGunDirect[iRet] == 3)) {
				iRet = X.getRnd(35);
			}
		}
		return iRet;
	}

	/**
	 * Reads track file levelTrackNum from dataBin.pack: two shorts for the absolute start point,
	 * then records of signed byte dx, signed byte dy and a boolean. Next it reads coin file
	 * "c"+levelTrackNum as pairs of shorts, and finally expands the deltas into unit steps. The
	 * score counters for the level are reset first.
	 */
	static void loadTrack(int levelTrackNum,int colorNum) {
		iCurrentScore = 0;
		iLastScore = 0;
		iComboScoreParam = 1;
		iPrewComboParam = 0;
		// Landscape test that allows for the bars: at 320x240 with a margin of 20, 320 > 240-10 is
		// true.
		isFlipLevelGlobal = ScreenCanvas.width > ScreenCanvas.height - (iAddBarHeight >> 1);
		boolean isFlipLevel = isFlipLevelGlobal;
		Vector vPathTrack = new Vector();
		ByteArrayInputStream bais = new ByteArrayInputStream(X.getFileFromPack("dataBin.pack", levelTrackNum + ""));
		DataInputStream dis = new DataInputStream(bais);
		try {
			if (dis != null) {
				// Tracks beyond the table keep this four-way random gun side; tracks in the table
				// pick 0 or 1 and may add 2.
				int gunParam = X.getRnd(4);
				if (levelTrackNum < levelGunDirect.length) {
					gunParam = X.getRnd(2);
					// gunParam 0 or 1 reserves room above and below (up and down gun images); 2 or
					// 3 reserves room left and right. For example, direction 0 on a portrait
					// screen stays at 0 or 1, and direction 1 on a portrait screen becomes 2 or 3.
					switch (levelGunDirect[levelTrackNum]) {
					case 1:
						gunParam += !isFlipLevel ? 2 : 0;
						break;
					case 2:
						gunParam += !isFlipLevel ? 2 : 0;
						// Directions 2 and 3 turn the axis swap the other way.
						isFlipLevel = !isFlipLevel;
						break;
					case 3:
						gunParam += isFlipLevel ? 2 : 0;
						isFlipLevel = !isFlipLevel;
						break;
					default:
						gunParam += isFlipLevel ? 2 : 0;
						break;
					}
				}

				GameItem.gunInit(gunParam, colorNum,true);

				int x = 0;
				int y = 0;
				boolean lastUnderGround = false;

				// Only the sides that hold a gun get the gun image size added to the 5-pixel
				// margin; iAddBarHeight is always taken from the top and bottom.
				if (gunParam == 0 || gunParam == 1) {
					fpOffsetX = 5;
					fpOffsetW = ScreenCanvas.width - fpOffsetX - 5;
					fpOffsetY = imgGunU.getHeight() + 5 + iAddBarHeight;
					fpOffsetH = ScreenCanvas.height - fpOffsetY - 5 - imgGunD.getHeight() - iAddBarHeight;
				} else {
					fpOffsetX = imgGunL.getWidth() + 5;
					fpOffsetW = ScreenCanvas.width - fpOffsetX - 5 - imgGunR.getWidth();
					fpOffsetY = 5 + iAddBarHeight;
					fpOffsetH = ScreenCanvas.height - fpOffsetY - 5 - iAddBarHeight;
				}

				// Level data spans 0 to 500 units on each axis; a playfield 300 pixels wide gives
				// a factor of 0.6, so unit 250 maps to pixel 150.
				fpDivW = X.div(X.intToFP(fpOffsetW), X.intToFP(500));
				fpDivH = X.div(X.intToFP(fpOffsetH), X.intToFP(500));

				// These are converted only after the divisors are computed from the pixel sizes,
				// so that later sums add fixed point to fixed point.
				fpOffsetX = X.intToFP(fpOffsetX);
				fpOffsetY = X.intToFP(fpOffsetY);
				fpOffsetW = X.intToFP(fpOffsetW);
				fpOffsetH = X.intToFP(fpOffsetH);

				int ax = dis.readShort();
				int ay = dis.readShort();

				// Only the start point gets the playfield offset; the deltas that follow are
				// relative and stay unoffset.
				x = X.mul(X.intToFP(!isFlipLevel ? ax : ay), fpDivW) + fpOffsetX;
				y = X.mul(X.intToFP(!isFlipLevel ? ay : ax), fpDivH) + fpOffsetY;
				startCoords = new Coords(x, y);

				while (dis != null) {
					try {
						// Each delta is one byte cast to byte, giving a range of -128 to 127.
						// read() returns -1 instead of throwing at the end of the data, so the
						// loop actually ends on the EOFException from readBoolean.
						ax = (byte) dis.read();
						ay = (byte) dis.read();

						x = X.mul(X.intToFP(!isFlipLevel ? ax : ay), fpDivW);
						y = X.mul(X.intToFP(!isFlipLevel ? ay : ax), fpDivH);

						// A set flag toggles the underground state, so every point between two
						// flagged records is underground.
						if (dis.readBoolean()) {
							if (lastUnderGround) {
								lastUnderGround = false;
							} else {
								lastUnderGround = true;
							}
						}

						vPathTrack.addElement(new Coords(x, y, lastUnderGround));

					} catch (EOFException eofE) {
						dis.close();
						bais.close();
						break;
					} catch (Throwable t) {
						dis.close();
						bais.close();
						throw t;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		bais = new ByteArrayInputStream(X.getFileFromPack("dataBin.pack", "c" + levelTrackNum));
		dis = new DataInputStream(bais);
		try {
			if (dis != null) {
				//coinPlace
				GameItem.coinPlace.removeAllElements(); //init elements
				while (dis != null) {
					try {
						int dataXY[] = new int[2];
						int x = dis.readShort();
						int y = dis.readShort();
						// When axes are swapped, the coin's stored y becomes screen x and its
						// stored x becomes screen y, as for the track.
						dataXY[0] = X.mul(X.intToFP(!isFlipLevel ? x : y), fpDivW) + fpOffsetX; //X
						dataXY[1] = X.mul(X.intToFP(isFlipLevel ? x : y), fpDivH) + fpOffsetY; //Y
						GameItem.coinPlace.addElement(dataXY);
					} catch (EOFException eofE) {
						dis.close();
						bais.close();
						break;
					} catch (Throwable t) {
						dis.close();
						bais.close();
						throw t;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Vector vCheckPoint = new Vector();
		int fpEnd = 0, fpStart = 0;
		Coords nullCoords = new Coords(0, 0);
		for (int i = 0; i < vPathTrack.size(); i++) {
			fpStart = fpEnd;
			fpEnd += Coords.distanceFP(nullCoords, (Coords) vPathTrack.elementAt(i));
			vCheckPoint.addElement(new Coords(fpStart, fpEnd));
		}

		// Each delta is cut into steps as many as its whole length: a delta of (6,8) with length
		// 10 yields ten points, each 0.6 and 0.8 further on. Deltas shorter than one unit add no
		// points.
		Vector vTrackPoint = new Vector();
		Vector vHoleTrack = new Vector();
		Coords currCoords = startCoords.cloneCoords();
		try {
			boolean lastUnderGround = false;
			for (int i = 0, iDistance; i < vPathTrack.size(); i++) {
				iDistance = X.toInt(Coords.distanceFP(nullCoords, (Coords) vPathTrack.elementAt(i)));
				if (iDistance == 0)
					continue;
				Coords currPoint = (Coords) vPathTrack.elementAt(i);
				Coords currPointDiv = currPoint.div(iDistance);
				Coords tmpPoint = currCoords.cloneCoords();
				tmpPoint.underground = currPoint.underground;
				// A hole point is recorded at the first segment and at each change of the
				// underground state, placed where that segment begins.
				if (currPoint.underground != lastUnderGround || i == 0) {
					lastUnderGround = currPoint.underground;
					vHoleTrack.addElement(tmpPoint.cloneCoords());
				}
				for (int j = 0; j < iDistance; j++) {
					vTrackPoint.addElement(tmpPoint.add(currPointDiv));
					tmpPoint.addSelf(currPointDiv);
				}
				// The cursor moves by the full delta rather than by the summed steps, so rounding
				// in the steps does not carry into the next segment.
				currCoords.addSelf(currPoint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Thins each underground run: the first point is kept, then removal alternates with
		// keeping. A run a,b,c,d,e keeps a, c and e. i-- makes the loop examine the element that
		// moves into the removed slot.
		int underGroundPathLength = 0;
		boolean currUnderGroundPlace = false;
		for (int i = 0; i < vTrackPoint.size(); i++) {
			if (((Coords) vTrackPoint.elementAt(i)).underground) {
				if (currUnderGroundPlace) {
					underGroundPathLength++;
					if (underGroundPathLength > 1 && underGroundPathLength < 3) {
						vTrackPoint.removeElementAt(i);
						i--;
					} else if (underGroundPathLength >= 3) {
						underGroundPathLength = 1;
					}
				} else {
					currUnderGroundPlace = true;
					underGroundPathLength = 1;
				}
			} else {
				currUnderGroundPlace = false;
				underGroundPathLength = 0;
			}
		}
		aTrackPoint = new Coords[vTrackPoint.size()];
		aHoleTrack = new Coords[vHoleTrack.size()];
		vTrackPoint.copyInto(aTrackPoint);
		vHoleTrack.copyInto(aHoleTrack);
	}

	/**
	 * Tiles the chosen back image over the whole background from the top-left, so the last row and
	 * column may run past the edge. Then it reads map "m"+iMapNum as records of a one-byte decor
	 * index and two shorts, scaled from 500 units to the full screen rather than to the playfield.
	 */
	static void createDecorBG(GameImage gImage, int iMapTileNum, int iMapNum) {
		Image tmp = gImage.getImage("back" + iMapTileNum);
		gImage.deleteFramesFromHash("back");
		Image[] imgDecor = new Image[50];
		Z.sleepGC(10);

		for (int j = 0; j < ScreenCanvas.height; j += tmp.getHeight()) {
			for (int i = 0; i < ScreenCanvas.width; i += tmp.getWidth()) {
				gfxBG.drawImage(tmp, i, j, Graphics.LEFT | Graphics.TOP);
			}
		}

		String fileName = "m" + iMapNum;
		ByteArrayInputStream bais = new ByteArrayInputStream(X.getFileFromPack("dataBin.pack", fileName));
		DataInputStream dis = new DataInputStream(bais);
		try {
			int tDivW = X.div(X.intToFP(ScreenCanvas.width), X.intToFP(500));
			int tDivH = X.div(X.intToFP(ScreenCanvas.height), X.intToFP(500));
			if (dis != null) {
				while (dis != null) {
					try {
						int decor = dis.read();
						int x = X.mul(X.intToFP(dis.readShort()), tDivW);
						int y = X.mul(X.intToFP(dis.readShort()), tDivH);

						// Decor images are loaded once per call on first use; indices whose image
						// comes back null are skipped.
						if (imgDecor[decor] == null) {
							imgDecor[decor] = gImage.getImage("decor" + decor, true);
						}

						if (imgDecor[decor] != null) {
							gfxBG.drawImage(imgDecor[decor], X.toInt(x), X.toInt(y), Graphics.HCENTER | Graphics.VCENTER);
						}

					} catch (EOFException eofE) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e = null;
		} finally {
			try {
				dis.close();
				bais.close();
			} catch (Exception e) {
			}
		}
		bais = null;
		dis = null;
		imgDecor = null;

		Z.sleepGC(100);
	}

	/**
	 * Paints the level background into imgBG in layers: decor, the lower part of each hole, the
	 * road frames, random road cover, the hole tops, then the top and bottom bars and the artefact
	 * frame. The layer order makes the road cover the lower hole images and the hole tops sit
	 * above the road. Existing effects are cleared first, since the two end holes add kernel
	 * effects.
	 */
	static void createLevelBG(int iMapNum, int iMapTileNum,int iHSLParam) {
		GameEffect.gameEffect.removeAllElements();
		Z.sleepGC(50);
		GameImage gImage = new GameImage("gameBack.pack");
		gImage.setPalette(levelParam[iHSLParam][0], levelParam[iHSLParam][1], levelParam[iHSLParam][2], false);
		Game.drawProgressBar(55);
		createDecorBG(gImage, iMapTileNum,iMapNum);
		Game.drawProgressBar(60);
		Z.sleepGC(50);
		Image[] imgBGRoad = gImage.getFrames("roadC", true);
		Image[] imgRoad = gImage.getFrames("road-", true);
		Image imgHoleIn = gImage.getImage("holeIn", true);
		Image imgHoleOut = gImage.getImage("holeOut", true);
		Image imgHoleUp = gImage.getImage("holeUP", true);
		Game.drawProgressBar(65);
		int i = 0, colorIndex = 1,r=0;
		for (i = 0; i < aHoleTrack.length; i++) {
			Coords currCoords = aHoleTrack[i];
			// Even holes get the out image and odd holes the in image; the first and last holes
			// also get the kernel effect.
			gfxBG.drawImage(((i & 1) == 0) ?  imgHoleOut : imgHoleIn, X.toInt(currCoords.x), X.toInt(currCoords.y),
					Graphics.HCENTER | Graphics.VCENTER);
			// Only inner holes get a colour ring; colorIndex rises after each even index, so holes
			// 1 and 2 share colour 1 and holes 3 and 4 share colour 2.
			if (i > 0 && i < aHoleTrack.length - 1) {
				gfxBG.drawImage(imgHoleColor[colorIndex % 7], X.toInt(currCoords.x), X.toInt(currCoords.y),
						Graphics.HCENTER | Graphics.VCENTER);
				colorIndex += (i & 1) == 0 ? 1 : 0;
			}
			
			if (i == aHoleTrack.length - 1) {
				GameEffect.addEffect(GameEffect.TYPE_KERNEL, X.toInt(currCoords.x), X.toInt(currCoords.y),0);
			}
			
			if (i == 0) {
				GameEffect.addEffect(GameEffect.TYPE_KERNEL, X.toInt(currCoords.x), X.toInt(currCoords.y),0);
			}
		}
		Z.sleepGC(50);
		Game.drawProgressBar(70);
		// Each road frame is drawn over every above-ground point except the last, one frame after
		// another, moving the progress bar from 70 to 79.
		for (r = 0; r < imgRoad.length; r++) {
			for (i = 0; i < aTrackPoint.length - 1; i++) {
				Coords tCoords = aTrackPoint[i];
				if (tCoords.underground)
					continue;
				
				gfxBG.drawImage(imgRoad[r], X.toInt(tCoords.x), X.toInt(tCoords.y), 
						Graphics.HCENTER | Graphics.VCENTER);
			}
			Game.drawProgressBar(r*10/imgRoad.length + 70);
		}
		
		for (i = 0; i < aTrackPoint.length; i++) {
			Coords currCoords = aTrackPoint[i];
			if (currCoords.underground) 					
				continue;
			
			// A random cover frame per point; Math.abs is needed because nextInt()%n can be
			// negative.
			gfxBG.drawImage(imgBGRoad[Math.abs(X.rnd.nextInt()%imgBGRoad.length)], X.toInt(currCoords.x), X.toInt(currCoords.y),
					Graphics.HCENTER | Graphics.VCENTER);
		}

		Z.sleepGC(50);
		Game.drawProgressBar(90);
		i = 0;
		// Reset to 1 so the colour rings over the hole tops repeat the sequence of the first pass.
		colorIndex = 1;
		for (i = 0; i < aHoleTrack.length; i++) {
			Coords currCoords = aHoleTrack[i];
			gfxBG.drawImage(imgHoleUp, X.toInt(currCoords.x), X.toInt(currCoords.y),
					Graphics.HCENTER | Graphics.VCENTER);
			if (i > 0 && i < aHoleTrack.length - 1) {
				gfxBG.drawImage(imgHoleColor[colorIndex % 7], X.toInt(currCoords.x), X.toInt(currCoords.y),
						Graphics.HCENTER | Graphics.VCENTER);
				colorIndex += (i & 1) == 0 ? 1 : 0;
			}
		}

		imgRoad = null;
		Z.sleepGC(50);
		Game.drawProgressBar(95);
		// A zero shift, so the bars are read untinted.
		gImage.setPalette(0, 0, 0, false);
		Image gBar0 = gImage.getImage("gBarU", true);
		Image gBar1 = gImage.getImage("gBarD", true);
		for (i=0;i<ScreenCanvas.width;i+=gBar0.getWidth()){
			gfxBG.drawImage(gBar0,i,0,Graphics.LEFT | Graphics.TOP);
			gfxBG.drawImage(gBar1,i,ScreenCanvas.height,Graphics.LEFT | Graphics.BOTTOM);
		}
		if (Artefact.isArtefactPresent){
			Z.sleepGC(50);
			Game.drawProgressBar(96);
			gBar0 = gImage.getImage("gBarLU", true);
			gBar1 = gImage.getImage("gBarLD", true);
			gfxBG.drawImage(gBar0,0,0,Graphics.LEFT | Graphics.TOP);
			gfxBG.drawImage(gBar1,0,ScreenCanvas.height,Graphics.LEFT | Graphics.BOTTOM);
			Z.sleepGC(50);
			Game.drawProgressBar(97);
			gBar0 = gImage.getImage("gBarRU", true);
			gBar1 = gImage.getImage("gBarRD", true);
			gfxBG.drawImage(gBar0,ScreenCanvas.width,0,Graphics.RIGHT | Graphics.TOP);
			gfxBG.drawImage(gBar1,ScreenCanvas.width,ScreenCanvas.height,Graphics.RIGHT | Graphics.BOTTOM);
			Z.sleepGC(50);
			Game.drawProgressBar(98);
			gBar0 = gImage.getImage("gBarCD", true);
			gfxBG.drawImage(gBar0,ScreenCanvas.width>>1,ScreenCanvas.height,Graphics.HCENTER | Graphics.BOTTOM);
		}
		Z.sleepGC(50);
		Game.drawProgressBar(99);
	}

	/**
	 * Reads a platform string (the system property named by X.str_b4Platform, or the app property
	 * named by X.str_b5Version when that is null) and checks it against an '@'-separated list
	 * decoded from property "PME". It matches if it starts with any entry but the last, or equals
	 * any entry. On a match the random delay is negated and stored under the platform key in
	 * X.items. If the string equals the app property named by X.str_b2NoUse1, a new delay is
	 * returned without storing it under strVER. On any exception the first delay is returned.
	 */
	static int hVerifyMEPlatform(){
		Z z = Z.self;
		Hashtable hash = X.items;
		String propertyName = "PME";
		int key1 = X.scrPer3;
		int iRet = X.getRandomDelay();
		try	{
			String strMEP = System.getProperty(new String(X.str_b4Platform));
			String strVER = MIDlet.getAppProperty(new String(X.str_b5Version));
			if (strMEP == null) {
				strMEP = strVER;
			}
			String strMEPEtalon = X.getProperty(propertyName);
			strMEPEtalon = new String(X.hexToBytes(strMEPEtalon, key1, false));
			String strMEPEtalonMass[] = X.SplitValue(strMEPEtalon, '@');
			boolean isCorrect = false;
			for (int i = 0; i < strMEPEtalonMass.length - 1; i++){
				if (strMEP.startsWith(strMEPEtalonMass[i])){
					isCorrect = true;
					break;
				}
			}
			if (!isCorrect){
				for (int i = 0; i < strMEPEtalonMass.length; i++){
					if (strMEPEtalonMass[i].equals(strMEP)){
						isCorrect = true;
						break;
					}
				}
			}
			if (isCorrect){
				iRet = -iRet;
				hash.put(new String(X.str_b4Platform), "" + iRet);
			}
			String strProp = new String(X.str_b2NoUse1);
			if (strMEP.equals(MIDlet.getAppProperty(strProp))){
				iRet = X.getRandomDelay();
				return iRet;
			}		
			hash.put(strVER, "" + iRet);
			return iRet;
		}catch (Exception e){
		}
		return iRet;
	}

	/**
	 * Draws nothing until fInit is set, and reloads the sprites first if they were released while
	 * in the path or play state.
	 */
	static void draw(Graphics g) {
		if (fInit) {
			if (!fGfxLoaded){
				if (state == STATE_DRAW_PATH || state == STATE_PLAY_GAME){
					initGameGFX();
					Game.drawProgressBar(101);
					Game.drawProgressBar(-1);
				}
			}
			
			switch (state) {
			case STATE_DRAW_PATH:
				g.drawImage(imgBG,0,0,Graphics.TOP | Graphics.LEFT);
				GameEffect.drawAll(g);
				break;
			case STATE_PLAY_GAME:
				g.drawImage(imgBG,0,0,Graphics.TOP | Graphics.LEFT);
				GameItem.drawAll(g);
				GameItem.gunDraw(g);
				GameEffect.drawAll(g);
				if (ImageFont.defaultFont){
					g.setClip(0,0,ScreenCanvas.width, ScreenCanvas.height);
					// Lives are shown as iLife-1, and the score as the total of earlier levels
					// plus the current one.
					Game.fontAlt.drawString(g, "生命:" + (iLife-1), 12, 17, 
							Graphics.TOP | Graphics.LEFT);
					Game.fontAlt.drawString(g, (iGlobalScore+iCurrentScore) + "", 
							ScreenCanvas.width - 12, 17, 
							Graphics.TOP | Graphics.RIGHT);
				}else{
					Game.fontAlt.drawString(g, "# x " + (iLife-1),3,0,Graphics.TOP | Graphics.LEFT);
					Game.fontAlt.drawString(g, (iGlobalScore+iCurrentScore) + "", ScreenCanvas.width - 4, 0, Graphics.TOP | Graphics.RIGHT);
				}
				break;
			case STATE_DRAW_ARTEFACT:
				if (imgBG != null) {
					g.drawImage(imgBG, 0, 0, Graphics.TOP | Graphics.LEFT);
					Artefact.drawArtefact(g);
					int iSoftOffsetX = 0;
					if (X.getProperty("BBSofts", GameMenu.bBBSoftDefault)){
						iSoftOffsetX = ScreenCanvas.width/6;
						Game.fontAlt.drawString(g, X.getProperty("strNext"), iSoftOffsetX + 3, ScreenCanvas.height, 
								Graphics.BOTTOM | Graphics.LEFT);
						Game.fontAlt.drawString(g, X.getProperty("strMenu"), ScreenCanvas.width - 4 - iSoftOffsetX, ScreenCanvas.height, 			
								Graphics.BOTTOM | Graphics.RIGHT);						
					}else{
						Game.fontAlt.drawString(g, X.getProperty("strMenu"), 3, ScreenCanvas.height, 
								Graphics.BOTTOM | Graphics.LEFT);
						Game.fontAlt.drawString(g, X.getProperty("strNext"), ScreenCanvas.width - 4 - iSoftOffsetX, ScreenCanvas.height, 			
								Graphics.BOTTOM | Graphics.RIGHT);						
					}
					// touch areas of the soft keys, at least 72 pixels wide
					if (ScreenCanvas.iPointerState == 1 || 
							ScreenCanvas.iPointerState == 2){
						int iX, iY, iW, iH;
						iW = Game.fontAlt.stringWidth(X.getProperty("strNext")); 
						if (X.getProperty("BBSofts", GameMenu.bBBSoftDefault)){
							iX = iSoftOffsetX + 3;
						}else{
							iX = ScreenCanvas.width - 4 - iSoftOffsetX - iW;
						}
						iY = ScreenCanvas.height - 72;
						iH = 72;
						if (iW < iH){
							iX = (iW >> 1) + iX - (iH>>1);
							iW = iH;
						}
						if (iX < 0){
							iX = 0;
						}
						if (iX + iW > ScreenCanvas.width){
							iX = ScreenCanvas.width - iW;
						}
						if (ScreenCanvas.isPointerInArea(iX, iY, iX + iW, iY + iH)){
							X.SoftRight = true;
							ScreenCanvas.iPointerState = 0;
						}
						iW = Game.fontAlt.stringWidth(X.getProperty("strMenu"));
						if (X.getProperty("BBSofts", GameMenu.bBBSoftDefault)){
							iX = ScreenCanvas.width - 4 - iSoftOffsetX - iW;
						}else{
							iX = iSoftOffsetX + 3;
						}
						if (iW < iH){
							iX = (iW >> 1) + iX - (iH>>1);
							iW = iH;
						}
						if (iX < 0){
							iX = 0;
						}
						if (iX + iW > ScreenCanvas.width){
							iX = ScreenCanvas.width - iW;
						}
						if (ScreenCanvas.isPointerInArea(iX, iY, iX + iW, iY + iH)){
							X.SoftLeft = true;
							ScreenCanvas.iPointerState = 0;						
						}						
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Advances one step a frame. If the screen size no longer matches imgBG, it shows a warning
	 * and sends Game back to the menu instead.
	 */
	static void process() {
		if (fInit) {
			if (imgBG != null && (imgBG.getWidth() != ScreenCanvas.width || imgBG.getHeight() != ScreenCanvas.height)) {
				GameMenu.initInfo("strWarning", ImageFont.format(X.getProperty("sizeChangeText"),new Object[] {Z.strVersion}), "strMenu", null);
				Game.state = Game.STATE_DRAWINFO_BACKTOMENU;
			} else {
				switch (state) {
				case STATE_START_LEVEL:
					Game.sndPlay(Game.SND_TRACK, 1);
					int ii = 0;
					// One road star every ball width (twice the radius) along the track, for
					// above-ground points only; ii counts only the stars added, and -(ii>>1) gives
					// each pair of stars the same value.
					for (int i = 0; i < aTrackPoint.length; i+=GameItem.radiusSphere<<1) {
						Coords tCoords = aTrackPoint[i];
						if (tCoords.underground)
							continue;
						GameEffect.addEffect(GameEffect.TYPE_ROAD_STAR, X.toInt(tCoords.x), X.toInt(tCoords.y), -(ii >> 1));
						ii++;
					}
					iComboScoreParam = 1;
					iPrewComboParam = 0;
					iSuperChain = iTotalBalls = iBallLost = iCurrDoubleCnt = iDoubleEffect = iClearEffect = iFireBallEffect = 0;
					iCurrentScore = 0;
					state = STATE_DRAW_PATH;
					break;
				case STATE_DRAW_PATH:
					state = STATE_PLAY_GAME;
					ScreenCanvas.setSensorDefault();
					ScreenCanvas.timeOutDrawStylusKey = 0;
					break;
				case STATE_PLAY_GAME:
					// A true result means the level ended; lastLevelComplite tells a cleared track
					// from a lost one.
					if (GameItem.processAll()) {
						if (GameItem.lastLevelComplite) {
							if (!isSurvival) {
								currentLevel++;
								if (X.getProperty("deinitGameGfx", false)){
									deinitGameGFX();
								}
								state = STATE_DRAW_STATISTICS;
							} else {
								// Survival needs (difficulty+1)*30000 points on a track, so normal
								// needs 60000. Below that, the same track restarts one ball longer
								// and the current score is kept.
								if (iCurrentScore >= (Game.iGameParamDifficulty + 1) * 30000) { 
									iGlobalScore += iCurrentScore;
									iLife++;
									currentLevel++;
									currSurvivalLevel = getNextSurvivalLevelNum(currSurvivalLevel);
									X.releaseAll();
									initGamePlay(currentLevel);
									state = STATE_START_LEVEL;
								} else {
									iRoadLength++;
									GameItem.initItems(iRoadLength);
									GameItem.gunInit(GameItem.gunType, GameItem.maxGunBullet,false);
								}
							}
						} else {
							// Losing costs a life; STATE_AFTER_MICRO_PAYMENT then decides whether
							// play goes on. With isGameSBL set and no lives left, Game.state is
							// also set to 30.
							iLife--;
							if (X.getProperty("isGameSBL", false) && iLife <= 0) {
								Game.state = 30;
							}
							state = STATE_AFTER_MICRO_PAYMENT;
						}
					} else {
						// Compares how many whole lifeAdd steps the total held before and after
						// this frame: 40000+9000 gives 0 and 40000+12000 gives 1, so one life is
						// added.
						int tmpScore0 = (iGlobalScore + iLastScore)/lifeAdd;
						int tmpScore1 = (iGlobalScore + iCurrentScore)/lifeAdd;
						if (tmpScore0 < tmpScore1) {
							iLife++;
							GameEffect.setEffectGunRemove(Game.fontAlt.getHeight() << 1, Game.fontAlt.getHeight() >> 1);
						}
						iLastScore = iCurrentScore;
					}	
					if (X.isCheatOn) {
						if (X.KeyStar) {
							X.releaseAll();
							isFlipLevelGlobal = !isFlipLevelGlobal;
							initGamePlay(currentLevel);
							state = STATE_START_LEVEL;
						}
						// Debug key: skips to the next level and rebuilds it.
						if (X.KeyZero) {
							X.releaseAll();
							currentLevel++;
							initGamePlay(currentLevel);
							state = STATE_START_LEVEL;
						}
					}
					break;
				case STATE_DRAW_STATISTICS:
					X.releaseAll();
					Game.state = Game.STATE_RESULT;
					// currentLevel has already been raised, so a value of 35 here means the last
					// track was cleared.
					iGlobalScore += iCurrentScore;
					if (!isSurvival){
						if (GameItem.lastLevelComplite && currentLevel < 35) {
							// Bonus for cleared levels: lives * 5000 * 2^difficulty, so 3 lives on
							// hard (2) gives 60000. It is added to both totals so the results text
							// includes it.
							iGlobalScore += iLife*5000*(1<<Game.iGameParamDifficulty);
							iCurrentScore += iLife*5000*(1<<Game.iGameParamDifficulty);
						}
						String strResultInfo = "";
						if (!GameItem.lastLevelComplite){
							strResultInfo = X.getProperty("resultGOvr") + "$$";
						}
						if (GameItem.lastLevelComplite && currentLevel == 35){
							strResultInfo = X.getProperty("resultGWin") + "$$";
						}
						GameMenu.initInfo("strResult", 
								ImageFont.format(strResultInfo +
									X.getProperty("resultText"),
									new Object[]{
										"" + currentLevel, 
										GameItem.lastLevelComplite ? 
												X.getProperty("resultLvOk") : 
													X.getProperty("resultLvNO"), 
										"" + iCurrentScore,"" + iGlobalScore,
										"" + iClearEffect,"" + iFireBallEffect,
										"" + iDoubleEffect,"" + iBallLost,
										"" + iTotalBalls,"" + iSuperChain
									}), "strMenu", "strNext");
						iCurrentScore = 0;
						if (GameItem.lastLevelComplite && currentLevel < 35) {
							Game.saveOptions();
							state = STATE_INIT_ARTEFACT;
							Game.sndPlay(Game.SND_LEV_COMPLETE, 1);
						} else {
							state = STATE_NEW_GAME;
							if (!GameItem.lastLevelComplite) {
								Game.sndPlay(Game.SND_GAMEOVER, 1);
							} else {
								Game.sndPlay(Game.SND_WIN, 1);
							}
						}

						// A running challenge is finished with the total score; otherwise the
						// total goes to the quest board for the current difficulty.
						if (Application.isChallenge){
							DGC.finishChallenge(iGlobalScore);
							Application.isChallenge = false;								
						} else if (Game.iGameParamDifficulty == 0) {
							DGC.reportScore(iGlobalScore, "com.dorredex.zumzum.highscores.questeasy");
						} else if (Game.iGameParamDifficulty == 1) {
							DGC.reportScore(iGlobalScore, "com.dorredex.zumzum.highscores.questnormal");
						} else if (Game.iGameParamDifficulty == 2) {
							DGC.reportScore(iGlobalScore, "com.dorredex.zumzum.highscores.questhard");
						}
						
					} else {
						// A cleared track in survival rebuilds and starts the next level at once,
						// with no results screen.
						if (GameItem.lastLevelComplite) {
							Game.saveOptions();
							X.releaseAll();
							Game.sndPlay(Game.SND_LEV_COMPLETE, 1);
							initGamePlay(currentLevel);
							state = STATE_START_LEVEL;
						} else {
							GameMenu.initInfo("strResult", ImageFont.format(X.getProperty("resultSurv"),
									new Object[]{
										"" + iGlobalScore			
									}), "strMenu", "strNext");
							iCurrentScore = 0;
							state = STATE_NEW_GAME;
							Game.sndPlay(Game.SND_GAMEOVER, 1);
						}
						if (Application.isChallenge){
							DGC.finishChallenge(iGlobalScore);
							Application.isChallenge = false;
						} else if (Game.iGameParamDifficulty == 0) {
							DGC.reportScore(iGlobalScore, "com.dorredex.zumzum.highscores.survivaleasy");
						} else if (Game.iGameParamDifficulty == 1) {
							DGC.reportScore(iGlobalScore, "com.dorredex.zumzum.highscores.survivalnormal");
						} else if (Game.iGameParamDifficulty == 2) {
							DGC.reportScore(iGlobalScore, "com.dorredex.zumzum.highscores.survivalhard");
						}
						
					}
					
					// Achievements are checked on every results pass, against the total score and
					// the counters of the level just played.
					if (iGlobalScore >= 1000000){
						DGC.updateAchievement(1.0F,"com.dorredex.zumzum.achievement.hscore");
					}
					if (iDoubleEffect >= 30){
						DGC.updateAchievement(1.0F,"com.dorredex.zumzum.achievement.combo");
					}
					if (iClearEffect >= 300){
						DGC.updateAchievement(1.0F,"com.dorredex.zumzum.achievement.snick");
					}
					break;
				case STATE_NEW_GAME:
					GameItem.bonusItems.removeAllElements();
					iGlobalScore = 0;
					currentLevel = 0;
					// Lives come from property iDefLifes, with 3 when it is absent.
					iLife = X.getProperty("iDefLifes", 3);
					if (!isSurvival) {
						state = STATE_INIT_ARTEFACT;
					} else {
						X.releaseAll();
						initGamePlay(currentLevel);
						state = STATE_START_LEVEL;
					}
					break;
				case STATE_GAMEOVER:
					GameMenu.initEnterName();
					Game.state = Game.STATE_GAMEOVER;
					state = STATE_NEW_GAME;
					Game.saveOptions();
					break;
				// With lives left, the same track restarts with new items and a re-armed gun;
				// otherwise the level counter and survival track move on and the results are
				// shown.
				case STATE_AFTER_MICRO_PAYMENT:
					if (iLife > 0){
						Game.saveOptions();
						GameItem.initItems(iRoadLength);
						GameItem.gunInit(GameItem.gunType, GameItem.maxGunBullet, false);
						state = STATE_PLAY_GAME;
					} else {
						if (X.getProperty("deinitGameGfx", false)){
							deinitGameGFX();
						}
						currentLevel++;
						currSurvivalLevel = getNextSurvivalLevelNum(currSurvivalLevel);
						state = STATE_DRAW_STATISTICS;
						Game.saveOptions();
					}
					break;
				case STATE_DRAW_ARTEFACT:
					stateDrawArtefact();
					break;
				case STATE_INIT_ARTEFACT:
					if (! isSurvival) {
						Artefact.initArtefact(currentLevel);
						state = STATE_DRAW_ARTEFACT;
					} else {
						initGamePlay(currentLevel);
						state = STATE_START_LEVEL;
					}
					break;
				}
			}
		} else {
			fInit = true;
		}
	}
	
	/**
	 * Fire or the right soft key leaves the artefact screen and builds the level; processArtefact
	 * still runs in that same call.
	 */
	public final static void stateDrawArtefact() {
		if (X.KeyFire || X.SoftRight){
			X.releaseAll();
			Artefact.deinitArtefact(); 
			initGamePlay(currentLevel);
			state = STATE_START_LEVEL;
		}
		Artefact.processArtefact();
	}
	
	/**
	 * Resets the score and level with a fixed 3 lives, whereas STATE_NEW_GAME reads iDefLifes and
	 * also clears the bonus items.
	 */
	public final static void stateNewGame() {
		iGlobalScore = 0;
		currentLevel = 0;
		iLife = 3;
	}

}
