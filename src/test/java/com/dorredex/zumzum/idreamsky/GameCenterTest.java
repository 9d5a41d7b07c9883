package com.dorredex.zumzum.idreamsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.idreamsky.gamecenter.payment.PayableProduct;
import com.idreamsky.gamecenter.payment.PaymentAPI;
import com.idreamsky.gamecenter.payment.PaymentDelegate;
import com.idreamsky.gc.DGCInternal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The survival lock, the game center, challenges and the products screen, through the SDK
 * stand-in. The paid answer (an owned product, a purchase) is played only here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-port-mdpi")
public class GameCenterTest {

	private static final String BOARD = "com.dorredex.zumzum.highscores.", ACH = "com.dorredex.zumzum.achievement.";

	private final Device d = new Device();
	private PayableProduct owned; // the stand-in's product, once a test has played it owned

	@Before
	public void setUp() {
		Game.fGameInPause = false; // a game begun by an earlier test of this JVM would make Play ask first
		Application.isChallenge = false; // and a challenge begun there would take its result
	}

	@After
	public void tearDown() {
		d.finish();
		if (owned != null)
			owned.num = 0;
		DGCInternal.getInstance().initialized = true;
	}

	/** The dashboard button, Score, Achievements; a finished game goes to the board of its mode and difficulty. */
	@Test
	public void gameCenterFromTheMenuAndResultsToItsBoards() {
		assertTrue(d.toMenu());
		d.tap(230, 370); // the button drawn at (width-150, height-130), 120x40
		assertEquals(1, sdk("showDashboard").size());
		assertEquals(Game.STATE_MENU, Game.state);
		pick(Game.menuMain, Game.MNU_SCORE);
		assertEquals(1, sdk("showLeaderboards").size());
		pick(Game.menuMain, Game.MNU_WAP);
		assertEquals(1, sdk("showAchievements").size());

		pick(Game.menuMain, Game.MNU_PLAY);
		pick(Game.menuGameType, Game.MNU_TYPE_QUEST);
		pick(Game.menuDifficulty, Game.MNU_NORM);
		assertTrue(states(), d.until(() -> GamePlay.state == GamePlay.STATE_DRAW_ARTEFACT, 15000));
		d.key(KeyEvent.KEYCODE_DPAD_CENTER);
		playing();
		synchronized (Z.class) {
			GamePlay.iDoubleEffect = 29; // one short of its achievement
			GamePlay.iClearEffect = 300;
		}
		lose(1000000);
		assertTrue(d.until(() -> !sdk("reportScore").isEmpty(), 20000));
		assertEquals(1, sdk("reportScore 1000000 to " + BOARD + "questnormal ").size());
		assertEquals(1, sdk("reportScore").size());
		assertEquals(1, sdk("updateAchievement 1.0 to " + ACH + "hscore ").size());
		assertEquals(1, sdk("updateAchievement 1.0 to " + ACH + "snick ").size());
		assertEquals(0, sdk("updateAchievement 1.0 to " + ACH + "combo ").size());
	}

	/** value1 in 0..9999; a challenge relaunches the activity, plays its mode and difficulty, ends with finishChallenge. */
	@Test
	public void challengeRelaunchesPlaysItsModeAndGoesBackWithFinishChallenge() throws ReflectiveOperationException {
		assertTrue(d.toMenu());
		Application first = Application.instance;
		for (int i = 0; i < 20; i++) {
			int v = Integer.parseInt(first.mCallback.onChallengeCreate("com.dorredex.zumzum.challenge.questhard").get("value1"));
			assertTrue("value1 " + v, v >= 0 && v <= 9999);
		}
		d.challenge("com.dorredex.zumzum.challenge.questhard");
		playing();
		assertEquals(2, d.stack.size());
		assertNotSame(first, d.top());
		assertSame(Application.instance, d.top());
		assertEquals(Game.STATE_GAME, Game.state);
		assertEquals(Game.MNU_HARD, Game.iGameParamDifficulty);
		assertFalse(GamePlay.isSurvival);

		lose(4321);
		assertTrue(d.until(() -> !sdk("finishChallenge").isEmpty(), 20000));
		assertEquals(1, sdk("finishChallenge 4321 ").size());
		assertEquals(0, sdk("reportScore").size());
		assertFalse(Application.isChallenge);

		owned = product();
		owned.num = 1; // test only: the paid answer
		d.challenge("com.dorredex.zumzum.challenge.survivaleasy");
		playing();
		assertTrue(GamePlay.isSurvival);
		assertEquals(Game.MNU_EASY, Game.iGameParamDifficulty);
	}

	/** Survival opens the products screen until the product is owned; owned, it moves on at (difficulty+1)*30000. */
	@Test
	public void survivalLockedUntilOwnedThenMovesOnAtItsScore() {
		ListView list = openProducts();
		assertEquals(Game.STATE_MENU_GAMETYPE, Game.state);
		owned = (PayableProduct) list.getAdapter().getItem(0);
		owned.num = 1; // test only: the paid answer
		d.key(KeyEvent.KEYCODE_BACK);
		assertTrue(d.until(() -> d.top() instanceof Application, 5000));

		pick(Game.menuGameType, Game.MNU_TYPE_SURV);
		pick(Game.menuDifficulty, Game.MNU_NORM);
		playing();
		assertSame(Application.class, d.top().getClass());
		assertTrue(GamePlay.isSurvival);
		int goal = (Game.MNU_NORM + 1) * 30000, road = GamePlay.iRoadLength;
		clear(goal - 1);
		assertTrue(d.until(() -> GamePlay.iRoadLength == road + 1, 20000));
		assertEquals(0, GamePlay.currentLevel);
		clear(goal);
		assertTrue(d.until(() -> GamePlay.currentLevel == 1, 20000));
	}

	/** A failed sync closes; the list; Purchase unpaid; Consume; a purchase marks hasUnlocked with RESULT_OK. */
	@Test
	public void productsScreenSyncListPurchaseAndConsume() {
		assertTrue(d.toMenu());
		DGCInternal.getInstance().initialized = false; // the sync fails
		pick(Game.menuMain, Game.MNU_PLAY);
		pick(Game.menuGameType, Game.MNU_TYPE_SURV);
		assertTrue(d.until(() -> "同步道具失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(d.until(() -> d.stack.size() == 1, 5000));
		assertSame(Application.class, d.top().getClass());
		DGCInternal.getInstance().initialized = true;

		pick(Game.menuGameType, Game.MNU_TYPE_SURV);
		assertTrue(d.until(() -> d.top() instanceof ProductsActivity, 5000));
		ListView list = d.top().findViewById(R.id.lv_products);
		assertTrue(d.until(() -> list.getChildCount() == 1, 5000));
		View row = list.getChildAt(0);
		assertEquals("生存模式", text(row, R.id.tv_product_name));
		assertEquals("价格：100乐币", text(row, R.id.tv_product_type));
		assertEquals("备注：不需重复购买", text(row, R.id.tv_product_consumable));
		assertEquals("拥有：0个", text(row, R.id.tv_product_num));

		press(row, R.id.b_purchase);
		assertEquals("购买失败：未付款 (unpaid)", ShadowToast.getTextOfLatestToast());
		assertFalse(d.top().isFinishing());
		assertEquals(1, list.getAdapter().getCount());
		press(row, R.id.b_consume);
		assertEquals("消耗失败：数量不足 (not enough owned)", ShadowToast.getTextOfLatestToast());

		owned = (PayableProduct) list.getAdapter().getItem(0);
		owned.num = 2; // test only: the paid answer
		press(row, R.id.b_consume);
		assertEquals(1, owned.num);
		d.pump(200);
		assertEquals("拥有：1个", text(list.getChildAt(0), R.id.tv_product_num));

		Activity screen = d.top();
		delegate(screen).onProductPurchased(owned); // test only: the SDK after a payment
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).getBoolean("hasUnlocked", false));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(d.until(() -> d.top() instanceof Application, 5000));
	}

	// ---------------------------------------------------------------- host helpers

	/** The stand-in's logged calls that start with call. */
	private static List<String> sdk(String call) {
		List<String> r = new ArrayList<>();
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("DGC"))
			if (l.msg.startsWith(call))
				r.add(l.msg);
		return r;
	}

	/** Moves the menu's cursor by keys to the item returning ret and fires it. */
	private void pick(GameMenu m, int ret) {
		int i = 0;
		while (m.menuItemRet[i] != ret)
			i++;
		for (int n = 0; n < 10 && m.currentItem != i; n++)
			d.key(m.currentItem < i ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(states(), i, m.currentItem);
		d.key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	private static String states() {
		return "Game.state " + Game.state + ", GamePlay.state " + GamePlay.state;
	}

	private void playing() {
		assertTrue(d.until(() -> Game.state == Game.STATE_GAME && GamePlay.state == GamePlay.STATE_PLAY_GAME
				&& GameItem.gameItems.size() > 1, 20000));
	}

	/** The level's score (its extra lives counted), and every ball off the track as shots would take them: the level is won. */
	private void clear(int score) {
		synchronized (Z.class) {
			GamePlay.iCurrentScore = GamePlay.iLastScore = score;
			GameItem.gameItems.setSize(1);
		}
	}

	/** The level's score (its extra lives counted), and the lead ball past the end hole with the last life: the game is over. */
	private void lose(int score) {
		synchronized (Z.class) {
			GamePlay.iCurrentScore = GamePlay.iLastScore = score;
			GamePlay.iLife = 1;
			((GameItem) GameItem.gameItems.lastElement()).itemPos = GamePlay.aTrackPoint.length + 1;
		}
	}

	/** Main menu, Play, Survival without the product: the products screen's list. */
	private ListView openProducts() {
		assertTrue(d.toMenu());
		pick(Game.menuMain, Game.MNU_PLAY);
		pick(Game.menuGameType, Game.MNU_TYPE_SURV);
		assertTrue(d.until(() -> d.top() instanceof ProductsActivity, 5000));
		ListView list = d.top().findViewById(R.id.lv_products);
		assertTrue(d.until(() -> list.getChildCount() == 1, 5000));
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString().replace(" ", "");
	}

	/** Taps the row's button where it shows. */
	private void press(View row, int id) {
		View b = row.findViewById(id);
		assertFalse(((TextView) b).getText().toString().isEmpty());
		int[] xy = new int[2];
		b.getLocationInWindow(xy);
		d.tap(xy[0] + b.getWidth() / 2, xy[1] + b.getHeight() / 2);
	}

	/** The stand-in's product, whose owned count plays the paid answer. */
	@SuppressWarnings("unchecked")
	private static PayableProduct product() throws ReflectiveOperationException {
		Field f = PaymentAPI.class.getDeclaredField("products");
		f.setAccessible(true);
		return ((List<PayableProduct>) f.get(null)).get(0);
	}

	private static PaymentDelegate delegate(Activity screen) {
		try {
			Field f = ProductsActivity.class.getDeclaredField("mPaymentDelegate");
			f.setAccessible(true);
			return (PaymentDelegate) f.get(screen);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
