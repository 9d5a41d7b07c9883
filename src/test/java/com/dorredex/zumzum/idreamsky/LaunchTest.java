/*
 * Launch is driven through the test Device: launch builds the launcher activity, and until pumps
 * the main looper and real time while polling the static Game.state for each screen in turn. Each
 * key is dispatched down and up under the Z.class lock, then 120 ms are pumped so the game thread
 * sees it.
 */
package com.dorredex.zumzum.idreamsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The icon starts the logo, the loading, the language menu; then the sound question and the main menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-port-mdpi")
public class LaunchTest {

	private final Device d = new Device();

	@After
	public void tearDown() {
		// Destroys every activity still on the stack, so the next test launches from an empty one.
		d.finish();
	}

	@Test
	public void launchLeadsThroughLanguageAndSoundToTheMainMenu() {
		d.launch();
		assertFalse(ShadowLog.getLogsForTag("DGC").isEmpty());
		// The first DGC log line comes from the SDK set-up done while the launcher activity is
		// created.
		assertEquals("initialize key YOUR_APP_KEY, user signed in", ShadowLog.getLogsForTag("DGC").get(0).msg);
		assertTrue("the logo", d.until(() -> Game.state == Game.STATE_SHOW_PROV, 5000));
		assertTrue("the splash while loading", d.until(() -> Game.state == Game.STATE_SHOW_SPLASH, 10000));
		assertTrue(d.until(() -> Game.fInit && Game.state == Game.STATE_FIRST_MULTILANG_MENU, 20000));
		// Row 1 of the language menu is English, which is why DOWN then CENTER picks it below.
		assertEquals("English", Game.menuMultiLang.menuItemName[1][0]);

		d.key(KeyEvent.KEYCODE_DPAD_DOWN);
		d.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(d.until(() -> Game.state == Game.STATE_SNDQUEST, 5000));

		// The left soft key answers the sound question with sound off.
		d.key(KeyEvent.KEYCODE_SOFT_LEFT);
		assertTrue(d.until(() -> Game.state == Game.STATE_MENU, 5000));
		assertEquals("Play", Game.menuMain.menuItemName[0][0]);
		assertEquals(Game.MNU_EXIT, Game.menuMain.menuItemRet[Game.menuMain.menuItemRet.length - 1]);
	}
}
