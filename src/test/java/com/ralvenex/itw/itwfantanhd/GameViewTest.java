/*
 * Runs GameView's round logic on its own, without FanTanActivity, on a fixed four-seat table in
 * which seat 0 cannot play and has to cover. A main-looper Handler records each message the view
 * sends as {what, arg1, arg2}. For 1002 it also answers with turnDown under the view's lock, in
 * the way the activity does. The tests poll that record with count and waitFor while the view
 * works on its own; each test ends with release in tearDown.
 */
package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.MotionEvent;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.game.GameState;
import com.ralvenex.itw.game.GameTable;
import com.ralvenex.itw.game.GameTableTest;
import com.ralvenex.itw.game.PlayerStats;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
	/**
	 * Every message the handler received, in order of arrival; only the main looper adds to it.
	 */
	private final List<int[]> got = new ArrayList<int[]>();
	private Activity activity;
	private GameView view;
	
	private int count(int what) {
		int n = 0;
		for ( int[] m : got ) {
			if ( m[0] == what )
				n++;
		}
		return n;
	}
	
	/**
	 * Polls for up to 30 seconds, running the main looper each pass so the handler records what
	 * has been posted, and sleeping 10 ms between passes. The final check asks for exactly one
	 * message, so a repeat fails the test just as a missing message does.
	 */
	private void waitFor(int what) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000L;
		while ( count(what) == 0 && System.currentTimeMillis() < end ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10L);
		}
		assertEquals(1, count(what));
	}
	
	@Before
	public void setUp() {
		activity = SingleApp.open(Activity.class);
		// The stats, session, delays and table are static GameState, so they are all reset here
		// before the view is built.
		AppConfig.prefsName = "game";
		GameState.stats = new PlayerStats();
		GameState.session.reset();
		GameState.session.setBetUnit(50L);
		GameState.session.setBetLimit(9000L);
		GameState.aiDelayMin = GameState.aiDelayMax = GameState.turnDelayMin = GameState.turnDelayMax = 0;
		GameState.running = true;
		
		// seat 0 has nothing to play, so it covers A of spades first
		GameState.table = new GameTable(1, 4);
		GameState.table.start(1, 0);
		GameState.table.deal(GameTableTest.stuckHands());
		for ( int i=0; i<4; i++ ) {
			// Each of the four seats starts at 10000, and the check after the round expects the
			// total of 40000 to be unchanged.
			GameState.session.points[i] = 10000L;
			GameState.session.roleIds[i] = GameState.table.roleIds[i];
		}
		
		// answers as FanTanActivity does
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(new int[] { msg.what, msg.arg1, msg.arg2 });
				if ( msg.what == 1002 ) {
					synchronized ( view.lock ) {
						view.turnDown(msg.arg1, msg.arg2);
					}
				}
			}
		};
		// The view sends through a Messenger wrapping the handler above.
		view = new GameView(activity, new Messenger(handler), true);
	}
	
	@After
	public void tearDown() {
		view.release();
	}
	
	@Test
	public void roundOnAutoPlayCoversThroughTheActivitySettlesAndWaitsForResume() throws Exception {
		// paused with auto play, as after the activity's onPause: the round goes on
		view.setPause(2);
		// setPause(2) together with autoPlay stands for the activity being away; the round still
		// runs to its end.
		view.autoPlay = true;
		view.applyAutoPlay();
		view.start();
		
		waitFor(1005);
		// The first message received is 201 and the third is seat 0's 1002 cover request with arg1
		// and arg2 both 0.
		assertEquals(201, got.get(0)[0]);
		assertArrayEquals(new int[] { 1002, 0, 0 }, got.get(2));
		assertTrue(GameState.table.isRoundOver());
		
		long[] points = GameState.session.points;
		assertEquals(40000L, points[0] + points[1] + points[2] + points[3]);
		
		// the table with its result panel draws; a tap on the menu button asks for the menu, others close it
		view.layout(0, 0, 1280, 720);
		view.draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));
		// A tap at 1200,40 is expected to cause the single 10004; the tap at 600,400 comes after
		// it.
		view.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 1200f, 40f, 0));
		view.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 600f, 400f, 0));
		
		// no 203 while paused; after the resume the result closes by itself on auto play
		view.onConfirmKey();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, count(203));
		assertEquals(1, count(10004));
		assertEquals(1, count(1014));
		view.setPause(0);
		waitFor(203);
		
		// resumeGame is called twice, yet only one 1001 must follow.
		view.resumeGame();
		view.resumeGame();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count(1001));
	}
	
	@Test
	public void theConfirmKeyMakesTheLocalPlayersSuggestedMove() throws Exception {
		view.start();
		
		// ignored until the local turn begins; then seat 0 covers A of spades itself, with no 1002
		long end = System.currentTimeMillis() + 30000L;
		while ( GameState.table.getCoveredCount(0) == 0 && System.currentTimeMillis() < end ) {
			view.onConfirmKey();
			Thread.sleep(10L);
		}
		assertArrayEquals(new int[] { 0 }, GameState.table.getCovered(0));
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the suggested move covers card 0 directly, so seat 0 sends no 1002.
		assertEquals(0, count(1002));
	}
}
