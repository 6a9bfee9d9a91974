package com.ralvenex.itw.game;

import java.util.Arrays;

/**
 * The table of the current game: its players, their points and roles, the rule mode and the stakes.
 */
public class Session {
	public int gameType;
	public int mode;
	public boolean networkGame;
	public boolean watchMode;
	
	public final int[] playerIds = new int[4];
	public final int[] roleIds = new int[4];
	public final long[] points = new long[4];
	private final Player[] players = { new Player(), new Player(), new Player(), new Player() };
	// seats 4 and above watch and take no part
	private final Player watcher = new Player();
	
	{
		watcher.inactive = true;
	}
	
	public int state;
	public int gameId;
	public long betUnit;
	public long betLimit;
	
	// network table settings
	public long buyIn;
	public int speed;
	public int rounds;
	public boolean exchangeCard;
	
	/**
	 * A seat's player; inactive while not taking part in the current round.
	 */
	public static class Player {
		public boolean inactive;
		
		public boolean isInactive() {
			return inactive;
		}
	}
	
	public void reset() {
		Arrays.fill(playerIds, 0);
		Arrays.fill(roleIds, 0);
		Arrays.fill(points, 0L);
		for ( Player player : players ) {
			player.inactive = false;
		}
		
		mode = 0;
		state = 0;
		gameId = 0;
	}
	
	public void setGameType(int gameType) {
		this.gameType = gameType;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public void setNetworkGame(boolean networkGame) {
		this.networkGame = networkGame;
	}
	
	public void setWatchMode(boolean watchMode) {
		this.watchMode = watchMode;
	}
	
	public int getPlayerCount() {
		return 4;
	}
	
	public void setPlayerId(int seat, int playerId) {
		playerIds[seat] = playerId;
	}
	
	public Player getPlayer(int seat) {
		return seat < players.length ? players[seat] : watcher;
	}
	
	public void setBetUnit(long betUnit) {
		this.betUnit = betUnit;
	}
	
	public void setBetLimit(long betLimit) {
		this.betLimit = betLimit;
	}
	
	public boolean isExchangeCard() {
		return exchangeCard;
	}
}
