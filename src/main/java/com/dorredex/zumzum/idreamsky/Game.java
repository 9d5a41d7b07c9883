/*
 * Runs the game's top-level screen flow as a static state machine. init loads fonts, menus, saved
 * options, sounds and splash images, redrawing between steps, and sets fInit last. After that,
 * process advances the current state from input once per frame and draw paints whatever that state
 * shows. The shared fields state, nextState and firstState carry the flow: some screens set
 * nextState before passing through the game-type or difficulty menu, which reads it later. Options
 * and a paused game go to a record store through saveOptions and come back through loadOptions.
 * Other paths build SMS texts for scores and extra lives, submit scores over HTTP, and start a
 * game straight from a challenge identifier.
 */
package com.dorredex.zumzum.idreamsky;

import android.content.Intent;

import com.idreamsky.gamecenter.DGC;
import com.idreamsky.gamecenter.payment.PaymentAPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

public class Game {

	/**
	 * Screen codes held in state; draw and process both switch on them, so every value must stay
	 * distinct and a new screen needs a case in each switch.
	 */
	static final int STATE_NONE = 0;
	static final int STATE_SHOW_LOGO = 1;
	static final int STATE_SHOW_PROV = 2;
	static final int STATE_SHOW_SPLASH = 3;
	static final int STATE_MENU = 4;
	static final int STATE_DIFFICULTY = 5;
	static final int STATE_GAME = 6;
	static final int STATE_ARTIFACT = 7;
	static final int STATE_HELP = 8;
	static final int STATE_ABOUT = 9;
	static final int STATE_RESULT = 10;
	static final int STATE_GAMEOVER = 11;
	static final int STATE_ABORT_GAME = 12;
	static final int STATE_SCORE = 13;
	static final int STATE_ENTER_NAME = 14;
	static final int STATE_MENU_OPTIONS = 15;
	static final int STATE_MENU_GAMETYPE = 16;
	static final int STATE_SNDQUEST = 17;
	static final int STATE_ABOUT_DEFENCE = 18;
	static final int STATE_BUY_SMS = 19;
	static final int STATE_BUY_NOSMS = 20;
	static final int STATE_DRAWINFO_BACKTOMENU = 21;
	static final int STATE_QUEST_SCORING = 22;
	static final int STATE_INIT_RESULT_SENT_SCORING = 23;
	static final int STATE_RESULT_SENT_SCORING = 24;
	static final int STATE_SCORES_SCORING = 25;
	static final int STATE_FIRST_MULTILANG_MENU = 26;
	static final int STATE_MULTILANG_MENU = 27;
	static final int STATE_BUY_LIFE_SMS = 28;
	static final int STATE_BUY_LIFE_FAILED = 29;
	static final int STATE_BYE_LIFE_INIT = 30;
	static final int STATE_BYE_LIFE_FAILED_INIT = 31;
	static final int STATE_HTTP_SCORING = 32;
	static final int STATE_HTTP_SCORING_RESULT = 33;
	static final int STATE_FIRST_CTRL_HELP = 34;
	static final int STATE_BUY_LIFE_SMS_ADD = 35;

	/**
	 * Return codes stored in each menu's menuItemRet. Codes of different menus overlap (MNU_CONT
	 * and MNU_CONTROL are both 1, MNU_ABOUT and MNU_MUL_LANG are both 3), so a code only means
	 * something inside the switch for its own menu.
	 */
	static final int MNU_PLAY = 0;
	static final int MNU_CONT = 1;
	static final int MNU_HELP = 2;
	static final int MNU_ABOUT = 3;
	static final int MNU_WAP = 4;
	static final int MNU_OPTIONS = 7;
	static final int MNU_SCORE = 6;
	static final int MNU_EXIT = 15;

	static final int MNU_MUL_LANG = 3;
	static final int MNU_BACK = 5;

	static final int MNU_CONTROL = 1;
	static final int MNU_SOUND = 0;
	static final int MNU_EFFECTS = 2;
	static final int MNU_ACCEL = 4;

	/**
	 * These codes also serve as indexes into tRet in initOthersMenu and initMultiLangMenu, so they
	 * must stay within 0..2.
	 */
	static final int MNU_EASY = 0;
	static final int MNU_NORM = 1;
	static final int MNU_HARD = 2;
	
	/**
	 * Also used as indexes into the two-element tRet array when the game-type menu is built, so
	 * they must stay 0 and 1.
	 */
	static final int MNU_TYPE_QUEST = 0;
	static final int MNU_TYPE_SURV = 1;
	
	static final int MNU_OPT_DIFF = 0;
	static final int MNU_OPT_NAME = 1;
	static final int MNU_OPT_SOUND = 2;


	/**
	 * Each menu copies its labels from properties when it is built, so all of them are rebuilt
	 * after the language changes.
	 */
	static GameMenu menuMain;
	static GameMenu menuOptions;
	static GameMenu menuDifficulty;
	static GameMenu menuGameType;
	static GameMenu menuMultiLang;

	/**
	 * Loaded from gameBack.pack in init. The progress view and the upload overlay in draw both use
	 * them, so they must exist before either is shown.
	 */
	static Image imgProgressBar;
	static Image imgProgressLine;
	static Image imgProgressTile;

	/**
	 * Stays false until the last step of init and again after deinit. While it is false, draw only
	 * paints the splash states and process only handles a pending challenge.
	 */
	static boolean fInit = false;
	/**
	 * A value of -1 means no size is required. Otherwise, while the screen size differs, process
	 * pauses the game and draw shows imgNeenScreenWH on black instead of any screen.
	 */
	static int iNeedScreenW = -1;
	static int iNeedScreenH = -1;
	static Image imgNeenScreenWH = null;

	static int state = STATE_NONE;
	static int nextState = STATE_NONE;
	/**
	 * Entered at the end of init. loadOptions always sets it to STATE_SNDQUEST, and init replaces
	 * that with the language menu when X.strLanguage is not null.
	 */
	static int firstState = STATE_MENU;

	/**
	 * Read in init. When it is true, Play skips the game-type menu, and game over goes to SMS
	 * scoring unless SMS_ALT_PREFIX is 2.
	 */
	static boolean isScoringMode = false;
	static boolean isHttpConnect = true;

	/**
	 * Number, text and cost for the extra-life SMS. STATE_BYE_LIFE_INIT fills them in, and the
	 * buy-life states read them afterwards.
	 */
	static String strSBLN = "";
	static String strSBLT = "";
	static String strSBLC = "";

	static ImageFont fontMnu;
	static ImageFont fontAlt;
	static ImageFont fontEnterName;

	static Image imageBack = null;
	static int iGameParamDifficulty = 1;

	/**
	 * Set when Play starts a game. It adds the Continue item to the main menu and is saved so that
	 * loadOptions can restore the game on the next start.
	 */
	static boolean fGameInPause = false;

	/**
	 * Indexes into the sound-name array given to SoundManager. They are not final because init
	 * remaps several of them to shared slots when snd_alt is set.
	 */
	static int SND_THEME = 0;
	static int SND_WIN = 1;
	static int SND_GAMEOVER = 2;
	static int SND_LEV_COMPLETE = 3;
	static int SND_FIRE = 4;
	static int SND_DISAPPEAR = 5;
	static int SND_FAULT = 6;
	static int SND_BONUS = 7;
	static int SND_TRACK = 8;

	public static boolean isOrientationSensorAvailable = false;
	public static boolean isKeyRepeatEnabled = false;

	static SoundManager soundManager;

	static int hueParam = 0;


	/**
	 * Runs the whole start-up sequence on the calling thread. Each redraw lets the logo, provider
	 * and splash states paint while loading continues, and each Z.sleepGC pads the elapsed time so
	 * every picture stays up for at least Z.SPLASH ms.
	 */
	static void init() {
		state = STATE_SHOW_PROV;
		Z.libCanvas.redraw();

		long delay = System.currentTimeMillis();

		// The provider image is optional. Without it the logo is shown instead, and X.scrPer3
		// becomes a third of WWW, or of the canvas width when WWW is 0. For example, a 480 px wide
		// canvas gives 160.
		imageBack = GameImage.loadImage("prov");
		if(imageBack != null)
			state = STATE_SHOW_PROV;
		else {
			imageBack = GameImage.loadImage("herocraft");
			state = STATE_SHOW_LOGO;
			if (X.getProperty("WWW", 0) == 0)
				X.scrPer3 = Z.libCanvas.getWidth() / 3;
			else 
				X.scrPer3 = X.getProperty("WWW", 0) / 3;
		}

		Z.libCanvas.redraw();

		ImageFont.defaultFont = (X.getProperty("defaultFont", true));
		fontAlt = ImageFont.init("fnta_", 0, 3);
		fontAlt.defaultFntColor = 65365;
		// With minusFont set, the menu font and the alternate font are the same object, so the
		// colour change for fontMnu below is skipped.
		if(X.getProperty("minusFont", false))
			fontMnu = fontAlt;
		else {
			fontMnu = ImageFont.init("font_", 0, 3);
			fontMnu.defaultFntColor = 16777130;
		}
		fontEnterName = ImageFont.init("fntb_", 0, 1);
		fontEnterName.defaultFntColor = 0x88FF33;

		Artefact.isArtefactPresent = !X.getProperty("noArtefact", false);
		ScreenCanvas.isAltControl = GamePlay.isAltControl = X.getProperty("defAltCtrl", false);

		// Must come before the menus are built. The menus read SoundIsOn, isAltControl,
		// isSuperEffects and fGameInPause, all of which are restored here.
		loadOptions();

		reinitMainMenu(fGameInPause);

		initOthersMenu();

		initOptionsMenu();

		// delay holds the time spent since the provider screen appeared, and only the shortfall is
		// slept. For example, with a minimum of 2000 ms and 700 ms already spent, the sleep is
		// 1300 ms.
		if (state == STATE_SHOW_PROV) {
			delay = System.currentTimeMillis() - delay;

			if (delay < Z.SPLASH) {
				Z.sleepGC(Z.SPLASH - delay);  
			}
			state = STATE_NONE;
			imageBack = GameImage.loadImage("prov2");
			if(imageBack == null) {
				imageBack = GameImage.loadImage("herocraft");
			}
			if(imageBack != null) {
				state = STATE_SHOW_LOGO;
				Z.libCanvas.redraw();
				// The timer restarts only when a second picture is shown. Otherwise the sleep at
				// the next check still counts from the provider screen.
				delay = System.currentTimeMillis();
			}
		}


		GameEffect.preInitEffects();


		GameImage gImage = new GameImage("gameBack.pack");
		GamePlay.iAddBarHeight = gImage.getImage("gBarLU").getHeight();

		imgProgressBar = gImage.getImage("bar");
		imgProgressLine = gImage.getImage("line");
		// The palette call comes after bar and line are fetched and before the tile is fetched,
		// which keeps that order of calls.
		gImage.setPalette(-158, -39, -42, false);
		imgProgressTile = gImage.getImage("back2");

		delay = System.currentTimeMillis() - delay;

		if (delay < Z.SPLASH) {
			Z.sleepGC(Z.SPLASH - delay);  
		}

		state = STATE_NONE;
		imageBack = GameImage.loadImage("spl");
		// Without a spl image, a full-screen image is built by tiling imgProgressTile. The loops
		// step by the tile size from 0, so tiles at the right and bottom edges may be cut off.
		if(imageBack == null)
		{
			imageBack = Image.createImage(ScreenCanvas.width, ScreenCanvas.height); 
			Graphics graph = imageBack.getGraphics();
			for(int j = 0 ; j < ScreenCanvas.height ; j += imgProgressTile.getHeight()) {
				for(int i = 0 ; i < ScreenCanvas.width ; i += imgProgressTile.getWidth()) {
					graph.drawImage(imgProgressTile,  i, j, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		state = STATE_SHOW_SPLASH;
		Z.libCanvas.redraw();
		// The image is dropped right after the redraw. draw paints the splash states only when
		// imageBack is not null.
		imageBack = null;

		Z.sleepGC(100);

		delay = System.currentTimeMillis();

		// With snd_alt set, only four files load and several events share a slot. For example,
		// SND_WIN, SND_GAMEOVER, SND_LEV_COMPLETE and SND_FAULT all play index 1.
		String[] sndNames = new String[]{"/maintheme", "/wingame", "/gameover", "/winlevel", "/shot", "/disapear", "/fault", "/bonus", "/track"};
		{
			if(X.getProperty("snd_alt", false)) {
				sndNames = new String[]{"/maintheme", "/fault", "/shot", "/disapear"};
				SND_THEME = 0;
				SND_FIRE = 2;
				SND_LEV_COMPLETE = SND_FAULT = SND_GAMEOVER = SND_WIN = 1;
				SND_TRACK = SND_BONUS = SND_DISAPPEAR = 3;
			}
		}
		soundManager = new SoundManager(sndNames, X.getProperty("SMTYPE", 0));
		soundManager.setPriority(X.getProperty("SP"));

		isScoringMode = X.getProperty("isScoringMode", false);
		isHttpConnect = X.getProperty("isHttpConnect", true);

		if (X.strLanguage != null){
			firstState = STATE_FIRST_MULTILANG_MENU;
		}

		// The sound question is prepared here only when it is the first screen. On the language
		// path, process prepares it after a language is picked.
		if (firstState == STATE_SNDQUEST)
			GameMenu.initInfo("strSndTitle", 
					ImageFont.format(X.getProperty("strSndQuest"), new Object[]{Z.strVersion}),
					"strNo",
					"strYes");

		state = firstState;

		delay = System.currentTimeMillis() - delay;

		if (delay < Z.SPLASH) {
			Z.sleepGC(Z.SPLASH - delay);  
		}

		iNeedScreenW = X.getProperty("needScrW", -1);
		iNeedScreenH = X.getProperty("needScrH", -1);

		fInit = true;
	}
	/**
	 * Loop count of the last sound started through sndPlay, or -1 before any sound has been
	 * started.
	 */
	private static int lastSndLoop = -1;
	
	/**
	 * iSndNum -1 stops playback. When the last sound looped forever (-1), or nothing has played
	 * yet, the current sound is cut and the new one starts. Otherwise the new sound starts only if
	 * nothing is playing, so a one-shot is not interrupted. For example, after sndPlay(SND_FIRE,
	 * 1), a call to sndPlay(SND_BONUS, 1) is ignored while the shot is still audible.
	 */
	static void sndPlay(int iSndNum, int loop) {
		try {
			if (iSndNum == -1) {
				soundManager.stop();
				lastSndLoop = 1;
			} else {
				if (lastSndLoop == -1) {
					if (soundManager.isPlayed()) 
						soundManager.stop();
					soundManager.play(iSndNum, loop);
					lastSndLoop = loop;
				} else if (!soundManager.isPlayed()) {
					soundManager.play(iSndNum, loop);
					lastSndLoop = loop;
				}				
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	static void sndStop() {
		try {
			// Any exception, including a null soundManager before init or after deinit, is caught
			// and printed.
			soundManager.stop();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * These defaults are overwritten by initSMSScoring. The sends in STATE_BUY_SMS and
	 * STATE_QUEST_SCORING use them.
	 */
	private static String smsNumber = "4446";
	private static String smsText   = "Zum-Zum";


	/**
	 * The SMS text depends on SMS_ALT_PREFIX. Mode 0 gives prefix + score + "++" followed by the
	 * CRC32 of that text, mode 1 gives prefix " zoom " score " " followed by its CRC32, and mode 2
	 * fills the template through processSMSText. Any other mode keeps the mode-0 text without a
	 * checksum. For example, prefix "ZZ" and score 1500 in mode 0 give "ZZ1500++" plus
	 * CRC32.convert("ZZ1500++"). It then opens the confirm dialog and returns to the menu
	 * afterwards.
	 */
	static void initSMSScoring(int iScore, String strID) {
		String strSMSSCORESSMSText = X.getProperty("SMS_PREFIX") + iScore + "++";
		int iAlt = X.getProperty("SMS_ALT_PREFIX", 0);
		switch(iAlt) {
		case 0:
			strSMSSCORESSMSText += CRC32.convert(strSMSSCORESSMSText);
			break;
		case 1:
			strSMSSCORESSMSText = X.getProperty("SMS_PREFIX") + " zoom " + iScore + " ";
			strSMSSCORESSMSText += CRC32.convert(strSMSSCORESSMSText);
			break;
		case 2:
			strSMSSCORESSMSText = processSMSText(X.getProperty("SMS_PREFIX"), iScore, strID);
			break;
		}

		smsText = strSMSSCORESSMSText;
		smsNumber = X.getProperty("SMS_NUM");

		GameMenu.initInfo("mnuScore", 
				ImageFont.format(X.getProperty("SMS_STR"), 
						new Object[]{X.getProperty("SMS_COST")}), 
						"strYes", "strNo");
		state = STATE_QUEST_SCORING;
		nextState = STATE_MENU;
	}


	/**
	 * Turns str into bytes with X.hexToBytes(str, crc, true) and reads a single UTF string from
	 * them; any read failure returns null. The string is split on '|', and fewer than 8 fields
	 * also returns null. In the result, slot 0 holds the title, slot 1 the message, slot 2 the
	 * number and slot 3 the text. Slot 4 takes field 5, or field 7 when not scoring, and slot 5
	 * takes field 6 only when scoring.
	 */
	static String[] parseSmsParams(String str, int crc, boolean isScoring)
	{
		String[] ret = null;
		byte[] b = X.hexToBytes(str, crc, true);
		ByteArrayInputStream bar = new ByteArrayInputStream(b);
		DataInputStream dis = new DataInputStream(bar);
		try {
			str = dis.readUTF();
		} catch(Exception e) {
			return null;
		} finally {
			try {
				dis.close();
				bar.close();
			} catch (Exception e) {}
		}

		String tmp[] = X.SplitValue(str, '|');
		if(tmp.length > 7) {
			ret = new String[6];
			ret[0] = tmp[0];
			ret[1] = tmp[1];
			if(isScoring) {
				ret[4] = tmp[5];
				ret[5] = tmp[6];
			}
			else
				ret[4] = tmp[7];
			// With exactly 10 fields, fields 3, 4, 8 and 9 are ';' lists of number, text, operator
			// prefix and cost, aligned by index. The first prefix that matches the SMSC picks the
			// entry. For example, prefixes "7;380" and SMSC "+79..." select index 0. A missing
			// SMSC or no match gives null.
			if(tmp.length == 10) {

				str = null;
				try {
					str = Z.getSmsc();
				} catch(Throwable e) {}

				if(str != null) {
					if(str.startsWith("+"))
						str = str.substring(1);

					String[] numb = X.SplitValue(tmp[3], ';');
					String[] sms =  X.SplitValue(tmp[4], ';');
					String[] prov = X.SplitValue(tmp[8], ';');
					String[] cost = X.SplitValue(tmp[9], ';');

					for (int i=0; i<prov.length; i++)
						if(str.startsWith(prov[i])) {
							ret[1] += numb[i] + " ("+ cost[i] +").";
							if(isScoring) 
								ret[1] += " " + tmp[2];
							ret[2] = numb[i];
							ret[3] = sms[i];
							return ret;
						}
					return null;
				}
				ret = null;
			}
			else {
				if(isScoring)
					ret[1] += " " + tmp[2];
				ret[2] = tmp[3];
				ret[3] = tmp[4];
			}
		}
		return ret;
	}


	static void initSMSForDefence()
	{
	}
	/**
	 * Stores the pause flag before rebuilding, because initMainMenu only reads its argument while
	 * process later tests fGameInPause.
	 */
	static void reinitMainMenu(boolean fPause)
	{
		fGameInPause = fPause;
		initMainMenu(fPause);
	}
	static void initMainMenu(boolean fPause) {


		// Starts from 8 possible items and drops Continue when not paused, the WAP item unless WAP
		// is set and DIMG is not, and the score item when hsTabPresent is false. For example, not
		// paused with WAP off and the score table on gives 6 items. The conditions below must
		// match these exactly, or an index overruns or a slot stays null.
		int iMnuSize = 8 - ((fPause)?0:1) - ((X.getProperty("WAP", false) && !X.getProperty("DIMG", false)) ? 0 : 1) - ((X.getProperty("hsTabPresent", true)) ? 0 : 1);

		int [] tRet = new int[iMnuSize];
		String [][] tStr = new String[iMnuSize][];

		int iIndex = 0;
		if(fPause) {
			tStr[iIndex] = new String[] { X.getProperty("mnuCont") };
			tRet[iIndex++] = MNU_CONT;
		}

		tStr[iIndex] = new String[] { X.getProperty("mnuPlay") };
		tRet[iIndex++] = MNU_PLAY;

		tStr[iIndex] = new String[] { X.getProperty("mnuOptions") };
		tRet[iIndex++] = MNU_OPTIONS;

		if(X.getProperty("hsTabPresent", true)) {
			tStr[iIndex] = new String[] { X.getProperty("mnuScore") };
			tRet[iIndex++] = MNU_SCORE;
		}

		tStr[iIndex] = new String[] { X.getProperty("mnuHelp") };
		tRet[iIndex++] = MNU_HELP;

		tStr[iIndex] = new String[] { X.getProperty("mnuAbout") };
		tRet[iIndex++] = MNU_ABOUT;
		if(X.getProperty("WAP", false) && !X.getProperty("DIMG", false)) {
			tStr[iIndex] = new String[] { X.getProperty("mnuWap") };
			tRet[iIndex++] = MNU_WAP;
		}
		tStr[iIndex] = new String[] { X.getProperty("mnuExit") };
		tRet[iIndex++] = MNU_EXIT;

		menuMain = new GameMenu(tStr, tRet);
	}

	/**
	 * The base of 4 counts sound, control, effects and back. The language and accelerometer items
	 * are added only under the same conditions tested below.
	 */
	static void initOptionsMenu()
	{
		int iMnuSize = 4;
		iMnuSize += ((X.strLanguage != null) ? 1 : 0);
		iMnuSize += ((X.getProperty("isAccel", false) && isOrientationSensorAvailable) ? 1 : 0);

		int [] tRet = new int[iMnuSize];
		String [][] tStr = new String[iMnuSize][];

		int iIndex = 0;
		tStr[iIndex] = new String[] { X.getProperty("mnuSndOff"), X.getProperty("mnuSndOn") };
		tRet[iIndex++] = MNU_SOUND;

		// defTouchCtrl only swaps the two labels; the item still returns MNU_CONTROL.
		if(!X.getProperty("defTouchCtrl", false))
			tStr[iIndex] = new String[] { X.getProperty("mnuCtrl1"), X.getProperty("mnuCtrl2") };
		else 
			tStr[iIndex] = new String[] { X.getProperty("touchCtrl1"), X.getProperty("touchCtrl2") }; 

		tRet[iIndex++] = MNU_CONTROL;

		tStr[iIndex] = new String[] { X.getProperty("mnuEffOFF"), X.getProperty("mnuEffON") };
		tRet[iIndex++] = MNU_EFFECTS;

		if (X.strLanguage != null){
			tStr[iIndex] = new String[] { X.getProperty("LNG") };
			tRet[iIndex++] = MNU_MUL_LANG;
		}
		if(X.getProperty("isAccel", false) && isOrientationSensorAvailable) {
			tStr[iIndex] = new String[] { X.getProperty("mnuAccelOFF"), X.getProperty("mnuAccelON") };
			tRet[iIndex++] = MNU_ACCEL;
		}
		tStr[iIndex] = new String[] { X.getProperty("strBack") };
		// The back item returns MNU_EXIT, which the options switch in process treats as a return
		// to the main menu.
		tRet[iIndex++] = MNU_EXIT;

		iJarSize = mVerifyJarSize();

		menuOptions = new GameMenu(tStr, tRet);

		// Sets item states by return code from the current flags, so the toggles open matching the
		// values loaded by loadOptions.
		menuOptions.setItemState(MNU_SOUND, (SoundManager.SoundIsOn ? 1: 0));
		menuOptions.setItemState(MNU_CONTROL, (GamePlay.isAltControl ? 1: 0) );
		menuOptions.setItemState(MNU_EFFECTS, (GameEffect.isSuperEffects ? 1: 0) );
		menuOptions.setItemState(MNU_ACCEL, (!ScreenCanvas.isAccelOn ? 0 : 1) );

		iVendor = GameMenu.eVerifyVendor();
	}

	static void initOthersMenu()
	{

		// The difficulty and game-type menus return their own position, and the language menu
		// returns the language index i. process passes that index to X.initStrings.
		int[] tRet = new int[3];
		String[][] tStr = new String[][] {	
				new String[] { X.getProperty("mnuEasy")} ,
				new String[] { X.getProperty("mnuNorm") },
				new String[] { X.getProperty("mnuHard") } };

				tRet[MNU_EASY] = MNU_EASY;
				tRet[MNU_NORM] = MNU_NORM;
				tRet[MNU_HARD] = MNU_HARD;

				menuDifficulty = new GameMenu(tStr, tRet);

				iMEPlatform = GamePlay.hVerifyMEPlatform();
				tRet = new int[2];
				tStr = new String[][] {
						new String[] { X.getProperty("mnuQuest")} ,
						new String[] { X.getProperty("mnuSurvival") }
				};
				tRet[MNU_TYPE_QUEST] = MNU_TYPE_QUEST;
				tRet[MNU_TYPE_SURV] = MNU_TYPE_SURV;

				menuGameType = new GameMenu(tStr, tRet);

				iURL = Artefact.qVerifyURL();

				// The language menu is built only when a language list exists. The draw and
				// process cases for the language states use menuMultiLang without a null check.
				if(X.strLanguage != null) {
					tRet = new int[X.strLanguage.length];
					tStr = new String[X.strLanguage.length][1];

					for(int i = 0 ; i < X.strLanguage.length ; i++) {
						tStr[i][0] = X.getProperty("LNG_NAME" + i);
						tRet[i] = i;
					}
					menuMultiLang = new  GameMenu(tStr, tRet);
				}
	}
	/**
	 * Rebuilds only the difficulty and game-type menus, exactly as initOthersMenu does, and leaves
	 * menuMultiLang as it is.
	 */
	static void initMultiLangMenu()
	{

		int[] tRet = new int[3];
		String[][] tStr = new String[][] {	
				new String[] { X.getProperty("mnuEasy")} ,
				new String[] { X.getProperty("mnuNorm") },
				new String[] { X.getProperty("mnuHard") } };

				tRet[MNU_EASY] = MNU_EASY;
				tRet[MNU_NORM] = MNU_NORM;
				tRet[MNU_HARD] = MNU_HARD;

				menuDifficulty = new GameMenu(tStr, tRet);

				iMEPlatform = GamePlay.hVerifyMEPlatform();

				tRet = new int[2];
				tStr = new String[][] { 
						new String[] { X.getProperty("mnuQuest")} ,
						new String[] { X.getProperty("mnuSurvival") }
				};
				tRet[MNU_TYPE_QUEST] = MNU_TYPE_QUEST;
				tRet[MNU_TYPE_SURV] = MNU_TYPE_SURV;

				menuGameType = new GameMenu(tStr, tRet);
				iURL = Artefact.qVerifyURL();

	}

	/**
	 * Start with X.getRandomDelay() values. initOptionsMenu and initOthersMenu overwrite them with
	 * the results of the four checks.
	 */
	static int iJarSize = X.getRandomDelay();
	static int iVendor = X.getRandomDelay();
	static int iMEPlatform = X.getRandomDelay();
	static int iURL = X.getRandomDelay();

	// Compares the JAR size property with the reference value stored (xored) in the JSM property or manifest
	static int mVerifyJarSize() {

		Z self = Z.self;
		Hashtable hash = X.items;
		String id = "JSM";
		// Uses X.scrPer3 as the hexToBytes key. init assigns it only on the path without the
		// provider image.
		int xor = X.scrPer3;
		// Returned unchanged when a check fails, or when any step throws, because the catch at the
		// end swallows everything.
		int iRet = X.getRandomDelay();
		String strProp, strProp1;

		try {
			strProp = new String(X.str_b7JarSize);
			String strJarSize = MIDlet.getAppProperty(strProp);
			String strReal = MIDlet.getAppProperty(id);


			// The reference value is looked up first as an app property, then as a system
			// property, then in manifest lines of the form "JSM: value". The i + 2 offset skips
			// the colon and one space.
			if(strReal == null)
				strReal = System.getProperty(id);

			if(strReal == null)
			{
				InputStream inputstream = X.getResourceAsStream(new String(X.str_baMANIFEST_Path));
				DataInputStream datainputstream = new DataInputStream(inputstream);
				if(datainputstream != null) {
					try {
						do {
							String s1 = X.readLine(datainputstream, false);
							if(s1 == null)
								break;
							int i = s1.indexOf(':');
							if(i > -1 && s1.substring(0, i).equals(id)) {
								strReal = s1.substring(i + 2, s1.length());
								break;
							}
						} while(true);
					} catch(EOFException eofexception) { }
					datainputstream.close();
				}
			}


			byte[] b = X.hexToBytes(strReal, xor, false);

			int iReal = strJarSize != null ? Integer.parseInt(strJarSize) : -1;
			// The first four decoded bytes form a big-endian int. For example, bytes 00 01 86 A0
			// give 100000.
			int iCFG = ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[1+1] & 0xFF) << 8) | ((b[1+2] & 0xFF) << 0);

			{
				strProp1 = new String();


				// The check matches when the two sizes differ by less than 3 and their quarters
				// differ by less than 2. For example, 100000 against 100002 differs by 2, and both
				// quarters are 25000, so it matches. iRet then becomes a negated random value and
				// is stored in X.items.
				if(Math.abs(iReal - iCFG) < 3 && Math.abs((iReal >> 2) - (iCFG >> 2)) < 2)
				{
					iRet = -X.getRandomDelay();
					hash.put(strProp, ""+iRet);
				}
			}

			strProp = new String(X.str_b9NoUse4);

			strJarSize = MIDlet.getAppProperty(strProp);

			// strProp1 is empty at this point. A non-empty property value is compared with its own
			// reverse. For a palindrome, the subtraction leaves iRet equal to X.timeDelay + (value
			// >> 8). For example, "1221" adds 4. An absent property throws, and the catch keeps
			// iRet.
			if(!strJarSize.equals(strProp1))
			{
				strProp1 = "";
				for(int i = strJarSize.length() - 1 ; i >= 0 ; i--) strProp1 += strJarSize.charAt(i);

				if(strJarSize.equals(strProp1))
				{
					iRet -= (iRet - X.timeDelay - (Integer.parseInt(strJarSize) >> 8));
					hash.put(strProp1, ""+iRet);
				}
			}
			else
			{
				hash.put(strProp, strProp1);
			}

		} catch(Exception e) {
		}

		return iRet; 
	}

	/**
	 * Clears fInit first, so process and draw stop acting on menus. Failures while destroying the
	 * sound manager are ignored.
	 */
	static void deinit() {
		fInit = false;
		imageBack = null;
		state = STATE_NONE;

		try {

			soundManager.destroy();
			soundManager = null;

		} catch (Exception e) {
		}

	}



	/**
	 * -1 hides the bar. The time field lets redraws be throttled.
	 */
	private static int iProgressBar = -1;
	private static long iLastTimeProgressBar = -1;
	/**
	 * Z.oldTime is updated on every call. A redraw happens only when the current time reaches a
	 * new 512 ms block (shift by 9), or when iPosProgress is 101. For example, the last redraw at
	 * 1000 ms is block 1, 1400 ms is block 2 and redraws, and 1020 ms is skipped. Values above 100
	 * are drawn as 100, then the bar is hidden after a 50 ms sleep. -1 hides it without a redraw.
	 */
	static void drawProgressBar(int iPosProgress) {
		long iCurrTime = System.currentTimeMillis();
		Z.oldTime = iCurrTime;

		if(iPosProgress == -1) {
			iProgressBar = iPosProgress;
		} else if (iCurrTime >> 9> iLastTimeProgressBar >> 9 || iPosProgress == 101) {
			iLastTimeProgressBar = iCurrTime;
			iProgressBar = iPosProgress > 100 ? 100 : iPosProgress;

			if(iPosProgress != -1) 
				Z.libCanvas.redraw();

			if (iPosProgress > 100) {
				iProgressBar = -1;
				Z.sleepGC(50);
			}
		}


	}

	/**
	 * Paints one frame for the current state. Before init finishes, only the splash states paint.
	 * After that, the progress view, the screen-size notice or the state's own screen paints, with
	 * the upload overlay on top.
	 */
	static void draw(Graphics g)
	{


		if (!fInit) {
			switch (state) {
			case STATE_SHOW_LOGO:
			case STATE_SHOW_PROV:
			case STATE_SHOW_SPLASH:
				if (imageBack != null) {
					// Only the provider screen uses the configurable background colour; the logo
					// and splash screens use white.
					g.setColor(((state == STATE_SHOW_PROV) ? X.getProperty("ProvColor", 0xFFFFFF) : 0xFFFFFF));
					g.fillRect(0, 0, ScreenCanvas.width, ScreenCanvas.height);
					g.drawImage(imageBack, ScreenCanvas.width >> 1, ScreenCanvas.height >> 1, Graphics.VCENTER | Graphics.HCENTER);
				}
				break;
			default:
				break;
			}

		} else
			if (iProgressBar >= 0) {
				// Tiles the background, then draws the bar centred horizontally at (height + bar
				// height) / 2, a little below the middle.
				for(int j = 0 ; j < ScreenCanvas.height ; j += imgProgressTile.getHeight()) {
					for(int i = 0 ; i < ScreenCanvas.width ; i += imgProgressTile.getWidth()) {
						g.drawImage(imgProgressTile,  i, j, Graphics.LEFT | Graphics.TOP);
					}
				}
				int posX = ScreenCanvas.width >> 1;
				int posY = (ScreenCanvas.height + imgProgressBar.getHeight()) >> 1;
				g.drawImage(imgProgressBar, posX, posY, Graphics.HCENTER | Graphics.VCENTER);

				int x = (((ScreenCanvas.width - imgProgressLine.getWidth()) >> 1));
				// The line image is clipped to the filled share from its left edge. For example, a
				// 200 px line at 45% shows 90 px. The clip is reset before the percentage text.
				int w = (imgProgressLine.getWidth() * iProgressBar) / 100;

				g.setClip(x, 0, w, ScreenCanvas.height);
				g.drawImage(imgProgressLine, posX, posY, Graphics.HCENTER | Graphics.VCENTER);

				g.setClip(0, 0, ScreenCanvas.width, ScreenCanvas.height);

				fontAlt.drawString(g, "" + iProgressBar + "%", posX, posY, 65);

			} else {

				// Shows the notice and returns early, matching process, which also stops here
				// while the size is wrong.
				if ((iNeedScreenW != -1 && iNeedScreenW != ScreenCanvas.width) || (iNeedScreenH != -1 && iNeedScreenH != ScreenCanvas.height)) {
					try {
						int scr_w = ScreenCanvas.width;
						int scr_h = ScreenCanvas.height;
						g.setColor(0x000000);
						g.setClip(0, 0, scr_w, scr_h);
						g.fillRect(0, 0, scr_w, scr_h);

						if (imgNeenScreenWH != null)
							g.drawImage(imgNeenScreenWH, scr_w >> 1, scr_h >> 1, Graphics.HCENTER | Graphics.VCENTER);
					} catch (Exception e) {
					}
					return;
				}

				switch (state) {


				case STATE_MENU: {
					menuMain.drawMenu(g);

					// The dashboard button is loaded on the first menu frame and drawn at width -
					// 150, height - 130. process hit-tests the same offsets, so both places must
					// change together.
					if (Application.imgLeDou_01 == null) {
						try {
							Application.imgLeDou_01 = Image.createImage("/icons/button_gcenter.png");
						} catch (java.io.IOException e) {
							e.printStackTrace();
						}
					}
					g.setClip(0, 0, ScreenCanvas.width, ScreenCanvas.height);
					g.drawImage(Application.imgLeDou_01, ScreenCanvas.width - 150, ScreenCanvas.height - 130, Graphics.LEFT | Graphics.TOP);


					break;
				}

				case STATE_DIFFICULTY: {


					menuDifficulty.drawMenu(g);
					break;
				}

				case STATE_GAME:

					GamePlay.draw(g);
					break;

				// All of these screens are dialogs or text pages prepared by GameMenu.initInfo,
				// initScore or the help setup, and they share one renderer.
				case STATE_HELP:
				case STATE_ABOUT:
				case STATE_RESULT:
				case STATE_ABORT_GAME:
				case STATE_SCORE:
				case STATE_ENTER_NAME:
				case STATE_SNDQUEST:
				case STATE_ABOUT_DEFENCE:
				case STATE_BUY_SMS:
				case STATE_BUY_NOSMS:
				case STATE_DRAWINFO_BACKTOMENU:
				case STATE_QUEST_SCORING:
				case STATE_RESULT_SENT_SCORING:
				case STATE_SCORES_SCORING:
				case STATE_BUY_LIFE_SMS:
				case STATE_BUY_LIFE_FAILED:
				case STATE_HTTP_SCORING:
				case STATE_HTTP_SCORING_RESULT:
				case STATE_FIRST_CTRL_HELP:
				case STATE_BUY_LIFE_SMS_ADD:
					GameMenu.drawHelp(g);
					break;

				case STATE_MENU_OPTIONS:
					menuOptions.drawMenu(g);
					break;

				case STATE_MENU_GAMETYPE:
					menuGameType.drawMenu(g);
					break;

				case STATE_FIRST_MULTILANG_MENU:
				case STATE_MULTILANG_MENU:
					menuMultiLang.drawMenu(g);
					break;

				default:
					break;
				}
			}

		// Drawn over whatever screen is showing while fUploadScore is set; process clears the flag
		// at the end of every call.
		if(fUploadScore)
		{
			int posX = ScreenCanvas.width >> 1;
			int posY = (ScreenCanvas.height + imgProgressBar.getHeight()) >> 1;
			g.drawImage(imgProgressBar, posX, posY, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(imgProgressLine, posX, posY, Graphics.HCENTER | Graphics.VCENTER);

			fontAlt.drawString(g, X.getProperty("strUpload"), posX, posY, 65);
		}

	}


	private static boolean fUploadScore = false;
	/**
	 * Advances the current state once per frame. A pending challenge is started before the fInit
	 * check and cleared so it runs only once.
	 */
	static void process()
	{
		if (Application.challengeModeIdentifier != null) {
			onChallengeStart(Application.challengeModeIdentifier);
			Application.challengeModeIdentifier = null;
		}

		if (fInit) {


			// While the screen size is wrong, the notice image is loaded once, a running game is
			// paused, and nothing else is processed.
			if ((iNeedScreenW != -1 && iNeedScreenW != ScreenCanvas.width) || (iNeedScreenH != -1 && iNeedScreenH != ScreenCanvas.height)) {
				try {
					if (imgNeenScreenWH == null)
						imgNeenScreenWH = GameImage.loadImage("noflip_1");
					if (state == STATE_GAME)
						pauseGame();
				} catch (Exception e) {
				}
				return;
			}


			// On-screen keys are drawn only while gameplay is actually running inside STATE_GAME.
			ScreenCanvas.fDrawKeys = ((GamePlay.state == GamePlay.STATE_PLAY_GAME) && (state == STATE_GAME));

			switch (state) {

			// Code 2 returns to the game without sending. Code 3 sends the extra-life SMS, with an
			// optional suffix from HC-MP-suffix, and hands the result to
			// STATE_BYE_LIFE_FAILED_INIT.
			case STATE_BUY_LIFE_SMS_ADD: {
				int iResult = GameMenu.processInfo();

				if (iResult == 2) {
					state = STATE_GAME;
					ScreenCanvas.setSensorDefault();
				}

				if(iResult == 3) {

					String str = strSBLT;
					if (Z.getAppProperty("HC-MP-suffix") != null)
						str += " " + Z.getAppProperty("HC-MP-suffix");

					resultSentSMS = SMSHandler.sendMessage(strSBLN, str);

					state = STATE_BYE_LIFE_FAILED_INIT;
				}
			}
			break;

				case STATE_MENU:

					// A tap inside the dashboard button's bounds consumes the pointer and opens
					// the DGC dashboard. The break skips menu handling for that frame.
					if (
							(ScreenCanvas.iPointerState == 1) &&
							(Application.imgLeDou_01 != null)) {
						int szX = Application.imgLeDou_01.getWidth();
						int szY = Application.imgLeDou_01.getHeight();

						if (
								ScreenCanvas.iPointerXPos >= ScreenCanvas.width - 150
								&& ScreenCanvas.iPointerXPos <= ScreenCanvas.width - 150 + szX
								&& ScreenCanvas.iPointerYPos >= ScreenCanvas.height - 130
								&& ScreenCanvas.iPointerYPos <= ScreenCanvas.height - 130 + szY
								) {

							ScreenCanvas.iPointerState = 0;
							DGC.showDashboard();
							break;
						}
					}


					if(menuMain.processMenu()) {
						switch (menuMain.menuItemRet[menuMain.currentItem]) {
						// When paused, Play asks for confirmation before abandoning the game.
						// Otherwise the pause flag is set so Continue appears later. Scoring mode
						// goes straight to difficulty with survival and difficulty 1, and the
						// normal path goes through the game-type menu with nextState set to
						// difficulty.
						case MNU_PLAY: { 	
							if (fGameInPause) {

								GameMenu.initInfo("strAlert", ImageFont.format(X.getProperty("abortText"), new Object[]{Z.strVersion}), "strNo", "strYes");
								state = STATE_ABORT_GAME;

							} else {

								reinitMainMenu(true);

								if (isScoringMode) {
									iGameType = MNU_TYPE_SURV;
									iGameParamDifficulty = 1;
									state = STATE_DIFFICULTY;
								} else {
									state = STATE_MENU_GAMETYPE;
									nextState = STATE_DIFFICULTY;
								}

								sndStop();
								GamePlay.state = GamePlay.STATE_NEW_GAME;
							}
						}
						break;
						case MNU_CONT: {
							state = STATE_GAME;
							ScreenCanvas.setSensorDefault();
							sndStop();
						}
						break;
						// Opens the achievements screen through DGC.
						case MNU_WAP: { 
								int isLeaderboard = 1;
								if (isLeaderboard == 1) {

									DGC.showAchievements();
									
								} else {
									
									 
									String URL = X.getProperty("jadWapKey");
									if (URL.equals("n/a")) {
										URL = X.getProperty("URL");
									} else {

										URL = Z.getAppProperty(URL);
										if (URL == null) URL = X.getProperty("URL");

									}
									Z.isActive = !ScreenCanvas.platformRequest(URL); 
								}
						}
						break;
						case MNU_BACK: {
							reinitMainMenu(false);
							menuMain.currentItem = 0;
						}
						break;
						case MNU_OPTIONS: {
							state = STATE_MENU_OPTIONS;
						}
						break;
						// Opens the leaderboards through DGC.
						case MNU_SCORE: {
							int isLeaderboard = 1;
							if (isLeaderboard == 1) {
								DGC.showLeaderboards();
								
							} else {

							if( isScoringMode) {
								String strScoringWap = X.getProperty("strScoringWap");
								String strScoringUrl = X.getProperty("strScoringUrl");
								String strScoringQuest = (X.getProperty("WAP", false) ? X.getProperty("strScoringQuest") : "");
								String strSoftL = X.getProperty("WAP", false)?"strNo":"strBack";
								String strSoftR = X.getProperty("WAP", false)?"strYes":null;

								fontMnu.endLine = "$~";
								strScoringUrl = fontMnu.stringWrap("~"+strScoringUrl+"$", ScreenCanvas.width - (ScreenCanvas.width >> 2));
								fontMnu.endLine = "$";
								GameMenu.initInfo("mnuScore", ImageFont.format(strScoringWap, new Object[]{strScoringUrl, strScoringQuest}), strSoftL, strSoftR);
								state = STATE_SCORES_SCORING;
							} else {
								state = STATE_MENU_GAMETYPE;
								nextState = STATE_SCORE;
							}
						}
					}
						break;
						case MNU_ABOUT: {
							GameMenu.initInfo("mnuAbout", ImageFont.format(X.getProperty("aboutText"), new Object[]{Z.strVersion}) , "strBack", null);
							state = STATE_ABOUT;
						}
						break;
						case MNU_HELP: {
							state = STATE_HELP;
						}
						break;
						// Saves before leaving and returns without calling X.releaseAll.
						case MNU_EXIT: {
							saveOptions();
							Z.isActive = false;
						}
						return;
						}
					}
					X.releaseAll();  
					break;


					// When nextState is STATE_SCORE, only the chosen difficulty is recorded and
					// the score screen opens. Otherwise the difficulty and mode are fixed and the
					// game starts, or the one-time control help appears first when SHWCTRLHLP is
					// set.
					case STATE_DIFFICULTY: {
						if(X.KeyBack) {
							state = STATE_MENU;
						}
						if(menuDifficulty.processMenu()) {

							iGameDiff = menuDifficulty.menuItemRet[menuDifficulty.currentItem];

							if(nextState==STATE_SCORE) {
								state = nextState;
							} else {
								iGameParamDifficulty = iGameDiff;
								GamePlay.isSurvival = iGameType != MNU_TYPE_QUEST;
								if (X.getProperty("SHWCTRLHLP", false) && !GameMenu.bControlsHelpShowed) {
									state = STATE_FIRST_CTRL_HELP;
								} else {
									state = STATE_GAME;
									ScreenCanvas.setSensorDefault();
								}
							}
						}
						X.releaseAll();  
					}

					break;

					case STATE_GAME: {

						GamePlay.process();
						// Leaving the game keeps fGameInPause, so Continue stays in the menu. The
						// sndStop before sndPlay ensures the theme restarts even if a one-shot was
						// still playing.
						if (X.SoftLeft || X.KeyBack || X.KeyMenu) {
							X.releaseAll();  
							state = STATE_MENU;
							sndStop();
							if (X.getProperty("deinitGameGfx", false)) {
								GamePlay.deinitGameGFX();
							}
							sndPlay(SND_THEME, -1);
						}
					}
					break;
					case STATE_ARTIFACT:
						break;

						case STATE_HELP: {

							if(X.KeyBack)
								state = STATE_MENU;

							if(GameMenu.processHelp())
								state = STATE_MENU;

						}
					break;

				case STATE_ABOUT_DEFENCE:
				case STATE_ABOUT: {
					if(X.KeyBack)
						state = STATE_MENU;

					if(GameMenu.processInfo() == GameMenu.INFO_SOFTL)
						state = STATE_MENU;
				}
				break;

				case STATE_RESULT: {
					int tmpParam = GameMenu.processInfo();
					if (tmpParam == GameMenu.INFO_SOFTR  || tmpParam == GameMenu.INFO_FIRE) {
						state = STATE_GAME;
						ScreenCanvas.setSensorDefault();
					}

					if(tmpParam == GameMenu.INFO_SOFTL) {

						state = STATE_MENU;
					}
				}
				break;

				// A one-frame state. The menu is rebuilt without Continue, and the flow then goes
				// to name entry, or straight to SMS scoring in scoring mode unless SMS_ALT_PREFIX
				// is 2, because mode 2 puts the name into the text.
				case STATE_GAMEOVER: {
					reinitMainMenu(false);
					menuMain.currentItem = 0;
					if (isScoringMode == false || X.getProperty("SMS_ALT_PREFIX", 0) == 2) {
						state = STATE_ENTER_NAME;
					} else {
						initSMSScoring(GamePlay.iGlobalScore, GameMenu.strEnterLastName);
					}

				}
				break;

				// Confirming abandons the paused game and starts a new one by the same routes as
				// Play. Declining returns to the menu with the theme playing.
				case STATE_ABORT_GAME: {
					int iResult = GameMenu.processInfo();
					if(iResult == GameMenu.INFO_SOFTR) {

						reinitMainMenu(true);
						menuMain.currentItem = 0;

						if (isScoringMode) {
							iGameType = MNU_TYPE_SURV;
							iGameParamDifficulty = 1;
							state = STATE_DIFFICULTY;
							GamePlay.state = GamePlay.STATE_NEW_GAME;
						} else {
							state = STATE_MENU_GAMETYPE;
							nextState = STATE_DIFFICULTY;
							GamePlay.state = GamePlay.STATE_NEW_GAME;
						}
						sndStop();



					} else if (iResult == GameMenu.INFO_SOFTL || iResult == GameMenu.INFO_FIRE) {
						state = STATE_MENU;
						sndPlay(SND_THEME, -1);
					}
				}
				break;

				case STATE_SCORE: {
					if(X.KeyBack)
						state = STATE_MENU;
					int iResult = GameMenu.processInfo();

					if(iResult == GameMenu.INFO_SOFTL) {
						state = STATE_MENU; 
					}

					// Builds the online table query with game_id, the quest or survival table and
					// top_count=20. record_id is added when a saved player id other than -1
					// exists, and the URL goes to the platform.
					if(iResult == GameMenu.INFO_SOFTR) {
						String urlStr = X.getProperty("hs.URL") + "?game_id=" + X.getProperty("gameID") +
								"&table=" + (GameMenu.iScoreGameType == MNU_TYPE_QUEST ? X.getProperty("hs.tab.qst") : X.getProperty("hs.tab.sur")) +
								"&top_count=20";

						if (X.getProperty("hs.playerID", -1) != -1)
						{
							urlStr += "&record_id=" + X.getProperty("hs.playerID");
						}

						Z.isActive = !ScreenCanvas.platformRequest(urlStr);
					}
				}
				break;

				case STATE_ENTER_NAME:
					if(GameMenu.processEnterName() == GameMenu.INFO_SOFTL) {
						// An empty or null name is ignored, so the entry screen stays open.
						if (GameMenu.strEnterLastName != null && GameMenu.strEnterLastName.length() > 0) {
							saveOptions();

							if(isScoringMode == false)
							{
								// Without an httpScoring address, or when connecting is disabled,
								// the score goes into the local table. Otherwise the player is
								// first asked whether to submit online.
								if (X.getProperty("httpScoring").length() == 0 || !isHttpConnect) {
									GameMenu.initScore(GamePlay.isSurvival ? MNU_TYPE_SURV : MNU_TYPE_QUEST, "strMenu", isHttpConnect ? "strUpload": null);
									GameMenu.addScore(GameMenu.strEnterLastName, GamePlay.iGlobalScore);
									state = STATE_SCORE;
									sndPlay(SND_THEME, -1);
								} else {
									GameMenu.initInfo("strWarning", ImageFont.format(X.getProperty("hs.qst"), new Object[]{Z.strVersion}), "strNo", "strYes");
									state = STATE_HTTP_SCORING;

								}
							} else {
								initSMSScoring(GamePlay.iGlobalScore, GameMenu.strEnterLastName);
							} 
						}
					}
					break;


					case STATE_MENU_OPTIONS:
						if(X.KeyBack)
							state = STATE_MENU;
						if(menuOptions.processMenu()) {
							switch(menuOptions.menuItemRet[menuOptions.currentItem]) {
							case MNU_SOUND: {
								// Each toggle advances the item state and then applies the new
								// value. Sound also starts or stops the theme at once.
								menuOptions.incItemState();
								if(menuOptions.getItemState(MNU_SOUND) != 0) {
									SoundManager.SoundIsOn = (true);
									sndPlay(SND_THEME, -1);
								} else {
									sndStop();
									SoundManager.SoundIsOn = (false);
								}
							}
							break;

							case MNU_CONTROL: {
								menuOptions.incItemState();
								boolean fChecked = menuOptions.getItemState(MNU_CONTROL) != 0; 
								GamePlay.isAltControl = fChecked;
								ScreenCanvas.isAltControl = fChecked;
							}
							break;

							case MNU_EFFECTS: {
								menuOptions.incItemState();
								boolean fChecked = menuOptions.getItemState(MNU_EFFECTS) != 0; 
								GameEffect.isSuperEffects = fChecked;
							}
							break;
							case MNU_MUL_LANG: {

								state = STATE_MULTILANG_MENU;
							}
							break;

							case MNU_ACCEL: {
								menuOptions.incItemState();
								boolean fChecked = menuOptions.getItemState(MNU_ACCEL) != 0; 
								ScreenCanvas.isAccelOn = fChecked;
							}
							break;

							case MNU_EXIT:
								state = STATE_MENU;
								break;
							}
						}
						X.releaseAll();  
						break;

						case STATE_MENU_GAMETYPE:
							if (X.KeyBack)
								state = STATE_MENU;
							if (menuGameType.processMenu()) {
								iGameType = menuGameType.menuItemRet[menuGameType.currentItem];

								if(nextState==STATE_SCORE) {
									GameMenu.initScore(iGameType, "strMenu", isHttpConnect ? "strUpload":null);
									state = nextState;
								} else  {
									// Survival needs the owned product. Without it, the purchase
									// activity opens and the method returns, leaving this state
									// unchanged and skipping X.releaseAll.
									if(iGameType != MNU_TYPE_QUEST) {

										boolean dlcPresent = PaymentAPI.getInstance().isProductOwned("com.dorredex.zumzum.tnb");

										if (!dlcPresent) {
											Application.instance.startActivity(new Intent(Application.instance, ProductsActivity.class));
											return;
										}

									}
									iGameParamDifficulty = iGameDiff;
									GamePlay.isSurvival = iGameType != MNU_TYPE_QUEST;
									state = STATE_DIFFICULTY;

								}
							}
							X.releaseAll();
							break;

					// Code 2 sends the stored SMS when SMS is enabled and supported. Either code
					// then moves to nextState, and the about text is prepared again if that state
					// is STATE_ABOUT_DEFENCE.
					case STATE_BUY_SMS: {
						int iResult = GameMenu.processInfo();
						if(iResult == 2) {
							if(X.getProperty("SMS", false) && SMSHandler.isSupported()) {
								SMSHandler.sendMessage(smsNumber, smsText);
							}
							state = nextState;
						} else if (iResult == 3 && state == STATE_BUY_SMS) {
							state = nextState;
						}
						if (state == STATE_ABOUT_DEFENCE) {
							GameMenu.initInfo("mnuAbout", ImageFont.format(X.getProperty("aboutText"), new Object[]{Z.strVersion}), "mnuWap", null);
						}
					}
					break;

					case STATE_DRAWINFO_BACKTOMENU: {
						int iResult = GameMenu.processInfo();
						if(iResult == GameMenu.INFO_SOFTL) {
							state = STATE_MENU;
						}
					}
					break;

								case STATE_QUEST_SCORING: {
							int iResult = GameMenu.processInfo();
							// The left key sends only when SMS is enabled and supported. Otherwise
							// the dialog stays open.
							if(iResult == GameMenu.INFO_SOFTL) {
								if(X.getProperty("SMS", false) && SMSHandler.isSupported()) {
									state = STATE_INIT_RESULT_SENT_SCORING;
									resultSentSMS = SMSHandler.sendMessage(smsNumber, smsText);
								}
							} else if (iResult == GameMenu.INFO_SOFTR && state == STATE_QUEST_SCORING) {
								state = STATE_MENU;
							}
						}
						break;

						// A one-frame state that turns the send result into a message and waits on
						// the next screen.
						case STATE_INIT_RESULT_SENT_SCORING:
							GameMenu.initInfo("mnuScore", ImageFont.format(X.getProperty(resultSentSMS ? "SMS_OK" : "SMS_FAULT"), new Object[]{Z.strVersion}), "strOK", null);
							state = STATE_RESULT_SENT_SCORING;
							break;

							case STATE_RESULT_SENT_SCORING: {
						int iResult = GameMenu.processInfo();
						if(iResult == GameMenu.INFO_SOFTL) {
							state = STATE_MENU;
						}
					}
					break;

					case STATE_SCORES_SCORING: {
						int iResult = GameMenu.processInfo();
						if(iResult == GameMenu.INFO_SOFTL) {
							state = STATE_MENU;
						}
						if(iResult == GameMenu.INFO_SOFTR && X.getProperty("WAP", false)) {
							Z.isActive = !ScreenCanvas.platformRequest(X.getProperty("strScoringUrl"));
							state = STATE_MENU;
						}
					}
					break;

					// The answer sets the global sound flag and the options toggle, so both agree
					// when the options menu opens.
					case STATE_SNDQUEST: {
						int tmpParam = GameMenu.processInfo();
						if(tmpParam == GameMenu.INFO_SOFTR) {
							SoundManager.SoundIsOn = (true);
							menuOptions.setItemState(MNU_SOUND, (SoundManager.SoundIsOn ? 1: 0));
							sndPlay(SND_THEME, -1);
							state = STATE_MENU;
						} else if (tmpParam == GameMenu.INFO_SOFTL) {
							SoundManager.SoundIsOn = (false);
							menuOptions.setItemState(MNU_SOUND, (SoundManager.SoundIsOn ? 1: 0));
							state = STATE_MENU;
						}
					}
						break;

					case STATE_FIRST_MULTILANG_MENU:
					case STATE_MULTILANG_MENU:
						// The chosen index reloads the strings, and every menu is rebuilt so its
						// labels follow the new language. On the first run the sound question
						// comes next; otherwise the flow returns to options.
						if (menuMultiLang.processMenu()) {
							X.initStrings(null, menuMultiLang.menuItemRet[menuMultiLang.currentItem]);
							reinitMainMenu(fGameInPause);
							initOthersMenu();
							initOptionsMenu();

							if (state == STATE_FIRST_MULTILANG_MENU) {
								GameMenu.initInfo("strSndTitle", ImageFont.format(X.getProperty("strSndQuest"), new Object[]{Z.strVersion}), "strNo", "strYes");
								state = STATE_SNDQUEST;
							} else {
								state = STATE_MENU_OPTIONS;
							}

						}
						X.releaseAll();
						break;

					case STATE_BUY_LIFE_SMS: {
						int iResult = GameMenu.processInfo();

						if(iResult == 2) {
							// BLSAddQuery 1 adds a second confirmation before sending; any other
							// value sends straight away.
							if (X.getProperty("BLSAddQuery", 0) == 1) {
								GameMenu.initInfo("lifePlusTitle", ImageFont.format(X.getProperty("lifePlusAddQuery"), new Object[]{strSBLC}), "strNo", "strYes");
								state = STATE_BUY_LIFE_SMS_ADD;
							} else {

								String str = strSBLT;
								if (Z.getAppProperty("HC-MP-suffix") != null)
									str += " " + Z.getAppProperty("HC-MP-suffix");

								resultSentSMS = SMSHandler.sendMessage(strSBLN, str);
								state = STATE_BYE_LIFE_FAILED_INIT;
							}
						} else if (iResult == 3) {
							state = STATE_GAME;
							ScreenCanvas.setSensorDefault();
						}
					}
					break;

					// A one-frame state that picks the extra-life offer. Without sbl_smsc, or when
					// it is "n/a", the single sbln, sblt and lifePlusCost values are used.
					// Otherwise these are '|' lists aligned by index, and every prefix that
					// matches the SMSC is applied, so the last match wins. For example, "7|380"
					// with SMSC "+380..." selects index 1. No SMSC or no match returns to the
					// game.
					case STATE_BYE_LIFE_INIT: {
						if (X.getProperty("SMS", false) && X.getProperty("isGameSBL", false)) {
							String strSMSC = (String) X.items.get("sbl_smsc");
							if (strSMSC != null && strSMSC.equals("n/a"))
								strSMSC = null;

							String currSMSC = null;
							try {
								currSMSC = Z.getSmsc();
							} catch(Throwable e) {}

							boolean isFoundNumber = false;
							if (strSMSC == null) {
								strSBLN = X.getProperty("sbln");
								strSBLT = X.getProperty("sblt");
								if (X.getProperty("SMS_ALT_PREFIX", 0) == 2)
									strSBLT = processSMSText(X.getProperty("sblt"), 0, "");
								strSBLC = X.getProperty("lifePlusCost");
								isFoundNumber = true;
							} else {
								String[] tmpSMSC = X.SplitValue(strSMSC, '|');
								String[] tmpSBLN = X.SplitValue(X.getProperty("sbln"), '|');
								String[] tmpSBLT = X.SplitValue(X.getProperty("sblt"), '|');
								String[] tmpSBLC = X.SplitValue(X.getProperty("lifePlusCost"), '|');

								if (currSMSC == null) {
									state = STATE_GAME;
									ScreenCanvas.setSensorDefault();
									return;
								}
								if (currSMSC.startsWith("+"))
									currSMSC = currSMSC.substring(1);

								for (int i = 0; i < tmpSMSC.length; i++) {
									if (currSMSC.startsWith(tmpSMSC[i])) {
										strSBLN = tmpSBLN[i];
										strSBLT = tmpSBLT[i];
										strSBLC = tmpSBLC[i];
										isFoundNumber = true;
									}
								}
							}

							if (isFoundNumber) {
								GameMenu.initInfo("lifePlusTitle", ImageFont.format(X.getProperty("lifePlusText"), new Object[]{strSBLC}), "strYes", "strNo");
								state = STATE_BUY_LIFE_SMS;
							} else {
								state = STATE_GAME;
								ScreenCanvas.setSensorDefault();
							}
						} else {
							state = STATE_GAME;
							ScreenCanvas.setSensorDefault();
						}
					}
					break;

					// A failed send shows a notice. A successful send adds lifePlusN lives,
					// default 1, and resumes the game.
					case STATE_BYE_LIFE_FAILED_INIT: {
						if (!resultSentSMS) {
							GameMenu.initInfo("lifePlusTitle", ImageFont.format(X.getProperty("lifePlusFailed"), new Object[]{Z.strVersion}), "strOK", null);
							state = STATE_BUY_LIFE_FAILED;
						} else {
							GamePlay.iLife += X.getProperty("lifePlusN", 1);
							state = STATE_GAME;
							ScreenCanvas.setSensorDefault();
						}
					}
					break;
					case STATE_BUY_LIFE_FAILED: {
						int iResult = GameMenu.processInfo();

						if(iResult == 2) {
							state = STATE_GAME;
							ScreenCanvas.setSensorDefault();
						}
					}
					break;

					case STATE_HTTP_SCORING: {
						int tmpParam = GameMenu.processInfo();
						if (tmpParam == GameMenu.INFO_SOFTR  || tmpParam == GameMenu.INFO_FIRE) {
							// A null result or an exception gives the failure text. Otherwise
							// element 0 is the player id: -1 gives the outside text, and other
							// values give the inside text with elements 3, 2 and 1. The id is
							// saved for later table links.
							int iResult[] = null;
							try { 
								iResult = HttpScoring.submitScore(X.getProperty("gameID"), X.getProperty("httpScoring"), 
										(iGameType == MNU_TYPE_QUEST ? X.getProperty("hs.tab.qst") : X.getProperty("hs.tab.sur")), 
										GameMenu.strEnterLastName, GamePlay.iGlobalScore);
							} catch(Exception e) {

							}
							String str = null;
							if (iResult == null) {
								str = X.getProperty("hs.fail");
							} else {
								if (iResult[0] == -1) {
									str = ImageFont.format(X.getProperty("hs.outside"), new Object[]{new Integer(iResult[0])});
								} else {
									str = ImageFont.format(X.getProperty("hs.inside"), new Object[]{new Integer(iResult[3]), new Integer(iResult[2]), new Integer(iResult[1])});
								}
								X.items.put("hs.playerID", "" + iResult[0]);
								saveOptions();
							}

							GameMenu.initInfo("strWarning", ImageFont.format(str, new Object[]{Z.strVersion}), "strOK", null);
							state = STATE_HTTP_SCORING_RESULT;

						} else if (tmpParam == GameMenu.INFO_SOFTL) {
							GameMenu.initScore(GamePlay.isSurvival ? MNU_TYPE_SURV : MNU_TYPE_QUEST, "strMenu", isHttpConnect ? "strUpload": null);
							GameMenu.addScore(GameMenu.strEnterLastName, GamePlay.iGlobalScore);
							state = STATE_SCORE;
							sndPlay(SND_THEME, -1);
						}
					}
					break;

					case STATE_HTTP_SCORING_RESULT: {
						int iResult = GameMenu.processInfo();
						if (iResult == GameMenu.INFO_SOFTL || iResult == GameMenu.INFO_FIRE) {
							GameMenu.initScore(GamePlay.isSurvival ? MNU_TYPE_SURV : MNU_TYPE_QUEST, "strMenu", isHttpConnect ? "strUpload": null);
							GameMenu.addScore(GameMenu.strEnterLastName, GamePlay.iGlobalScore);
							state = STATE_SCORE;
							sndPlay(SND_THEME, -1);
						}
					}
					break;

					// Shown once: the flag is set when the help closes, and saveOptions persists
					// it.
					case STATE_FIRST_CTRL_HELP: {
						if(GameMenu.processHelp())
						{
							state = STATE_GAME;
							GameMenu.bControlsHelpShowed = true;
							ScreenCanvas.setSensorDefault();
						}
						X.releaseAll();  
					}
					break;

					default:
						break;
			}
		}
		fUploadScore = false;
	}

	/**
	 * Shared by the menu states and onChallengeStart; loadOptions restores iGameType from the
	 * saved survival flag.
	 */
	private static int iGameDiff = 0;
	private static int iGameType = 0;


	/**
	 * Reads record 1 of cfgZZ2 in exactly the order saveOptions writes it. The paused-game block
	 * is read only when the saved pause flag is set. Of the five bonus slots, only colours above 0
	 * become items. Any read error is printed and leaves the fields read so far in place.
	 */
	private static boolean loadOptions()
	{
		boolean fRet = false;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("cfgZZ2", true);
			if(rs.getNumRecords() != 0)
			{
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

				SoundManager.SoundIsOn = (dis.readBoolean());
				iGameParamDifficulty = dis.readInt();

				ScreenCanvas.isAltControl = GamePlay.isAltControl = dis.readBoolean();
				GamePlay.isSurvival = dis.readBoolean();
				iGameType = GamePlay.isSurvival ? MNU_TYPE_SURV : MNU_TYPE_QUEST;
				GameEffect.isSuperEffects = dis.readBoolean();
				ScreenCanvas.isAccelOn = dis.readBoolean();
				GameMenu.strEnterLastName = dis.readUTF();
				fGameInPause = dis.readBoolean();
				X.items.put("hs.playerID", ""+dis.readInt());
				GameMenu.bControlsHelpShowed = dis.readBoolean();
				if (fGameInPause) {
					GamePlay.state = GamePlay.STATE_INIT_ARTEFACT;
					GamePlay.iGlobalScore = dis.readInt();
					GamePlay.iCurrentScore = dis.readInt();
					GamePlay.iComboScoreParam = dis.readInt();
					GamePlay.iLife = dis.readInt();
					GamePlay.iFireBallEffect = dis.readInt();
					GamePlay.iClearEffect = dis.readInt();
					GamePlay.iDoubleEffect = dis.readInt();
					GamePlay.iCurrDoubleCnt = dis.readInt();
					GamePlay.iBallLost = dis.readInt();
					GamePlay.iTotalBalls = dis.readInt();
					GamePlay.iSuperChain = dis.readInt();
					GamePlay.iRoadLength = dis.readInt();
					GamePlay.iColorCount = dis.readInt();
					GamePlay.currentLevel = dis.readInt();
					GamePlay.currSurvivalLevel = dis.readInt();

					GameItem.bonusItems.removeAllElements();
					for (int i =0; i<5; i++) {
						GameItem bonItem = new GameItem(0, 1);

						bonItem.itemColor = dis.readInt();
						if (bonItem.itemColor > 0)
							GameItem.bonusItems.addElement(bonItem);
					}

				}
				dis.close();
				fRet = true;
			}
		} catch(Exception rse) {
			rse.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch(Exception e) {}
				Z.sleep(10);
			}
		}
		// Runs whether or not the load worked. A resumed game is dropped when no lives remain or
		// when a quest game is past level 34.
		firstState = STATE_SNDQUEST;
		if (GamePlay.iLife <= 0 || (GamePlay.isSurvival==false && GamePlay.currentLevel > 34) )
			fGameInPause = false;
		return fRet;
	}
	/**
	 * Writes all fields into one byte buffer and then replaces record 1, or adds it when the store
	 * is empty. The field order must match loadOptions. Bonus slots beyond the list are written as
	 * -1. A null GameMenu.strEnterLastName makes writeUTF throw, so nothing is stored.
	 */
	static void saveOptions() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("cfgZZ2", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeBoolean(SoundManager.SoundIsOn);
			dos.writeInt(iGameParamDifficulty);
			dos.writeBoolean(GamePlay.isAltControl);
			dos.writeBoolean(GamePlay.isSurvival);
			dos.writeBoolean(GameEffect.isSuperEffects);
			dos.writeBoolean(ScreenCanvas.isAccelOn);
			dos.writeUTF(GameMenu.strEnterLastName);
			dos.writeBoolean(fGameInPause);
			dos.writeInt(X.getProperty("hs.playerID", -1));
			dos.writeBoolean(GameMenu.bControlsHelpShowed);

			if (fGameInPause) {
				dos.writeInt(GamePlay.iGlobalScore);
				dos.writeInt(GamePlay.iCurrentScore);
				dos.writeInt(GamePlay.iComboScoreParam);
				dos.writeInt(GamePlay.iLife);
				dos.writeInt(GamePlay.iFireBallEffect);
				dos.writeInt(GamePlay.iClearEffect);
				dos.writeInt(GamePlay.iDoubleEffect);
				dos.writeInt(GamePlay.iCurrDoubleCnt);
				dos.writeInt(GamePlay.iBallLost);
				dos.writeInt(GamePlay.iTotalBalls);
				dos.writeInt(GamePlay.iSuperChain);
				dos.writeInt(GamePlay.iRoadLength);
				dos.writeInt(GamePlay.iColorCount);
				dos.writeInt(GamePlay.currentLevel);
				dos.writeInt(GamePlay.currSurvivalLevel);
				for (int i =0; i<5; i++) {
					dos.writeInt((i < GameItem.bonusItems.size()) ? ((GameItem) GameItem.bonusItems.elementAt(i)).itemColor : -1);
				}
			}

			byte[] b = baos.toByteArray();

			if(rs.getNumRecords() != 0)
				rs.setRecord(1, b, 0, b.length);
			else 
				rs.addRecord(b, 0, b.length);

			dos.close();

		} catch(Exception rse) {
			rse.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch(Exception e) {}
				Z.sleep(10);
			}
		}
	}
	/**
	 * Leaves a running game for the main menu and stops sound. Calls before init do nothing.
	 */
	static void pauseGame() {
		if (fInit) {
			if (state == STATE_GAME) {
				X.releaseAll();
				state = STATE_MENU;
				sndStop();
			}
			sndStop();
		}
	}

	/**
	 * Works like pauseGame, but also restarts the theme when the result is the main menu.
	 */
	static void pauseGamefromStartApp() {
		if (fInit) {
			if (state == STATE_GAME) {
				X.releaseAll();
				state = STATE_MENU;
				sndStop();
			}
			sndStop();
			if (state == STATE_MENU)
			{
				sndPlay(SND_THEME, -1);
			}
		}
	}

	private static boolean resultSentSMS = false;

	/**
	 * Replaces every occurrence from left to right. The search resumes after the inserted text, so
	 * a replacement containing the search text is not scanned again. For example, ("a[X]b[X]",
	 * "[X]", "1") gives "a1b1". A null s gives null, a null search gives an unchanged copy, and a
	 * null replacement deletes the matches.
	 */
	public static String stringReplace(String s, String strSearch, String strNew) {
		String retVal;
		if (s == null) {
			retVal = null;
		} else {
			retVal = new String(s);
			if (strSearch != null) {
				if (strNew == null) {
					strNew = "";
				}
				try {
					int iFrom = 0;
					while(true) {
						int iPos = retVal.indexOf(strSearch, iFrom);
						if(iPos < 0) {
							return retVal;
						}
						retVal = retVal.substring(0, iPos) + strNew + retVal.substring(iPos + strSearch.length());
						iFrom = iPos + strNew.length();
					}
				} catch(Exception e) { }
			}
		}
		return retVal;
	}
	/**
	 * The SMSC prefix is tried first, after dropping a leading '+', then the System.MCC property;
	 * the default is returned when neither matches. For example, SMSC "+79..." gives "RU".
	 */
	public static String getCountry(String strDefault)
	{
		String[][] tOperatorCodesSMSC = {	{"380", "UA"},
				{"7", "RU"}
		};
		String[][] tOperatorCodesMCC = {	{"255", "UA"},
				{"250", "RU"}
		};

		String ret_val = strDefault;

		String smsc = null;
		String module_mcc = null;

		try {
			smsc = Z.getSmsc();
		} catch(Throwable e) {}

		if(smsc != null) {

			if(smsc.startsWith("+"))
				smsc = smsc.substring(1);

			for(int i = 0; i < tOperatorCodesSMSC.length; i++) if(smsc.startsWith(tOperatorCodesSMSC[i][0])) 
			{
				ret_val = tOperatorCodesSMSC[i][1];
				return ret_val;
			}
		}

		try {
			module_mcc = System.getProperty("System.MCC");
		} catch(Throwable e) {}

		if(module_mcc != null) {
			for(int i = 0; i < tOperatorCodesMCC.length; i++) if(module_mcc.equals(tOperatorCodesMCC[i][0])) {
				ret_val = tOperatorCodesMCC[i][1];
				return ret_val;
			}
		} 

		return ret_val;
	}
	/**
	 * The game id and user agent come from properties. A "JADPRP-" prefix means the rest names an
	 * app property, and a failure or missing value becomes "NULL". The placeholders are filled in
	 * turn, and the name falls back to "EMPTY" when blank. [CRC32] is replaced by the checksum of
	 * the text with the placeholder removed. For example, "S [NAME] [SCORE] [CRC32]" with Bob and
	 * 10 gives "S Bob 10 " plus CRC32.convert("S Bob 10 ").
	 */
	public static String processSMSText(String strSMSText, int iScore, String strName) {

		String strSMSSCORESGameID = X.getProperty("SMSSCRGAMEID");
		try {
			if(strSMSSCORESGameID.startsWith("JADPRP-")) {
				strSMSSCORESGameID = Z.getAppProperty(strSMSSCORESGameID.substring("JADPRP-".length()).trim());
				if(strSMSSCORESGameID == null)
					strSMSSCORESGameID = "NULL";
			}
		}
		catch(Throwable e)
		{
			strSMSSCORESGameID = "NULL";
		}

		if (strSMSSCORESGameID != null && strSMSSCORESGameID.indexOf("[COUNTRY]") >= 0)
		{
			strSMSSCORESGameID = stringReplace(strSMSSCORESGameID, "[COUNTRY]", getCountry("RU"));
		}

		String strSMSSCORESUserAgent = X.getProperty("SMSSCRUSRAGNT");

		try {
			if(strSMSSCORESUserAgent.startsWith("JADPRP-")) {
				strSMSSCORESUserAgent = Z.getAppProperty(strSMSSCORESUserAgent.substring("JADPRP-".length()).trim());
				if(strSMSSCORESUserAgent == null)
					strSMSSCORESUserAgent = "NULL";
			}
		}
		catch(Throwable e )
		{
			strSMSSCORESUserAgent = "NULL";
		}

		String strRealName = "EMPTY";
		if (strName != null && strName.trim().length() >= 1)
			strRealName = strName.trim();

		String strBaseSMSPref = strSMSText;
		strBaseSMSPref =  stringReplace(strBaseSMSPref, "[PROV_GAME_ID]", strSMSSCORESGameID);
		strBaseSMSPref =  stringReplace(strBaseSMSPref, "[USER_AGENT]", strSMSSCORESUserAgent);
		strBaseSMSPref =  stringReplace(strBaseSMSPref, "[SCORE]", ""+iScore);
		strBaseSMSPref =  stringReplace(strBaseSMSPref, "[NAME]", ""+strRealName);

		String strBaseSMSPref1 = stringReplace(strBaseSMSPref, "[CRC32]", "");
		if(!strBaseSMSPref1.equals(strBaseSMSPref))
		{
			strBaseSMSPref = stringReplace(strBaseSMSPref, "[CRC32]", CRC32.convert(strBaseSMSPref1));
		}

		return strBaseSMSPref;
	}


	/**
	 * Each of the six identifiers sets a difficulty and a mode. An unknown identifier keeps the
	 * previous choice but still starts a game.
	 */
	public static final void onChallengeStart(String strChallangeType) {
		Application.isChallenge = true;
		if (strChallangeType.equals("com.dorredex.zumzum.challenge.questeasy")) {
			iGameDiff = MNU_EASY;
			iGameParamDifficulty = iGameDiff;
			iGameType = MNU_TYPE_QUEST;
			GamePlay.isSurvival = iGameType != MNU_TYPE_QUEST;
		} else if (strChallangeType.equals("com.dorredex.zumzum.challenge.questnormal")) {
			iGameDiff = MNU_NORM;
			iGameParamDifficulty = iGameDiff;
			iGameType = MNU_TYPE_QUEST;
			GamePlay.isSurvival = iGameType != MNU_TYPE_QUEST;
		} else if (strChallangeType.equals("com.dorredex.zumzum.challenge.questhard")) {
			iGameDiff = MNU_HARD;
			iGameParamDifficulty = iGameDiff;
			iGameType = MNU_TYPE_QUEST;
			GamePlay.isSurvival = iGameType != MNU_TYPE_QUEST;
		} else if (strChallangeType.equals("com.dorredex.zumzum.challenge.survivaleasy")) {
			iGameDiff = MNU_EASY;
			iGameParamDifficulty = iGameDiff;
			iGameType = MNU_TYPE_SURV;
			GamePlay.isSurvival = iGameType != MNU_TYPE_QUEST;
		} else if (strChallangeType.equals("com.dorredex.zumzum.challenge.survivalnormal")) {
			iGameDiff = MNU_NORM;
			iGameParamDifficulty = iGameDiff;
			iGameType = MNU_TYPE_SURV;
			GamePlay.isSurvival = iGameType != MNU_TYPE_QUEST;
		} else if (strChallangeType.equals("com.dorredex.zumzum.challenge.survivalhard")) {
			iGameDiff = MNU_HARD;
			iGameParamDifficulty = iGameDiff;
			iGameType = MNU_TYPE_SURV;
			GamePlay.isSurvival = iGameType != MNU_TYPE_QUEST;
		}


		// Starts a new game directly. SoftRight is held true only for the stateDrawArtefact call
		// and cleared afterwards.
		state = STATE_GAME;
		GamePlay.state = GamePlay.STATE_NEW_GAME;

		GamePlay.stateNewGame();

		X.SoftRight = true;
		GamePlay.stateDrawArtefact();
		X.SoftRight = false;
	}

}
