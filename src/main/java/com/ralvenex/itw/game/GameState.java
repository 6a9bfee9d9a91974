package com.ralvenex.itw.game;

import android.app.Activity;

import com.ralvenex.itw.callback.ConnectionListener;
import com.ralvenex.itw.callback.GameEventListener;
import com.ralvenex.itw.callback.LoginCallback;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The state shared by the game screens, their GameView and the network layer.
 */
public class GameState {
	public static final int localPlayerId = 0;
	
	public static volatile boolean running = false;
	public static volatile boolean drawPaused = false;
	public static volatile boolean drawEnabled = true;
	public static volatile boolean receiving = false;
	
	public static final List<Object> spriteList = new ArrayList<Object>();
	public static final List<Object> effectList = new ArrayList<Object>();
	
	public static final LinkedList<String> sendQueue = new LinkedList<String>();
	public static final LinkedList<String> receiveQueue = new LinkedList<String>();
	
	// single game mode: 0 normal, 1 circular, 2 break
	public static long mode = 0L;
	
	public static PlayerStats stats = new PlayerStats();
	public static Session session = new Session();
	public static GameTable table = null;
	
	public static String errorMessage = "";
	
	// the game server's connection, its listeners and the login screen
	public static GameConnection connection = new GameConnection();
	public static volatile GameEventListener gameListener = null;
	public static volatile ConnectionListener connectionListener = null;
	public static volatile LoginCallback serverScreen = null;
	public static Activity activity = null;
	public static String loginKey = "";
	
	// network seat data
	public static int seat = 0;
	public static int sessionId = 0;
	public static boolean isHost = false;
	public static boolean noteLocked = false;
	public static boolean passwordLocked = false;
	public static String note = "";
	public static String password = "";
	public static List<Integer> roundOptions = new ArrayList<Integer>();
	
	// single game setup; delays in units of 100 ms
	public static int gameId = 0;
	public static int startSeat = 0;
	public static int aiDelayMin = 3;
	public static int aiDelayMax = 9;
	public static int turnDelayMin = 3;
	public static int turnDelayMax = 10;
	public static int minBet = 0;
	public static int maxBet = 0;
	public static boolean initialized = false;
	public static boolean networkGame = false;
	public static boolean watchMode = false;
	
	public static boolean isLocalPlayer(int playerId) {
		return playerId == localPlayerId;
	}
	
	/**
	 * Closes the connection and clears the network and table state before a new login.
	 */
	public static void clearState() {
		gameListener = null;
		connectionListener = null;
		connection.close();
		onLoginFailed();
		errorMessage = "";
		session.reset();
		table = null;
		seat = sessionId = 0;
		isHost = noteLocked = passwordLocked = false;
		note = password = "";
		roundOptions.clear();
	}
	
	/**
	 * Stops the network threads and clears their queues.
	 */
	public static void onLoginFailed() {
		running = receiving = false;
		synchronized ( sendQueue ) {
			sendQueue.clear();
			sendQueue.notifyAll();
		}
		synchronized ( receiveQueue ) {
			receiveQueue.clear();
			receiveQueue.notifyAll();
		}
	}
}
