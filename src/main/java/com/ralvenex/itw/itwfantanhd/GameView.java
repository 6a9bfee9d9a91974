package com.ralvenex.itw.itwfantanhd;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Message;
import android.os.Messenger;
import android.view.MotionEvent;
import android.view.View;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.protocol.command.CommandCodec;
import com.ralvenex.itw.commonlib.util.DebugLog;
import com.ralvenex.itw.game.GameState;
import com.ralvenex.itw.game.GameTable;
import com.ralvenex.itw.game.Session;

/**
 * 说明 ：游戏桌面的View
 * Draws the table (cards as plain shapes) and, in the single game, plays the rounds on its own loop
 * thread. Every change of the game happens while lock is held. The activity is told what happened
 * through its Messenger: 201 round start, 1002 a chosen cover, 203 the result was closed, 1001 the
 * next round is wanted, 10004 / 1014 taps on and off the menu button.
 */
public class GameView extends View {
	
	public final Object lock = new Object();
	
	public volatile boolean running = false;
	
	public boolean autoPlay = false;				// 自动出牌
	public boolean autoPlayAllowed = true;
	
	// 0..4 = 80/60/40/20/below 20 %, 5 charging or full, 99 unknown
	public int batteryState = 99;
	
	public String kickReason = "";
	public long requiredPoint = 0L;
	
	// rule mode of the next round
	public int nextMode = 0;
	
	// {active, start, duration}: 0 next turn, 1 begin a round, 2 close the result on auto play
	public final long[][] timers = new long[4][3];
	
	private static final int IDLE = 0;
	private static final int PLAYING = 1;
	private static final int RESULT = 2;
	private static final int WAIT_RESUME = 3;
	
	private static final String[] RANKS = { "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K" };
	private static final String[] SUITS = { "\u2660", "\u2665", "\u2663", "\u2666" };
	
	private final Activity activity;
	private final Messenger messenger;
	private final boolean singleGame;
	private Thread thread = null;
	
	private int pauseLevel = 0;
	private int state = IDLE;
	private boolean turnStarted = false;
	private boolean coverPending = false;
	private boolean showResult = false;
	private int selected = -1;
	private long roundStart = 0L;
	private long[] lastNet = new long[4];
	private volatile boolean dirty = true;
	
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final RectF menuRect = new RectF();
	
	public GameView(Activity activity, Messenger messenger, boolean singleGame) {
		super(activity);
		
		this.activity = activity;
		this.messenger = messenger;
		this.singleGame = singleGame;
		this.nextMode = GameState.session.mode;
		
		setFocusable(true);
	}
	
	/**
	 * Starts the loop thread; in the single game the first round begins 200 ms later (the table is
	 * already dealt).
	 */
	public void start() {
		synchronized ( lock ) {
			if ( singleGame ) {
				arm(1, 200L);
			}
			
			running = true;
		}
		
		thread = new Thread(new Runnable() {
			public void run() {
				loop();
			}
		}, "GameView");
		thread.start();
		
		if ( !singleGame ) {
			new Thread(new Runnable() {
				public void run() {
					receive();
				}
			}, "GameReceiver").start();
		}
	}
	
	/**
	 * 网络 ：hands the game server's frames on to the activity while the view runs: the deal is
	 * redrawn (1001), the notices go out under their own ids.
	 */
	private void receive() {
		while ( running && GameState.receiving ) {
			String frame = null;
			synchronized ( GameState.receiveQueue ) {
				if ( GameState.receiveQueue.isEmpty() ) {
					try {
						GameState.receiveQueue.wait(100L);
					}
					catch ( InterruptedException e ) {
						return;
					}
				}
				else {
					frame = GameState.receiveQueue.removeFirst();
				}
			}
			
			if ( frame != null ) {
				onServerFrame((int) CommandCodec.decodeId(frame), CommandCodec.fields(frame));
			}
		}
	}
	
	private void onServerFrame(int id, String[] fields) {
		switch ( id ) {
		case 3001:
			send(1001, 0, 0);
			break;
		case 1006:
			kickReason = fields[0];
			send(id, 0, 0);
			break;
		case 1009:
		case 1010:
			requiredPoint = Long.parseLong(fields[0]);
			send(id, 0, 0);
			break;
		case 1011:
			try {
				messenger.send(Message.obtain(null, id, fields[0]));
			}
			catch ( Exception e ) {
				DebugLog.log(e);
			}
			break;
		case 1003:
		case 1007:
		case 1008:
		case 1012:
		case 1013:
			send(id, 0, 0);
			break;
		}
	}
	
	private void loop() {
		while ( running && GameState.running ) {
			synchronized ( lock ) {
				long now = System.currentTimeMillis();
				for ( int i=0; i<timers.length; i++ ) {
					// the result is not closed while paused
					if ( timers[i][0] == 1L && now - timers[i][1] >= timers[i][2] && ( i != 2 || pauseLevel == 0 ) ) {
						timers[i][0] = 0L;
						onTimer(i);
					}
				}
				
				try {
					lock.wait(40L);
				}
				catch ( InterruptedException e ) {
					break;
				}
			}
			
			if ( dirty && GameState.drawEnabled && !GameState.drawPaused && pauseLevel == 0 ) {
				dirty = false;
				postInvalidate();
			}
		}
	}
	
	/**
	 * Stops the loop thread and waits for it to end. Waiting on lock lets the thread take it once more
	 * even when the caller holds it.
	 */
	public void release() {
		synchronized ( lock ) {
			running = false;
			lock.notifyAll();
			
			long end = System.currentTimeMillis() + 2000L;
			while ( thread != null && thread != Thread.currentThread() && thread.isAlive() && System.currentTimeMillis() < end ) {
				try {
					lock.wait(20L);
				}
				catch ( InterruptedException e ) {
					break;
				}
			}
			
			thread = null;
		}
	}
	
	/**
	 * 0 runs; 1 (network) and 2 (single) stop drawing and sound while the game goes on.
	 */
	public void setPause(int level) {
		synchronized ( lock ) {
			pauseLevel = level;
			dirty = true;
		}
	}
	
	/**
	 * Acts on the current autoPlay value: the local seat's waiting turn, or an open result, is
	 * taken over by the computer.
	 */
	public void applyAutoPlay() {
		synchronized ( lock ) {
			dirty = true;
			
			if ( !autoPlay ) {
				return;
			}
			
			if ( localTurn() ) {
				arm(0, between(GameState.aiDelayMin, GameState.aiDelayMax));
			}
			else if ( state == RESULT && timers[2][0] == 0L ) {
				arm(2, 5000L);
			}
		}
	}
	
	/**
	 * 确认键 ：makes the selected or suggested move on the local turn, or closes the result.
	 */
	public void onConfirmKey() {
		synchronized ( lock ) {
			if ( state == RESULT ) {
				closeResult();
			}
			else if ( localTurn() && !autoPlay ) {
				localMove(selected != -1 ? selected : GameState.table.suggest(localSeat()));
			}
		}
	}
	
	/**
	 * Turns a card down (message 1002, or the local player's own cover).
	 */
	public void turnDown(int seat, int card) {
		synchronized ( lock ) {
			coverPending = false;
			
			if ( state == PLAYING && GameState.table.cover(seat, card) ) {
				afterMove();
			}
		}
	}
	
	/**
	 * Applies a game server event: 3010 played, 3011 covered, with arg = seat << 8 | card.
	 */
	public void onGameEvent(int event, int arg) {
		synchronized ( lock ) {
			GameTable table = GameState.table;
			if ( table != null ) {
				if ( event == 3010 ) {
					table.play(arg >> 8, arg & 0xff);
				}
				else if ( event == 3011 ) {
					table.cover(arg >> 8, arg & 0xff);
				}
			}
			
			dirty = true;
		}
		
		postInvalidate();
	}
	
	/**
	 * Redraws from GameState.session and the table.
	 */
	public void refresh() {
		dirty = true;
		postInvalidate();
	}
	
	/**
	 * Ends the current round in the view: the board is cleared and every timer but slot 1 stopped.
	 */
	public void stopGame() {
		synchronized ( lock ) {
			state = IDLE;
			showResult = false;
			selected = -1;
			coverPending = false;
			
			for ( int i=0; i<timers.length; i++ ) {
				if ( i != 1 )
					timers[i][0] = 0L;
			}
			
			dirty = true;
		}
	}
	
	/**
	 * Leaves the wait after the result and asks the activity for the next round (1001). A second
	 * call does nothing.
	 */
	public void resumeGame() {
		synchronized ( lock ) {
			if ( state != WAIT_RESUME ) {
				return;
			}
			
			state = IDLE;
			send(1001, 0, 0);
		}
	}
	
	private void onTimer(int slot) {
		if ( slot == 0 ) {
			turnStarted = true;
			dirty = true;
			
			if ( state == PLAYING && isComputer(GameState.table.currentSeat) && !coverPending ) {
				computerMove();
			}
		}
		else if ( slot == 1 ) {
			beginRound();
		}
		else if ( slot == 2 ) {
			closeResult();
		}
	}
	
	private void beginRound() {
		if ( !singleGame || GameState.table == null ) {
			return;
		}
		
		GameState.session.setMode(nextMode);
		GameState.table.mode = nextMode;
		
		state = PLAYING;
		showResult = false;
		selected = -1;
		roundStart = System.currentTimeMillis();
		
		send(201, 0, 0);
		send(1004, 0, 0);
		playSound(1L);
		
		scheduleTurn();
	}
	
	private void scheduleTurn() {
		turnStarted = false;
		
		long delay = between(GameState.turnDelayMin, GameState.turnDelayMax);
		if ( isComputer(GameState.table.currentSeat) ) {
			delay += between(GameState.aiDelayMin, GameState.aiDelayMax);
		}
		
		arm(0, delay);
	}
	
	private void computerMove() {
		GameTable table = GameState.table;
		int seat = table.currentSeat;
		int card = table.suggest(seat);
		
		if ( table.play(seat, card) ) {
			afterMove();
		}
		else {
			// the activity hands covers back through turnDown
			coverPending = true;
			send(1002, seat, card);
		}
	}
	
	private void localMove(int card) {
		int seat = localSeat();
		
		if ( GameState.table.play(seat, card) ) {
			afterMove();
		}
		else if ( GameState.table.canCover(seat) ) {
			turnDown(seat, card);
		}
	}
	
	private void afterMove() {
		selected = -1;
		dirty = true;
		playSound(3L);
		
		if ( GameState.table.isRoundOver() ) {
			endRound();
		}
		else {
			scheduleTurn();
		}
	}
	
	private void endRound() {
		state = RESULT;
		showResult = true;
		timers[0][0] = 0L;
		
		Session session = GameState.session;
		lastNet = GameState.table.settle(session.betUnit, session.betLimit, session.points);
		
		if ( singleGame ) {
			saveRecords();
		}
		
		send(1005, 0, 0);
		playSound(4L);
		
		if ( autoPlay ) {
			arm(2, 5000L);
		}
	}
	
	private void saveRecords() {
		try {
			Session session = GameState.session;
			int local = localSeat();
			
			GameState.stats.setPoint(session.points[local]);
			GameState.stats.addRound(GameState.table, local, lastNet[local], (System.currentTimeMillis() - roundStart) / 1000L);
			
			SharedPreferences.Editor valueSets = activity.getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE).edit();
			GameState.stats.save(valueSets);
			for ( int i=0; i<session.getPlayerCount(); i++ ) {
				if ( i != local )
					valueSets.putString("Record_Role" + session.roleIds[i], AppConfig.encodeLong(session.points[i]));
			}
			valueSets.putBoolean("SingleRecord_Update", true);
			valueSets.apply();
		}
		catch ( Exception e ) {
			DebugLog.log(e);
		}
	}
	
	private void closeResult() {
		if ( state != RESULT || pauseLevel != 0 ) {
			return;
		}
		
		state = WAIT_RESUME;
		timers[2][0] = 0L;
		send(203, 0, 0);
	}
	
	private boolean localTurn() {
		return singleGame && state == PLAYING && turnStarted && !coverPending && timers[0][0] == 0L
				&& GameState.table.currentSeat == localSeat();
	}
	
	private boolean isComputer(int seat) {
		return seat != localSeat() || autoPlay;
	}
	
	private int localSeat() {
		// at a network table the server names the seat
		if ( !singleGame ) {
			return GameState.seat;
		}
		
		for ( int i=0; i<GameState.table.playerCount; i++ ) {
			if ( GameState.isLocalPlayer(GameState.table.getPlayerId(i)) )
				return i;
		}
		
		return 0;
	}
	
	private void arm(int slot, long duration) {
		timers[slot][0] = 1L;
		timers[slot][1] = System.currentTimeMillis();
		timers[slot][2] = duration;
	}
	
	// a random delay between the two values, in units of 100 ms
	private static long between(int min, int max) {
		return 100L * (min + AppConfig.random.nextInt(Math.max(1, max - min + 1)));
	}
	
	private void send(int what, int arg1, int arg2) {
		DebugLog.sendMessage(messenger, what, arg1, arg2);
	}
	
	private void playSound(long key) {
		if ( AppConfig.soundEnabled && pauseLevel == 0 && !GameState.drawPaused && AppConfig.soundPool != null ) {
			Integer sound = AppConfig.waveSounds.get(key);
			if ( sound != null ) {
				AppConfig.soundPool.play(sound, 1f, 1f, 0, 0, 1f);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if ( event.getAction() != MotionEvent.ACTION_UP ) {
			return true;
		}
		
		if ( menuRect.contains(event.getX(), event.getY()) ) {
			send(10004, 0, 0);
			return true;
		}
		
		send(1014, 0, 0);
		
		synchronized ( lock ) {
			if ( state == RESULT ) {
				closeResult();
			}
			else if ( localTurn() && !autoPlay ) {
				// the first tap selects a card, a second tap on it plays or covers it
				int card = cardAt(event.getX(), event.getY());
				if ( card != -1 && card == selected ) {
					localMove(card);
				}
				else {
					selected = card;
				}
			}
		}
		
		invalidate();
		return true;
	}
	
	/* ------------------------------------------------------------------------
	 * 绘图
	 * ------------------------------------------------------------------------ */
	
	private float cardWidth() {
		return Math.min(getWidth() / 16f, getHeight() / 7f);
	}
	
	// left edge of the local hand's card index i of n
	private float handX(int i, int n) {
		float cw = cardWidth();
		float step = n > 1 ? Math.min(cw, (getWidth() * 0.7f - cw) / (n - 1)) : 0f;
		return (getWidth() - step * (n - 1) - cw) / 2f + step * i;
	}
	
	private float handY() {
		return getHeight() - cardWidth() * 1.4f - cardWidth() * 0.2f;
	}
	
	private int cardAt(float x, float y) {
		int[] hand = GameState.table.getHand(localSeat());
		float cw = cardWidth();
		
		for ( int i=hand.length-1; i>=0; i-- ) {
			float left = handX(i, hand.length);
			if ( x >= left && x <= left + cw && y >= handY() - cw * 0.3f && y <= handY() + cw * 1.4f )
				return hand[i];
		}
		
		return -1;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if ( !GameState.drawEnabled || GameState.drawPaused ) {
			return;
		}
		
		synchronized ( lock ) {
			float w = getWidth();
			float h = getHeight();
			float cw = cardWidth();
			
			canvas.drawColor(Color.rgb(20, 100, 50));
			paint.setTextAlign(Paint.Align.LEFT);
			
			GameTable table = GameState.table;
			Session session = GameState.session;
			
			if ( table != null ) {
				// the open rows, one line of 13 places per suit
				float rw = Math.min(w * 0.45f / 13f, h * 0.45f / 4f / 1.4f);
				for ( int s=0; s<4; s++ ) {
					for ( int r=0; r<13; r++ ) {
						int card = s * 13 + r;
						float x = (w - 13 * rw) / 2f + r * rw;
						float y = h * 0.2f + s * rw * 1.45f;
						
						if ( table.isOnTable(card) ) {
							drawCard(canvas, card, x, y, rw * 0.95f, false, false);
						}
						else {
							rect.set(x, y, x + rw * 0.95f, y + rw * 1.33f);
							paint.setStyle(Paint.Style.STROKE);
							paint.setColor(Color.rgb(60, 140, 90));
							canvas.drawRoundRect(rect, 4f, 4f, paint);
							paint.setStyle(Paint.Style.FILL);
						}
					}
				}
				
				// the local hand, face up; playable cards framed on the local turn
				int local = localSeat();
				int[] hand = table.getHand(local);
				boolean myTurn = localTurn() && !autoPlay;
				for ( int i=0; i<hand.length; i++ ) {
					float y = handY() - ( hand[i] == selected ? cw * 0.3f : 0f );
					drawCard(canvas, hand[i], handX(i, hand.length), y, cw, false, myTurn && table.isPlayable(local, hand[i]));
				}
				
				// the other seats face down with their counts: 1 left, 2 top, 3 right
				for ( int seat=0; seat<table.playerCount; seat++ ) {
					float x = seat == 0 ? w * 0.05f : seat == 1 ? w * 0.02f : seat == 2 ? w * 0.45f : w - cw * 4f;
					float y = seat == 0 ? handY() - cw * 1.1f : seat == 2 ? h * 0.02f : h * 0.4f;
					
					if ( seat != local ) {
						drawCard(canvas, -1, x, y, cw, true, false);
						drawText(canvas, "x" + table.getHand(seat).length, x + cw * 0.15f, y + cw * 0.8f, cw * 0.35f, Color.WHITE);
					}
					
					String name = seat == local ? "You" : "Role " + session.roleIds[seat];
					int color = ( state == PLAYING && table.currentSeat == seat ) ? Color.YELLOW : Color.WHITE;
					float tx = seat == local ? x : x + cw * 1.1f;
					drawText(canvas, name + "  " + session.points[seat], tx, y + cw * 0.4f, cw * 0.3f, color);
					drawText(canvas, "Covered " + table.getCoveredCount(seat), tx, y + cw * 0.8f, cw * 0.3f, Color.LTGRAY);
					
					// the covered pile, face down
					if ( table.getCoveredCount(seat) > 0 ) {
						rect.set(tx + cw * 1.9f, y + cw * 0.5f, tx + cw * 2.2f, y + cw * 0.9f);
						paint.setColor(Color.GRAY);
						canvas.drawRect(rect, paint);
					}
				}
			}
			
			// menu button, auto play and battery
			menuRect.set(w - cw * 2.2f, cw * 0.2f, w - cw * 0.2f, cw * 0.9f);
			paint.setColor(Color.rgb(40, 60, 140));
			canvas.drawRoundRect(menuRect, 8f, 8f, paint);
			drawText(canvas, "Menu", menuRect.left + cw * 0.4f, menuRect.bottom - cw * 0.2f, cw * 0.35f, Color.WHITE);
			
			if ( autoPlay ) {
				drawText(canvas, "AUTO", cw * 1.6f, cw * 0.7f, cw * 0.35f, Color.YELLOW);
			}
			
			if ( batteryState != 99 ) {
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.STROKE);
				rect.set(cw * 0.2f, cw * 0.3f, cw * 1.2f, cw * 0.75f);
				canvas.drawRect(rect, paint);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(batteryState == 5 ? Color.GREEN : batteryState >= 3 ? Color.RED : Color.WHITE);
				int bars = batteryState == 5 ? 5 : 5 - batteryState;
				rect.set(cw * 0.25f, cw * 0.35f, cw * 0.25f + cw * 0.9f * bars / 5f, cw * 0.7f);
				canvas.drawRect(rect, paint);
			}
			
			if ( showResult && table != null ) {
				drawResult(canvas, table, session, w, h, cw);
			}
		}
	}
	
	private void drawResult(Canvas canvas, GameTable table, Session session, float w, float h, float cw) {
		rect.set(w * 0.2f, h * 0.2f, w * 0.8f, h * 0.75f);
		paint.setColor(Color.argb(230, 30, 30, 30));
		canvas.drawRoundRect(rect, 12f, 12f, paint);
		
		float size = cw * 0.35f;
		float x = rect.left + size;
		float y = rect.top + size * 2f;
		drawText(canvas, "Result", x, y, size * 1.2f, Color.YELLOW);
		
		int local = localSeat();
		for ( int seat=0; seat<table.playerCount; seat++ ) {
			y += size * 1.8f;
			String name = seat == local ? "You" : "Role " + session.roleIds[seat];
			String net = ( lastNet[seat] > 0 ? "+" : "" ) + lastNet[seat];
			drawText(canvas, name + "   covered " + table.getCoveredCount(seat) + " (" + table.getCoveredScore(seat) + ")   "
					+ net + "   = " + session.points[seat], x, y, size, lastNet[seat] >= 0 ? Color.WHITE : Color.rgb(255, 150, 150));
		}
		
		drawText(canvas, "Tap to continue", x, rect.bottom - size, size * 0.8f, Color.LTGRAY);
	}
	
	private void drawCard(Canvas canvas, int card, float x, float y, float cw, boolean back, boolean mark) {
		rect.set(x, y, x + cw, y + cw * 1.4f);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(back ? Color.rgb(40, 60, 160) : Color.WHITE);
		canvas.drawRoundRect(rect, cw * 0.1f, cw * 0.1f, paint);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(mark ? 4f : 1f);
		paint.setColor(mark ? Color.YELLOW : Color.DKGRAY);
		canvas.drawRoundRect(rect, cw * 0.1f, cw * 0.1f, paint);
		paint.setStrokeWidth(1f);
		paint.setStyle(Paint.Style.FILL);
		
		if ( !back ) {
			int suit = GameTable.suitOf(card);
			int color = ( suit == 1 || suit == 3 ) ? Color.RED : Color.BLACK;
			drawText(canvas, RANKS[GameTable.rankOf(card) - 1], x + cw * 0.1f, y + cw * 0.45f, cw * 0.4f, color);
			drawText(canvas, SUITS[suit], x + cw * 0.1f, y + cw * 0.95f, cw * 0.45f, color);
		}
	}
	
	private void drawText(Canvas canvas, String text, float x, float y, float size, int color) {
		paint.setTextSize(size);
		paint.setColor(color);
		canvas.drawText(text, x, y, paint);
	}
}
