package com.ralvenex.itw.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class GameTableTest {
	
	// seat s holds the whole suit s
	private static GameTable bySuit(int mode, int lead) {
		int[][] hands = new int[4][13];
		for ( int i=0; i<52; i++ ) {
			hands[i / 13][i % 13] = i;
		}
		
		return table(mode, lead, hands);
	}
	
	private static GameTable table(int mode, int lead, int[][] hands) {
		GameTable t = new GameTable(1, 4);
		t.mode = mode;
		t.leadSeat = lead;
		t.deal(hands);
		return t;
	}
	
	// every seat makes the computer's move
	private static void auto(GameTable t, int moves) {
		for ( int i=0; i<moves; i++ ) {
			int seat = t.currentSeat;
			int card = t.suggest(seat);
			assertTrue(t.isPlayable(seat, card) ? t.play(seat, card) : t.cover(seat, card));
		}
	}
	
	@Test
	public void startDealsThirteenEachWithNoCardTwiceAndSeatsThreeRoles() {
		GameTable t = new GameTable(1, 4);
		t.start(1, 2);
		
		boolean[] seen = new boolean[52];
		for ( int seat=0; seat<4; seat++ ) {
			assertEquals(13, t.getHand(seat).length);
			for ( int card : t.getHand(seat) ) {
				assertFalse(seen[card]);
				seen[card] = true;
			}
		}
		assertEquals(2, t.currentSeat);
		assertEquals(0, t.getPlayerId(0));
		assertTrue(t.roleIds[1] >= 1 && t.roleIds[1] != t.roleIds[2] && t.roleIds[2] != t.roleIds[3] && t.roleIds[1] != t.roleIds[3]);
		
		t.restart();
		assertEquals(3, t.currentSeat);
		assertEquals(13, t.getHand(0).length);
	}
	
	@Test
	public void rowsGrowFromTheSevensAndWrapOnlyInCircularMode() {
		for ( int mode=0; mode<3; mode++ ) {
			GameTable t = bySuit(mode, 0);
			assertArrayEquals(new int[] { 6 }, t.getPlayableCards(0));
			assertFalse(t.play(0, 5));
			assertFalse(t.play(1, 19));
			assertEquals(mode == 2, t.canCover(0));
			
			// seat 0 lays 7, 6 ... A of spades (lowest id first), the others their own suits
			auto(t, 28);
			assertTrue(t.isOnTable(0));
			assertArrayEquals(mode == 1 ? new int[] { 7, 12 } : new int[] { 7 }, t.getPlayableCards(0));
		}
	}
	
	// seat 0: A, 2, 3 of every suit and 4 of spades, nothing to play; the rest round the other seats
	public static int[][] stuckHands() {
		int[][] hands = new int[4][13];
		int[] n = new int[4];
		for ( int card=0; card<52; card++ ) {
			int seat = GameTable.rankOf(card) <= 3 || card == 3 ? 0 : 1 + (card % 3);
			hands[seat][n[seat]++] = card;
		}
		return hands;
	}
	
	@Test
	public void aPlayerWithNothingToPlayMustCover() {
		GameTable t = table(0, 0, stuckHands());
		
		assertEquals(0, t.getPlayableCards(0).length);
		assertFalse(t.play(0, 3));
		assertEquals(0, t.suggest(0));
		assertTrue(t.cover(0, 0));
		assertEquals(1, t.getCoveredScore(0));
		
		// seat 1 holds a 7, so in normal mode it may not cover
		assertFalse(t.cover(1, t.getHand(1)[0]));
	}
	
	@Test
	public void breakModeRoundSettlesPairwiseAndYieldsTheRecordCounters() {
		// lead 1: the 7s of hearts, clubs, diamonds, then seat 0 lays the last 7 and covers the rest
		GameTable t = bySuit(2, 1);
		auto(t, 4);
		assertEquals(0, t.lastSevenSeat);
		while ( !t.isRoundOver() ) {
			int seat = t.currentSeat;
			if ( seat == 0 )
				assertTrue(t.cover(0, t.getHand(0)[0]));
			else
				auto(t, 1);
		}
		
		assertEquals(12, t.getCoveredCount(0));
		assertEquals(91 - 7, t.getCoveredScore(0));
		assertArrayEquals(new int[] { 0, -1, -1, -1 }, t.killSeat);
		assertArrayEquals(new int[] { -1, 1, 2, 3 }, t.completeSeat);
		
		// 84 x 50 = 4200 to each other seat, in turn order from the lead, until seat 0 has nothing left
		long[] points = { 10000L, 5000L, 5000L, 5000L };
		long[] net = t.settle(50L, 9000L, points);
		assertArrayEquals(new long[] { -10000L, 4200L, 4200L, 1600L }, net);
		assertArrayEquals(new long[] { 0L, 9200L, 9200L, 6600L }, points);
		
		PlayerStats local = new PlayerStats();
		local.addRound(t, 0, net[0], 95L);
		PlayerStats other = new PlayerStats();
		other.addRound(t, 3, net[3], 95L);
		// as saved, in RECORD_NAMES order: TotalWinPoint, TotalLosePoint, CWinRounds ... PlayTime, PlayCount
		Map<String, Object> localSaved = saved(local), otherSaved = saved(other);
		for ( int i=0; i<PlayerStats.RECORD_NAMES.length; i++ ) {
			String name = "Record_" + PlayerStats.RECORD_NAMES[i];
			assertEquals(name, String.valueOf(new long[] { 0, 10000, 0, 1, 12, 84, 0, 0, 1, 0, 1, 0, 95, 0 }[i]), localSaved.get(name));
			assertEquals(name, String.valueOf(new long[] { 1600, 0, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 95, 0 }[i]), otherSaved.get(name));
		}
	}
	
	// what the stats write to the preferences, by name
	private static Map<String, Object> saved(PlayerStats stats) {
		final Map<String, Object> values = new HashMap<String, Object>();
		stats.save((SharedPreferences.Editor) Proxy.newProxyInstance(PlayerStats.class.getClassLoader(),
				new Class<?>[] { SharedPreferences.Editor.class }, (editor, method, args) -> {
					values.put((String) args[0], args[1]);
					return editor;
				}));
		return values;
	}
	
	@Test
	public void settlementIsCappedByTheBetLimit() {
		// covered scores 0, 2, 5, 13
		GameTable t = bySuit(2, 0);
		t.play(0, 6);
		t.cover(1, 14);
		t.cover(2, 30);
		t.cover(3, 51);
		
		long[] points = { 1000L, 1000L, 1000L, 1000L };
		long[] net = t.settle(50L, 400L, points);
		// 3 pays 400, 400 and then its last 200; 2 pays 250 and 150
		assertArrayEquals(new long[] { 750L, 450L, -200L, -1000L }, net);
		assertEquals(0L, points[3]);
	}
}
