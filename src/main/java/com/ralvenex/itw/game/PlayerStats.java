/*
 * Holds the local player's profile, points and an array of record counters. The counters are set
 * one by one through the setters or raised per finished round by addRound, which reads a
 * GameTable's covered cards and round events. save then writes the points and every counter,
 * encoded, into a SharedPreferences editor.
 */
package com.ralvenex.itw.game;

import android.content.SharedPreferences;

import com.ralvenex.itw.commonlib.AppConfig;

/**
 * The local player's profile, points and record counters. Each counter is stored as
 * "Record_" + its name through AppConfig.encodeLong.
 */
public class PlayerStats {
	// the misspelled TotalCoveredSocre is the stored key
	public static final String[] RECORD_NAMES = { "TotalWinPoint", "TotalLosePoint", "CWinRounds", "CLoseRounds",
			"TotalCoveredCardNum", "TotalCoveredSocre", "TotalExtraScore", "CompleteDragonTimes", "KillDragonTimes",
			"NoLeftTimes", "LastSevenTimes", "AllCoveredTimes", "PlayTime", "PlayCount" };
	
	/**
	 * Each index must equal its name's position in RECORD_NAMES, because save pairs names and
	 * values by index; reordering only one of the two would store values under the wrong keys.
	 */
	private static final int TOTAL_WIN_POINT = 0, TOTAL_LOSE_POINT = 1, C_WIN_ROUNDS = 2, C_LOSE_ROUNDS = 3,
			TOTAL_COVERED_CARD_NUM = 4, TOTAL_COVERED_SCORE = 5, TOTAL_EXTRA_SCORE = 6, COMPLETE_DRAGON_TIMES = 7,
			KILL_DRAGON_TIMES = 8, NO_LEFT_TIMES = 9, LAST_SEVEN_TIMES = 10, ALL_COVERED_TIMES = 11, PLAY_TIME = 12,
			PLAY_COUNT = 13;
	
	/**
	 * Sized from RECORD_NAMES, so there are 14 slots, one per stored name.
	 */
	private final long[] records = new long[RECORD_NAMES.length];
	
	private String account = "";
	private String nickname = "";
	private String deviceId = "";
	private long point = 0L;
	
	public void setAccount(String account) {
		this.account = account;
	}
	
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public void setPoint(long point) {
		this.point = point;
	}
	
	public long getPoint() {
		return point;
	}
	
	public void setTotalWinPoint(long value) {
		records[TOTAL_WIN_POINT] = value;
	}
	
	public void setTotalLosePoint(long value) {
		records[TOTAL_LOSE_POINT] = value;
	}
	
	public void setCWinRounds(long value) {
		records[C_WIN_ROUNDS] = value;
	}
	
	public void setCLoseRounds(long value) {
		records[C_LOSE_ROUNDS] = value;
	}
	
	public void setTotalCoveredCardNum(long value) {
		records[TOTAL_COVERED_CARD_NUM] = value;
	}
	
	public void setTotalCoveredScore(long value) {
		records[TOTAL_COVERED_SCORE] = value;
	}
	
	public void setTotalExtraScore(long value) {
		records[TOTAL_EXTRA_SCORE] = value;
	}
	
	public void setCompleteDragonTimes(long value) {
		records[COMPLETE_DRAGON_TIMES] = value;
	}
	
	public void setKillDragonTimes(long value) {
		records[KILL_DRAGON_TIMES] = value;
	}
	
	public void setNoLeftTimes(long value) {
		records[NO_LEFT_TIMES] = value;
	}
	
	public void setLastSevenTimes(long value) {
		records[LAST_SEVEN_TIMES] = value;
	}
	
	public void setAllCoveredTimes(long value) {
		records[ALL_COVERED_TIMES] = value;
	}
	
	public void setPlayTime(long value) {
		records[PLAY_TIME] = value;
	}
	
	public void setPlayCount(long value) {
		records[PLAY_COUNT] = value;
	}
	
	public void addPlayCount() {
		records[PLAY_COUNT]++;
	}
	
	public long getPlayCount() {
		return records[PLAY_COUNT];
	}
	
	/**
	 * Adds a finished round of the given seat to the counters: net is its settlement result,
	 * seconds the round's length. The play count is not raised here (each game start counts it).
	 */
	public void addRound(GameTable table, int seat, long net, long seconds) {
		// Counted once and reused for the no-cards-left and all-covered checks below.
		int covered = table.getCoveredCount(seat);
		
		// A net of zero counts as neither a win nor a loss.
		if ( net > 0L ) {
			records[TOTAL_WIN_POINT] += net;
			records[C_WIN_ROUNDS]++;
		}
		else if ( net < 0L ) {
			// Subtracting the negative net keeps the lose total positive: a net of -30 adds 30.
			records[TOTAL_LOSE_POINT] -= net;
			records[C_LOSE_ROUNDS]++;
		}
		
		records[TOTAL_COVERED_CARD_NUM] += covered;
		records[TOTAL_COVERED_SCORE] += table.getCoveredScore(seat);
		
		// A seat may complete or cover first in several suits in one round, and each suit counts
		// once; killSeat holds the first seat to cover a card of that suit.
		for ( int s=0; s<4; s++ ) {
			if ( table.completeSeat[s] == seat )
				records[COMPLETE_DRAGON_TIMES]++;
			if ( table.killSeat[s] == seat )
				records[KILL_DRAGON_TIMES]++;
		}
		
		if ( covered == 0 )
			records[NO_LEFT_TIMES]++;
		if ( table.lastSevenSeat == seat )
			records[LAST_SEVEN_TIMES]++;
		// The hand size is the integer quotient 52 / playerCount, the same size shuffleAndDeal
		// gives each hand. With 4 players it is 13, so this counts rounds where all 13 dealt cards
		// ended covered.
		if ( covered == 52 / table.playerCount )
			records[ALL_COVERED_TIMES]++;
		
		records[PLAY_TIME] += seconds;
	}
	
	/**
	 * Writes the points and every counter; the caller applies the editor.
	 */
	public void save(SharedPreferences.Editor editor) {
		// The points use the same "Record_" prefix and encoding as the counters.
		editor.putString("Record_Point", AppConfig.encodeLong(point));
		for ( int i=0; i<RECORD_NAMES.length; i++ ) {
			editor.putString("Record_" + RECORD_NAMES[i], AppConfig.encodeLong(records[i]));
		}
	}
}
