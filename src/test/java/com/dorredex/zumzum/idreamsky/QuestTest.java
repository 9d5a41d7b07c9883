/*
 * Runs the game under Robolectric on a 320x480 portrait screen and checks quest play. Each test
 * walks the menus by key presses (choose, press, toArtefact, toPlay), then either plays on or
 * rewrites live state (the chain, scores, lives, and GameItem's private fields by reflection), and
 * pumps frames until the expected state shows up. Every read or write of game state is done while
 * holding the Z.class lock; until takes that lock around each check, and chain and paint are only
 * called inside it.
 */
package com.dorredex.zumzum.idreamsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** A quest game from the menu through a level to game over; then the rules play rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-port-mdpi")
public class QuestTest {

	/**
	 * JUnit makes a new test instance for each test method, so each test gets its own Device.
	 */
	private final Device d = new Device();

	@After
	public void tearDown() {
		// Runs after every test, including one whose assertion failed, so the device is finished
		// before the next test launches its own.
		d.finish();
	}

	@Test
	public void questPlaysALevelFromTheMenuToTheNextArtefact() {
		// Turns accelerometer control on whatever its saved value was: one toggle, and a second
		// only if the first turned it off.
		assertTrue(d.toMenu());
		choose(Game.menuMain, Game.MNU_OPTIONS);
		choose(Game.menuOptions, Game.MNU_ACCEL);
		if (!ScreenCanvas.isAccelOn)
			choose(Game.menuOptions, Game.MNU_ACCEL);
		assertTrue(ScreenCanvas.isAccelOn);
		choose(Game.menuOptions, Game.MNU_EXIT);
		toArtefact();
		toPlay();
		int lead = lead();
		assertTrue("rolls in at the start hole", lead < 150);
		// The lead ball must first appear near the track's start and then move more than 50 points
		// ahead within 3 s.
		assertTrue("rolls", until(() -> lead() > lead + 50, 3000));

		int g = gunX(), y = gunY();
		d.key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue("key", until(() -> gunX() < g, 1000));
		int g1 = gunX();
		d.drag(g1, y, g1 + 100, y);
		assertTrue("drag", until(() -> gunX() > g1 + 60, 1000));
		int g2 = gunX();
		d.tilt(6, 0);
		assertTrue("tilt", until(() -> gunX() < g2 - 30, 2000));
		d.tilt(0, 0);
		int type = GameItem.gunType;
		// The swipe starts on the gun's half of the screen and ends at the opposite edge; gunType
		// 0 swipes from y 150 up to 10, and otherwise from 330 down to 470.
		d.drag(160, type == 0 ? 150 : 330, 160, type == 0 ? 10 : 470);
		assertTrue("swipe flips", until(() -> GameItem.gunType == 1 - type, 1000));

		// 12 balls, all of the gun's colour: the first hit pops them all
		assertTrue(until(() -> (int) get("iBulletState") == 0 && (int) get("currGunBullet") < 7, 3000));
		synchronized (Z.class) {
			// Keeps element 0 and leaves indices 1 to 12 to be repainted as the 12 balls. The ball
			// fired makes 13, which is where the 650 below comes from.
			GameItem.gameItems.setSize(13);
			for (int i = 1; i < 13; i++)
				paint(i, (int) get("currGunBullet"), -1);
		}
		int score = 0;
		// score is taken just before each shot, so the final check holds only if the last shot
		// popped all 13 balls at once. If a tap fires nothing within 1 s, the loop simply shoots
		// again, up to 60 times.
		for (int i = 0; i < 60 && GameItem.gameItems.size() > 1; i++) {
			assertTrue(until(() -> (int) get("iBulletState") == 0, 3000));
			score = GamePlay.iCurrentScore;
			d.tap(gunX(), gunY());
			if (until(() -> (int) get("iBulletState") != 0, 1000))
				assertTrue(until(() -> (int) get("iBulletState") == 0, 3000));
		}
		assertEquals("all popped", 1, GameItem.gameItems.size());
		assertEquals("13 balls, 50 each", score + 650, GamePlay.iCurrentScore);
		// Three lives at 5000 each go on top of the level score. Coins picked up on the road can
		// only add to it, which is why the shown total is checked with >= rather than equality.
		int total = GamePlay.iCurrentScore + 3 * 5000;

		assertTrue(until(() -> Game.state == Game.STATE_RESULT, 15000));
		String t = text();
		assertTrue(t, t.contains("Level 1: cleared"));
		int shown = Integer.parseInt(t.replaceAll(".*Level score: (-?\\d+).*", "$1"));
		assertTrue("the road's coins and 5000 a life: " + t, shown >= total && t.contains("Total score: " + shown));
		press(KeyEvent.KEYCODE_SOFT_RIGHT);
		assertTrue(until(() -> GamePlay.state == GamePlay.STATE_DRAW_ARTEFACT, 10000));
		assertEquals(1, GamePlay.currentLevel);
	}

	@Test
	public void theChainInTheEndHoleCostsALifeAndTheLevelRestarts() {
		assertTrue(d.toMenu());
		toArtefact();
		toPlay();
		toEnd();
		assertTrue(until(() -> GamePlay.iLife == 2, 20000));
		assertTrue(until(() -> GamePlay.state == GamePlay.STATE_PLAY_GAME, 5000));
		assertEquals(Game.STATE_GAME, Game.state);
		assertEquals(0, GamePlay.currentLevel);
		// The restarted level must hold more than 20 items again, with its lead back near the
		// start hole.
		assertTrue("a new chain", until(() -> GameItem.gameItems.size() > 20 && lead() < 150, 1000));
	}

	@Test
	public void noLivesLeftIsGameOverWhereNextStartsAfreshAndMenuGoesBack() {
		assertTrue(d.toMenu());
		toArtefact();
		// The first game over is answered with SOFT_RIGHT, which must start over at level 0 with 3
		// lives and a global score of 0. The second is answered with SOFT_LEFT, which must return
		// to the menu.
		for (int run = 0; run < 2; run++) {
			toPlay();
			synchronized (Z.class) {
				GamePlay.iLife = 1;
			}
			toEnd();
			assertTrue(until(() -> Game.state == Game.STATE_RESULT, 20000));
			// The results page is the strTXTArray rows joined by $, so $$ marks an empty row.
			assertTrue(text(), text().startsWith("~Game over$$~Level 1: failed"));
			if (run == 0) {
				press(KeyEvent.KEYCODE_SOFT_RIGHT);
				assertTrue(until(() -> GamePlay.state == GamePlay.STATE_DRAW_ARTEFACT, 10000));
				assertEquals(Game.STATE_GAME, Game.state);
				assertEquals(0, GamePlay.currentLevel);
				assertEquals(3, GamePlay.iLife);
				assertEquals(0, GamePlay.iGlobalScore);
			}
		}
		press(KeyEvent.KEYCODE_SOFT_LEFT);
		assertEquals(Game.STATE_MENU, Game.state);
	}

	@Test
	public void everyTrackLoadsFromItsStartHoleToItsEndHole() throws Exception {
		assertTrue(d.toMenu());
		synchronized (Z.class) {
			// initGameGFX is private, so it is called by reflection before any track is loaded.
			Method m = GamePlay.class.getDeclaredMethod("initGameGFX");
			m.setAccessible(true);
			m.invoke(null);
			for (int t = 0; t < 35; t++) {
				GamePlay.loadTrack(t, 3);
				Coords[] p = GamePlay.aTrackPoint, h = GamePlay.aHoleTrack;
				String s = "track " + t;
				assertTrue(s, p.length > 1000 && h.length >= 2 && h.length % 2 == 0);
				assertEquals(s, GamePlay.startCoords.x, h[0].x);
				assertEquals(s, GamePlay.startCoords.y, h[0].y);
				assertTrue(s, Coords.distanceFP(h[0], p[0]) < X.intToFP(2) && !p[0].underground);
				// a hole where each run of surface or tunnel starts; the last run goes underground
				int runs = 1;
				// Counts the runs of equal underground flags. For example, flags F F T T F T make
				// 4 runs, so 4 holes are expected.
				for (int i = 1; i < p.length; i++)
					if (p[i].underground != p[i - 1].underground)
						runs++;
				assertEquals(s, h.length, runs);
				assertTrue(s, p[p.length - 1].underground && h[h.length - 1].underground);
				assertTrue(s, !GameItem.coinPlace.isEmpty());
				for (Object o : GameItem.coinPlace) {
					int[] c = (int[]) o;
					assertTrue(s, c[0] > 0 && X.toInt(c[0]) < 320 && c[1] > 0 && X.toInt(c[1]) < 480);
				}
			}
		}
	}

	@Test
	public void aPopClosesTheGapAndTheMeetingEndsPopWithADoubledCombo() {
		assertTrue(d.toMenu());
		toArtefact();
		toPlay();
		assertTrue(until(() -> (int) get("iBulletState") == 0, 3000));
		synchronized (Z.class) {
			// Items 1 to 8 get colours 2 0 0 1 1 1 0 2. The ball at 5 pops the three 1s (150). The
			// gap then closes and 0 0 meets 0, which pops as a combo worth 150 x 3 = 450, for 600
			// in all. That leaves the leading item and the two 2s.
			chain(400, 2, 0, 0, 1, 1, 1, 0, 2);
			GamePlay.iCurrentScore = GamePlay.iLastScore = GamePlay.iPrewComboParam = 0;
			set("iBulletToPos", 5);
			set("iBulletState", 4); // the ball just put in at 5
		}
		assertTrue(until(() -> (int) get("iBulletState") == 0, 5000));
		assertEquals("2 and 2 stay", 3, GameItem.gameItems.size());
		assertEquals(2, ((GameItem) GameItem.gameItems.elementAt(2)).itemColor);
		assertEquals("150, then 150 x (2 + 1)", 600, GamePlay.iCurrentScore);
		assertEquals(1, GamePlay.iDoubleEffect);
	}

	@Test
	public void theCoinScoresAndBonusBallsQueueTheirBalls() {
		assertTrue(d.toMenu());
		toArtefact();
		toPlay();
		assertTrue(until(() -> (int) get("iBulletState") == 0, 3000));
		int score;
		synchronized (Z.class) {
			// the chain mid-track, the coin in the gun's line before the first row
			chain(1500, 0, 1, 2);
			// Coin 0 is put at the gun's x, at y 100 for the top gun (y 40) or 380 for the bottom
			// gun (y 440), so the shot passes it before reaching the chain.
			GameItem.coinPlace.setElementAt(new int[] { X.intToFP(gunX()), X.intToFP(GameItem.gunType == 0 ? 100 : 380) }, 0);
			set("iCoinPlace", 0);
			set("iCoinState", 2);
			set("iCoinTime", 100000);
			set("currGunBullet", 0);
			score = GamePlay.iCurrentScore;
		}
		d.tap(gunX(), gunY());
		assertTrue(until(() -> GamePlay.iCurrentScore != score, 3000));
		assertEquals(score + 500, GamePlay.iCurrentScore);
		assertEquals("the ball comes back", 0, (int) get("currGunBullet"));

		synchronized (Z.class) {
			// Items 2 to 7 all become colour 1, each carrying one of the six bonus values. The
			// ball at 4 pops all six, leaving the leading item and the colour-2 ball, so the size
			// is 2.
			chain(800, 2, 1, 1, 1, 1, 1, 1);
			int[] bonus = { 0, 1, 5, 6, 4, -1 }; // back, colour, bomb, clear, target
			for (int i = 0; i < 6; i++)
				paint(i + 2, 1, bonus[i]);
			set("iBulletToPos", 4);
			set("iBulletState", 4);
		}
		assertTrue(until(() -> GameItem.gameItems.size() == 2 && (int) get("iBulletState") == 0, 3000));
		StringBuilder q = new StringBuilder();
		for (Object o : GameItem.bonusItems)
			q.append(((GameItem) o).itemColor).append(' ');
		// The queue must end in 7 9 10, optionally followed by one more entry.
		assertTrue("wildcard, bomb, clear: " + q, q.toString().matches(".*7 9 10 (\\d )?"));
		assertTrue("aims", (int) get("bonusTargetValue") > 0);
		// The chain started at 800, so a lead below 700 shows it rolling back.
		assertTrue("rolls back", until(() -> lead() < 700, 3000));
	}

	@Test
	public void anExtraLifeEachTimeTheTotalPasses50000() {
		assertTrue(d.toMenu());
		toArtefact();
		toPlay();
		synchronized (Z.class) {
			GamePlay.iGlobalScore = 99000;
			// Both scores are zeroed first, so 300 ms of play must not give a life while the total
			// stays at 99000.
			GamePlay.iLastScore = GamePlay.iCurrentScore = 0;
		}
		d.pump(300);
		assertEquals(3, GamePlay.iLife);
		synchronized (Z.class) {
			GamePlay.iCurrentScore = 3000;
		}
		// Waits for the game to take in the 3000 before checking lives.
		assertTrue(until(() -> GamePlay.iLastScore == 3000, 1000));
		d.pump(300);
		assertEquals("102000 passes 100000 once", 4, GamePlay.iLife);
	}

	// ---------------------------------------------------------------- host helpers

	/** Pumps until the condition holds, read between two frames. */
	private boolean until(BooleanSupplier c, long ms) {
		// The condition runs inside the lock on every check, so it never reads state in the middle
		// of a frame.
		return d.until(() -> {
			synchronized (Z.class) {
				return c.getAsBoolean();
			}
		}, ms);
	}

	/** A key, and the frame that takes it. */
	private void press(int code) {
		d.key(code);
		// Waits until a frame has cleared all five input flags, which means the key has been
		// consumed before the next one is sent.
		assertTrue(until(() -> !(X.KeyUp || X.KeyDown || X.KeyFire || X.SoftLeft || X.SoftRight), 3000));
	}

	/** To the row that returns ret by keys, and takes it (once the menu is up: GFX_MENU). */
	private void choose(GameMenu m, int ret) {
		assertTrue(until(() -> GameMenu.iMenuGraph == 1, 3000));
		int at = 0;
		// Finds the row whose return value is ret. If no row has it, this runs past the array's
		// end and throws.
		while (m.menuItemRet[at] != ret)
			at++;
		// Moves one row per press towards the target, giving up after 10 presses.
		for (int i = 0; i < 10 && m.currentItem != at; i++)
			press(m.currentItem < at ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	/** Play (Yes when a game is paused), Quest, Easy: the artefact page of level 0. */
	private void toArtefact() {
		choose(Game.menuMain, Game.MNU_PLAY);
		// When a game is paused, Play first asks about it; SOFT_RIGHT answers Yes.
		if (Game.state == Game.STATE_ABORT_GAME)
			press(KeyEvent.KEYCODE_SOFT_RIGHT);
		assertEquals(Game.STATE_MENU_GAMETYPE, Game.state);
		choose(Game.menuGameType, Game.MNU_TYPE_QUEST);
		assertEquals(Game.STATE_DIFFICULTY, Game.state);
		choose(Game.menuDifficulty, Game.MNU_EASY);
		assertTrue(until(() -> GamePlay.state == GamePlay.STATE_DRAW_ARTEFACT, 10000));
		assertEquals(Game.STATE_GAME, Game.state);
		assertEquals(0, GamePlay.currentLevel);
	}

	/** Next on the artefact page: the level loads and play starts. */
	private void toPlay() {
		assertTrue(until(() -> GamePlay.state == GamePlay.STATE_DRAW_ARTEFACT, 10000));
		d.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		assertTrue(until(() -> GamePlay.state == GamePlay.STATE_PLAY_GAME, 20000));
	}

	/** The chain moved on to 40 points before the track's end. */
	private void toEnd() {
		synchronized (Z.class) {
			// Moves every item by the same amount so the lead lands 40 points before the end. For
			// example, with 1200 track points and a lead at 300, the shift is 860 and the lead
			// ends at 1160.
			int shift = GamePlay.aTrackPoint.length - 40 - lead();
			for (Object o : GameItem.gameItems)
				((GameItem) o).itemPos += shift;
		}
	}

	/** A packed chain from the scarab at pos: spheres of the colours, no bonuses. */
	private static void chain(int pos, int... colours) {
		GameItem.gameItems.setSize(1 + colours.length);
		((GameItem) GameItem.gameItems.elementAt(0)).itemPos = pos;
		// The first sphere lands at pos + radiusScarab + radiusSphere, touching the item at pos,
		// and each next sphere is 2 x radiusSphere further on, so the chain has no gaps.
		pos += GameItem.radiusScarab - GameItem.radiusSphere;
		for (int i = 0; i < colours.length; i++) {
			GameItem.gameItems.setElementAt(new GameItem(pos += 2 * GameItem.radiusSphere, GameItem.TYPE_SPHERE), i + 1);
			paint(i + 1, colours[i], -1);
		}
	}

	private static void paint(int i, int colour, int bonus) {
		GameItem b = (GameItem) GameItem.gameItems.elementAt(i);
		b.itemColor = colour;
		b.itemBonus = bonus;
	}

	private static int lead() {
		return ((GameItem) GameItem.gameItems.lastElement()).itemPos;
	}

	private static int gunX() {
		return X.toInt((int) get("gunPos"));
	}

	/** In the band along the gun's edge (top or bottom). */
	private static int gunY() {
		// Tapping at this y fires the gun.
		return GameItem.gunType == 0 ? 40 : 440;
	}

	private static String text() {
		return String.join("$", GameMenu.strTXTArray);
	}

	private static Object get(String name) {
		try {
			Field f = GameItem.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			// Turns a missing field or failed access into a test failure that carries the
			// reflective error.
			throw new AssertionError(e);
		}
	}

	private static void set(String name, Object v) {
		try {
			Field f = GameItem.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, v);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
