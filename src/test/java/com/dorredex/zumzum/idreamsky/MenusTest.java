/*
 * Menus, options, help and pause are played through Device by keys and taps, and each input is
 * followed by a wait on ScreenCanvas.ticks so the game thread has handled it before state is
 * checked. Game state lives in statics that outlast a test in one JVM, so freshProcess joins the
 * last game thread and resets them. The last three tests call Game's option and menu code
 * directly, without the game loop. Taps use screen pixels: at 320x480, (17,466) and (303,466) are
 * the left and right soft-key spots.
 */
package com.dorredex.zumzum.idreamsky;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

/** Menus, options, help, about, pause, exit, the activity's life. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-port-mdpi")
public class MenusTest {

	private static final int DOWN = KEYCODE_DPAD_DOWN, UP = KEYCODE_DPAD_UP, OK = KEYCODE_DPAD_CENTER;
	private final Device d = new Device();

	/** As a new process has them: the last game thread gone, no pause, default options. */
	@Before
	public void freshProcess() throws Exception {
		// Reads Z's private gameThread by reflection and waits up to 5 s for the thread an earlier
		// test started to end, before the statics it uses are reset.
		Thread t = (Thread) get(Z.class, "gameThread");
		if (t != null)
			t.join(5000);
		Game.fGameInPause = false;
		GameEffect.isSuperEffects = true;
		ScreenCanvas.isAccelOn = false;
		// These layout and help-page statics are ints, so 0 is what a new process starts with.
		for (String f : new String[] { "iMenuLineMax", "iMenuWidthMax", "currHelpPage" })
			field(GameMenu.class, f).set(null, 0);
	}

	@After
	public void tearDown() {
		d.finish();
	}

	/**
	 * Every caller reads or sets static fields, so null is passed as the instance.
	 */
	private static Field field(Class<?> c, String name) throws ReflectiveOperationException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object get(Class<?> c, String name) {
		try {
			return field(c, name).get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A GameMenu field that is not an Integer fails the cast with ClassCastException.
	 */
	private static int gm(String name) {
		return (Integer) get(GameMenu.class, name);
	}

	/** Lets n frames of the game go by. */
	private void frames(int n) {
		// Waits for n ticks past the current count: with ticks at 100 and n 2, until ticks reaches
		// 102, or the assert fails after 8 s.
		int t = (Integer) get(ScreenCanvas.class, "ticks");
		assertTrue(d.until(() -> (Integer) get(ScreenCanvas.class, "ticks") >= t + n, 8000));
	}

	private void keys(int... codes) {
		for (int c : codes) {
			d.key(c);
			// Two frames after each key, so each key is handled before the next is sent.
			frames(2);
		}
	}

	private void tap(int x, int y) {
		d.tap(x, y);
		frames(3);
	}

	private void drag(int x, int y1, int y2) {
		d.drag(x, y1, x, y2);
		frames(2);
	}

	/** The state reached, two frames on (a menu's first frame only lays it out). */
	private boolean at(int state) {
		// The two frames are waited even when the state was not reached; frames then asserts on
		// its own.
		boolean reached = d.until(() -> Game.state == state, 8000);
		frames(2);
		return reached;
	}

	private void menu(boolean sound) {
		d.launch();
		// fInit is awaited first with 20 s, since at allows only 8 s.
		assertTrue(d.until(() -> Game.fInit, 20000) && at(Game.STATE_FIRST_MULTILANG_MENU));
		keys(DOWN, OK);
		assertTrue(at(Game.STATE_SNDQUEST));
		// 303 is the right soft spot (yes, sound on), 17 the left (no).
		tap(sound ? 303 : 17, 466);
		assertTrue(at(Game.STATE_MENU));
	}

	/** The y of item i of m as drawMenu lays it out (items fitting the frame). */
	private static int y(GameMenu m, int i) {
		int ih = gm("mnuItemH");
		// Centres the block of items in the frame, then adds half a row for the item's middle:
		// with mnuY 100, mnuH 280, ih 40, seven items, offset 0 and i 2, y = 100 + 0 + 20 + 80 =
		// 200.
		return gm("mnuY") + ((gm("mnuH") - ih * m.menuItemName.length) >> 1) + (ih >> 1) + (i - m.currentOffsetItem) * ih;
	}

	/** Play (selected), Quest, Easy, the artefact page: the level in play. */
	private void play() {
		// Relies on the cursor resting on Play and on Quest and Easy being the items the next two
		// menus open on.
		keys(OK, OK, OK);
		assertTrue(d.until(() -> GamePlay.state == GamePlay.STATE_DRAW_ARTEFACT, 8000));
		keys(OK);
		assertTrue(d.until(() -> GamePlay.state == GamePlay.STATE_PLAY_GAME, 8000));
		synchronized (Z.class) {
			// Set under the lock so the game thread sees it between ticks; later tests check this
			// score survives a pause and a restart.
			GamePlay.iCurrentScore = 4321;
		}
	}

	@Test
	public void languageByTouchOnTheFirstScreenAndByKeysInOptionsSwitchesEveryMenu() {
		d.launch();
		assertTrue(d.until(() -> Game.fInit, 20000) && at(Game.STATE_FIRST_MULTILANG_MENU));
		// Row 0 is the language other than English (row 1), so the strings checked next are in
		// that language.
		tap(160, y(Game.menuMultiLang, 0));
		assertTrue(at(Game.STATE_SNDQUEST));
		assertEquals("否", GameMenu.strSoftL);
		keys(KEYCODE_SOFT_LEFT);
		assertTrue(at(Game.STATE_MENU));
		assertEquals("开始游戏", Game.menuMain.menuItemName[0][0]);
		// Options, then three rows down to its language row.
		keys(DOWN, OK, DOWN, DOWN, DOWN, OK);
		assertTrue(at(Game.STATE_MULTILANG_MENU));
		// Row 1, English, is picked and the game returns to options, now in English.
		keys(DOWN, OK);
		assertTrue(at(Game.STATE_MENU_OPTIONS));
		assertEquals("Sound: off", Game.menuOptions.menuItemName[0][0]);
		// Menus other than the one on screen are rebuilt in the new language too.
		assertEquals("Hard", Game.menuDifficulty.menuItemName[2][0]);
		keys(KEYCODE_BACK);
		assertTrue(at(Game.STATE_MENU));
		assertEquals("Play", Game.menuMain.menuItemName[0][0]);
	}

	@Test
	public void soundQuestionYesPlaysTheThemeAndOptionsSoundStopsAndRestartsIt() {
		menu(true);
		assertTrue(SoundManager.SoundIsOn && Game.soundManager.isPlayed());
		keys(DOWN, OK);
		assertTrue(at(Game.STATE_MENU_OPTIONS));
		assertEquals(1, Game.menuOptions.getItemState(Game.MNU_SOUND));
		// Each tap on the selected sound row toggles it: first off and silent, then on and
		// playing.
		tap(160, y(Game.menuOptions, 0));
		assertFalse(SoundManager.SoundIsOn || Game.soundManager.isPlayed());
		tap(160, y(Game.menuOptions, 0));
		assertTrue(SoundManager.SoundIsOn && Game.soundManager.isPlayed());
	}

	@Test
	public void mainMenuMovesByKeysAndTapsAndScrollsWhenItemsOverflow() {
		menu(false);
		GameMenu m = Game.menuMain;
		keys(DOWN, DOWN, UP);
		assertEquals(1, m.currentItem);
		// A tap on an unselected item only selects it; a tap on the selected item fires it, as the
		// third tap shows.
		tap(160, y(m, 2));
		assertEquals(2, m.currentItem);
		tap(160, y(m, 1));
		assertEquals(1, m.currentItem);
		tap(160, y(m, 1));
		assertTrue(at(Game.STATE_MENU_OPTIONS));
		// Back to the menu, UP to Play, OK into the game-type menu and BACK again: after this the
		// main menu carries Continue.
		keys(KEYCODE_BACK, UP, OK, KEYCODE_BACK);
		assertTrue(at(Game.STATE_MENU));
		// Play added Continue: eight items in a frame made for seven
		GameMenu m8 = Game.menuMain;
		assertEquals(8, m8.menuItemName.length);
		// Seven DOWNs from item 0 reach item 7, past the seven rows that fit, so the list has
		// scrolled.
		for (int i = 0; i < 7; i++)
			keys(DOWN);
		int offset = m8.currentOffsetItem;
		assertTrue(offset > 0);
		for (int i = 0; i < 6; i++)
			tap(160, gm("mnuY") + 2); // the up arrow
		assertEquals(1, m8.currentItem);
		assertTrue(m8.currentOffsetItem < offset);
	}

	@Test
	public void backMenuAndLeftSoftPauseContinueResumesAndPlayAsksFirst() {
		menu(false);
		play();
		// Each key pauses into the main menu with Continue selected; OK resumes the same level,
		// its score split between iGlobalScore and iCurrentScore.
		for (int key : new int[] { KEYCODE_BACK, KEYCODE_MENU, KEYCODE_SOFT_LEFT }) {
			keys(key);
			assertTrue(at(Game.STATE_MENU));
			assertEquals(Game.MNU_CONT, Game.menuMain.menuItemRet[Game.menuMain.currentItem]);
			keys(OK);
			assertTrue(at(Game.STATE_GAME));
			assertEquals(GamePlay.STATE_PLAY_GAME, GamePlay.state);
			assertEquals(4321, GamePlay.iGlobalScore + GamePlay.iCurrentScore);
		}
		// DOWN from Continue lands on Play, which asks first while a game is paused; left soft
		// keeps the game paused, right soft drops it for a new one.
		keys(KEYCODE_BACK, DOWN, OK);
		assertTrue(at(Game.STATE_ABORT_GAME));
		keys(KEYCODE_SOFT_LEFT);
		assertTrue(at(Game.STATE_MENU) && Game.fGameInPause);
		keys(OK);
		assertTrue(at(Game.STATE_ABORT_GAME));
		keys(KEYCODE_SOFT_RIGHT);
		assertTrue(at(Game.STATE_MENU_GAMETYPE));
		assertEquals(GamePlay.STATE_NEW_GAME, GamePlay.state);
	}

	@Test
	public void optionsRowsByKeysAndThePausedGameComeBackAfterARestart() throws Exception {
		menu(false);
		keys(DOWN, OK);
		assertTrue(at(Game.STATE_MENU_OPTIONS));
		// Row 4 is tilt here, so the keys below toggle rows 1, 2 and 4: controls, effects and
		// tilt.
		assertEquals(Game.MNU_ACCEL, Game.menuOptions.menuItemRet[4]);
		keys(DOWN, OK, DOWN, OK, DOWN, DOWN, OK);
		assertTrue(GamePlay.isAltControl && ScreenCanvas.isAltControl && ScreenCanvas.isAccelOn && !GameEffect.isSuperEffects);
		keys(DOWN, OK);
		assertTrue(at(Game.STATE_MENU));
		// UP brings the cursor from Options back to Play before play().
		keys(UP);
		play();
		keys(KEYCODE_BACK);
		assertTrue(at(Game.STATE_MENU));
		// Finishing and resetting plays a restart; zeroed score and lives show that the values
		// after menu come from the saved record.
		d.finish();
		freshProcess();
		GamePlay.iCurrentScore = GamePlay.iLife = 0;
		menu(false);
		assertTrue(GamePlay.isAltControl && ScreenCanvas.isAccelOn && !GameEffect.isSuperEffects);
		assertEquals(1, Game.menuOptions.getItemState(Game.MNU_CONTROL));
		assertEquals(Game.MNU_CONT, Game.menuMain.menuItemRet[0]);
		assertEquals(4321, GamePlay.iCurrentScore);
		assertEquals(3, GamePlay.iLife);
		keys(OK);
		assertTrue(d.until(() -> GamePlay.state == GamePlay.STATE_DRAW_ARTEFACT, 8000));
	}

	@Test
	public void helpHasFourPagesByTouchAndKeysAndTheControlsPageAnimates() {
		menu(false);
		keys(DOWN, DOWN, DOWN, OK);
		assertTrue(at(Game.STATE_HELP));
		// the heading is below the title bar (a text's y is its baseline)
		int headingY = -1;
		// Each help entry is an Object[] of the item and an int[] position whose index 1 is y.
		for (Object o : (Vector<?>) get(GameMenu.class, "vAltHelp"))
			headingY = "Goal".equals(((Object[]) o)[0]) ? ((int[]) ((Object[]) o)[1])[1] : headingY;
		assertTrue(headingY >= Game.fontMnu.getHeight());
		// The right soft spot turns to the next help page.
		tap(303, 466);
		assertEquals(1, gm("currHelpPage"));
		int anims = 0, images = 0;
		Animation a = null;
		for (Object o : (Vector<?>) get(GameMenu.class, "vAltHelp")) {
			Object item = ((Object[]) o)[0];
			anims += item instanceof Animation ? 1 : 0;
			images += item instanceof Image ? 1 : 0;
			a = item instanceof Animation ? (Animation) item : a;
		}
		// The last animation found is kept to watch its frame move while the loop runs.
		assertEquals(3, anims);
		assertEquals(2, images);
		Animation anim = a;
		int frame = a.currentFrame;
		assertTrue(d.until(() -> anim.currentFrame != frame, 3000));
		tap(303, 466);
		// SOFT_RIGHT turns a page too; page 3 is the last, where the right soft key reads Menu and
		// leaves help.
		keys(KEYCODE_SOFT_RIGHT);
		assertEquals(3, gm("currHelpPage"));
		assertEquals("Menu", GameMenu.strSoftR);
		tap(303, 466);
		assertTrue(at(Game.STATE_MENU));
		keys(OK);
		assertTrue(at(Game.STATE_HELP));
		// Help reopens at page 0.
		assertEquals(0, gm("currHelpPage"));
		tap(17, 466);
		assertTrue(at(Game.STATE_MENU));
	}

	@Test
	public void aboutShowsTheVersionAndBackLeads() {
		menu(false);
		keys(DOWN, DOWN, DOWN, DOWN, OK);
		assertTrue(at(Game.STATE_ABOUT));
		assertTrue(Arrays.asList(GameMenu.strTXTArray).contains("Version 1.0.0"));
		tap(17, 466);
		assertTrue(at(Game.STATE_MENU));
	}

	@Test
	public void exitSavesTheOptionsAndClosesTheApp() throws Exception {
		menu(false);
		// Options, two rows down to effects, toggle, back; then five DOWNs from Options reach
		// Exit.
		keys(DOWN, OK, DOWN, DOWN, OK, KEYCODE_BACK);
		assertFalse(GameEffect.isSuperEffects);
		keys(DOWN, DOWN, DOWN, DOWN, DOWN);
		// d.key rather than keys: once the app closes, ticks stop and frames would fail.
		d.key(OK);
		assertTrue(d.until(() -> d.stack.isEmpty(), 8000));
		// Record 1 of cfgZZ2 is read in the order the options are written: the values before
		// effects are skipped.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("cfgZZ2", false).getRecord(1)));
		in.readBoolean();
		in.readInt();
		in.readShort(); // controls, survival
		assertFalse(in.readBoolean()); // effects
	}

	@Test
	public void activityPauseGoesToTheSilentMenuAndResumePlaysTheTheme() {
		menu(true);
		play();
		// Pauses and resumes the launcher activity's controller directly, as the system would,
		// without Device's activity following.
		d.stack.get(0).pause();
		assertEquals(Game.STATE_MENU, Game.state);
		assertFalse(Game.soundManager.isPlayed());
		d.stack.get(0).resume();
		assertTrue(Game.soundManager.isPlayed());
	}

	@Test
	public void aNewScreenSizeInPlayWarnsAtEachSizeThenLeadsToTheMenuAndTheGameGoesOnBackAtItsSize() {
		menu(false);
		play();
		// The warning page is laid out at the new width, seen in imgMenuBG.
		d.size(480, 320);
		assertTrue(at(Game.STATE_DRAWINFO_BACKTOMENU));
		assertEquals(480, GameMenu.imgMenuBG.getWidth());
		d.size(320, 480); // turned back while the warning shows: the page is laid out anew
		assertEquals(320, GameMenu.imgMenuBG.getWidth());
		assertEquals("[The screen size has changed., The game is paused.]", Arrays.toString(GameMenu.strTXTArray));
		assertEquals("Menu", GameMenu.strSoftL);
		d.size(480, 320);
		assertEquals(480, GameMenu.imgMenuBG.getWidth());
		// At 320 px of height the left soft spot is at y 306.
		tap(17, 306);
		assertTrue(at(Game.STATE_MENU));
		d.size(320, 480);
		keys(OK);
		assertTrue(at(Game.STATE_GAME));
		// Ten frames in play show the game stays on after the menu.
		frames(10);
		assertEquals(Game.STATE_GAME, Game.state);
	}

	// ---------------------------------------------------------------- the rules the menus rest on

	private static boolean load() throws Exception {
		Method m = Game.class.getDeclaredMethod("loadOptions");
		m.setAccessible(true);
		return (Boolean) m.invoke(null);
	}

	@Test
	public void optionsRecordKeepsSettingsAndThePausedGameButNotAFinishedOne() throws Exception {
		// A bare Activity gives AppCtrl a context for the record store without launching the game.
		AppCtrl.context = Robolectric.setupActivity(Activity.class);
		GameEffect.isSuperEffects = false;
		GameMenu.strEnterLastName = "ANNA";
		Game.fGameInPause = true;
		GamePlay.iLife = 2;
		GamePlay.iGlobalScore = 12345;
		GamePlay.currentLevel = 7;
		GameItem.bonusItems.removeAllElements();
		for (int c = 3; c < 5; c++) {
			GameItem b = new GameItem(0, 1);
			b.itemColor = c;
			GameItem.bonusItems.addElement(b);
		}
		Game.saveOptions();
		// Flips each saved value: effects on, no paused game, name, lives, score, level and bonus
		// items cleared.
		GameEffect.isSuperEffects = !(Game.fGameInPause = false);
		GameMenu.strEnterLastName = "";
		GamePlay.iLife = GamePlay.iGlobalScore = GamePlay.currentLevel = 0;
		GameItem.bonusItems.removeAllElements();
		assertTrue(load());
		assertFalse(GameEffect.isSuperEffects);
		assertEquals("ANNA", GameMenu.strEnterLastName);
		assertTrue(Game.fGameInPause);
		// A paused game that loads is set to start from its artefact page.
		assertEquals(GamePlay.STATE_INIT_ARTEFACT, GamePlay.state);
		assertEquals(Arrays.asList(2, 12345, 7), Arrays.asList(GamePlay.iLife, GamePlay.iGlobalScore, GamePlay.currentLevel));
		assertEquals(2, GameItem.bonusItems.size());
		assertEquals(4, ((GameItem) GameItem.bonusItems.get(1)).itemColor);
		// a quest game past its last level is not offered again
		GamePlay.currentLevel = 35;
		Game.saveOptions();
		assertTrue(load());
		assertFalse(Game.fGameInPause);
	}

	@Test
	public void menusHoldContinueOnlyWhenPausedTiltOnlyWithSensorAndSettingLanguageOnlyWithTwo() {
		AppCtrl.context = Robolectric.setupActivity(Activity.class);
		X.initStrings(null, 1);
		if (Game.fontMnu == null)
			Game.fontMnu = ImageFont.init("font_", 0, 3);
		Game.initMainMenu(false);
		// Without a paused game the main menu lacks its leading 1 (Continue); with one, 1 comes
		// first.
		assertEquals("[0, 7, 6, 2, 3, 4, 15]", Arrays.toString(Game.menuMain.menuItemRet));
		Game.initMainMenu(true);
		assertEquals("[1, 0, 7, 6, 2, 3, 4, 15]", Arrays.toString(Game.menuMain.menuItemRet));
		Game.isOrientationSensorAvailable = true;
		ScreenCanvas.isAccelOn = true;
		Game.initOptionsMenu();
		assertEquals("[0, 1, 2, 3, 4, 15]", Arrays.toString(Game.menuOptions.menuItemRet));
		assertEquals(1, Game.menuOptions.getItemState(Game.MNU_ACCEL));
		Game.isOrientationSensorAvailable = false;
		Game.initOptionsMenu();
		assertEquals("[0, 1, 2, 3, 15]", Arrays.toString(Game.menuOptions.menuItemRet));
		Game.isOrientationSensorAvailable = true;
		// isAccel false drops the tilt row (4) although the sensor is there, and with strLanguage
		// null the language row (3) goes too.
		X.items.put("isAccel", "false");
		X.strLanguage = null;
		Game.initOptionsMenu();
		assertEquals("[0, 1, 2, 15]", Arrays.toString(Game.menuOptions.menuItemRet));
	}

	@Test
	public void helpScrollsOnlyOverflowingPagesWithinTheirBounds() {
		menu(false);
		keys(DOWN, DOWN, DOWN, OK);
		assertTrue(at(Game.STATE_HELP));
		keys(KEYCODE_SOFT_RIGHT, DOWN);
		// At 320x480 page 1 fits the screen, so dragging leaves it unscrolled.
		drag(150, 400, 100);
		assertEquals(0, gm("currHelpYPos")); // the page fits the screen
		d.size(480, 320);
		frames(3);
		assertEquals(1, gm("currHelpPage"));
		// end is the largest scroll offset: the page's height less what one screen shows.
		int end = gm("iAltHelpHeight") - gm("txtHeightPerScreen");
		assertTrue(end > 32);
		keys(DOWN, DOWN);
		// Each DOWN scrolls 16 px, so two give 32.
		assertEquals(32, gm("currHelpYPos"));
		drag(200, 260, 40);
		// A drag far past the end stops at end, and a further DOWN stays there.
		assertEquals(end, gm("currHelpYPos"));
		keys(DOWN);
		assertEquals(end, gm("currHelpYPos"));
		drag(200, 40, 300);
		assertEquals(0, gm("currHelpYPos"));
		d.pump(250);
		tap(475, 280); // the scroll bar's lower end
		// A tap on the bar's lower end scrolls down 16 px, one key step.
		assertEquals(16, gm("currHelpYPos"));
		d.pump(250);
		tap(475, 40); // its upper end
		assertEquals(0, gm("currHelpYPos"));
	}
}
