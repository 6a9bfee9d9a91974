package com.ralvenex.itw.game;

import java.util.Random;

/**
 * The cards of one Fan Tan table: hands, open rows, covered piles and the rules between them.
 * Card id = suit * 13 + rank - 1 (suits 0 spades, 1 hearts, 2 clubs, 3 diamonds; A = 1 ... K = 13).
 * Modes: 0 normal, 1 circular (K and A join), 2 break (a card may be covered at any time).
 * Pure Java, so that tests and a game server can use the same rules.
 */
public class GameTable {
	public static final int ROLE_COUNT = 8;
	
	public int playerCount;
	public int gameId;
	public int mode = 0;
	public int leadSeat = 0;
	public int currentSeat = 0;
	public long betUnit = 0L;
	public long betLimit = 0L;
	
	public int[] roleIds;
	private int[] playerIds;
	
	public Random random = new Random();
	
	// seat holding the card, or -1
	private final int[] owner = new int[52];
	// seat that covered the card, or -1
	private final int[] coveredBy = new int[52];
	
	// open row of each suit: its two end ranks and how many cards it holds (0 = not opened)
	private final int[] rowLow = new int[4];
	private final int[] rowHigh = new int[4];
	private final int[] rowCount = new int[4];
	
	// the round's events: who completed each suit, who covered its first card, who played the last 7
	public final int[] completeSeat = new int[4];
	public final int[] killSeat = new int[4];
	public int lastSevenSeat = -1;
	private int sevens = 0;
	
	public GameTable(int gameType, int playerCount) {
		this.playerCount = playerCount;
		this.roleIds = new int[playerCount];
		this.playerIds = new int[playerCount];
	}
	
	public void setGameId(int gameId) {
		this.gameId = gameId;
	}
	
	public void setBetUnit(long betUnit) {
		this.betUnit = betUnit;
	}
	
	public void setBetLimit(long betLimit) {
		this.betLimit = betLimit;
	}
	
	public int getPlayerId(int seat) {
		return playerIds[seat];
	}
	
	/**
	 * Seats the local player (seat 0, player id 0, role 0) and three different computer roles,
	 * then deals the first round, led by startSeat.
	 */
	public void start(int gameId, int startSeat) {
		this.gameId = gameId;
		
		boolean[] used = new boolean[ROLE_COUNT + 1];
		for ( int i=1; i<playerCount; i++ ) {
			int role;
			do {
				role = 1 + random.nextInt(ROLE_COUNT);
			} while ( used[role] );
			used[role] = true;
			
			roleIds[i] = role;
			playerIds[i] = role;
		}
		
		leadSeat = startSeat;
		shuffleAndDeal();
	}
	
	/**
	 * Next round: the lead moves on one seat and the cards are dealt again.
	 */
	public void restart() {
		leadSeat = (leadSeat + 1) % playerCount;
		shuffleAndDeal();
	}
	
	private void shuffleAndDeal() {
		int[] deck = new int[52];
		for ( int i=0; i<52; i++ ) {
			deck[i] = i;
		}
		
		for ( int i=51; i>0; i-- ) {
			int j = random.nextInt(i + 1);
			int t = deck[i];
			deck[i] = deck[j];
			deck[j] = t;
		}
		
		int[][] hands = new int[playerCount][52 / playerCount];
		for ( int i=0; i<52; i++ ) {
			hands[i % playerCount][i / playerCount] = deck[i];
		}
		
		deal(hands);
	}
	
	/**
	 * Gives each seat its cards and clears rows, covered piles and events; leadSeat plays first.
	 */
	public void deal(int[][] hands) {
		for ( int i=0; i<52; i++ ) {
			owner[i] = -1;
			coveredBy[i] = -1;
		}
		
		for ( int seat=0; seat<hands.length; seat++ ) {
			for ( int card : hands[seat] ) {
				owner[card] = seat;
			}
		}
		
		for ( int s=0; s<4; s++ ) {
			rowCount[s] = 0;
			completeSeat[s] = -1;
			killSeat[s] = -1;
		}
		
		lastSevenSeat = -1;
		sevens = 0;
		currentSeat = leadSeat;
	}
	
	public static int rankOf(int card) {
		return card % 13 + 1;
	}
	
	public static int suitOf(int card) {
		return card / 13;
	}
	
	/**
	 * The cards a seat holds, in card id order.
	 */
	public int[] getHand(int seat) {
		return cardsWhere(owner, seat);
	}
	
	public int[] getCovered(int seat) {
		return cardsWhere(coveredBy, seat);
	}
	
	private static int[] cardsWhere(int[] list, int seat) {
		int count = 0;
		for ( int i=0; i<52; i++ ) {
			if ( list[i] == seat )
				count++;
		}
		
		int[] cards = new int[count];
		count = 0;
		for ( int i=0; i<52; i++ ) {
			if ( list[i] == seat )
				cards[count++] = i;
		}
		
		return cards;
	}
	
	public int getCoveredCount(int seat) {
		return getCovered(seat).length;
	}
	
	public int getCoveredScore(int seat) {
		int score = 0;
		for ( int card : getCovered(seat) ) {
			score += rankOf(card);
		}
		
		return score;
	}
	
	/**
	 * True when the card lies in its suit's open row (every card is dealt, so neither held nor
	 * covered means played).
	 */
	public boolean isOnTable(int card) {
		return owner[card] == -1 && coveredBy[card] == -1;
	}
	
	/**
	 * True when the card may be laid: any 7, or a card next to an end of its suit's open row.
	 */
	public boolean fits(int card) {
		int s = suitOf(card);
		int r = rankOf(card);
		
		if ( rowCount[s] == 0 ) {
			return r == 7;
		}
		
		if ( rowCount[s] >= 13 ) {
			return false;
		}
		
		if ( mode == 1 ) {
			return r == rowHigh[s] % 13 + 1 || r == (rowLow[s] + 11) % 13 + 1;
		}
		
		return r == rowLow[s] - 1 || r == rowHigh[s] + 1;
	}
	
	public boolean isPlayable(int seat, int card) {
		return owner[card] == seat && fits(card);
	}
	
	public int[] getPlayableCards(int seat) {
		int[] hand = getHand(seat);
		
		int count = 0;
		for ( int card : hand ) {
			if ( fits(card) )
				hand[count++] = card;
		}
		
		int[] cards = new int[count];
		System.arraycopy(hand, 0, cards, 0, count);
		
		return cards;
	}
	
	/**
	 * A seat may cover a card when it has none to play, or at any time in break mode.
	 */
	public boolean canCover(int seat) {
		return mode == 2 || getPlayableCards(seat).length == 0;
	}
	
	/**
	 * Lays a card on its row. Returns false, and changes nothing, when it is not this seat's turn or
	 * the card cannot be played.
	 */
	public boolean play(int seat, int card) {
		if ( seat != currentSeat || !isPlayable(seat, card) ) {
			return false;
		}
		
		int s = suitOf(card);
		int r = rankOf(card);
		
		if ( rowCount[s] == 0 ) {
			rowLow[s] = r;
			rowHigh[s] = r;
		}
		else if ( r == (mode == 1 ? rowHigh[s] % 13 + 1 : rowHigh[s] + 1) ) {
			rowHigh[s] = r;
		}
		else {
			rowLow[s] = r;
		}
		
		rowCount[s]++;
		owner[card] = -1;
		
		if ( rowCount[s] == 13 ) {
			completeSeat[s] = seat;
		}
		
		if ( r == 7 && ++sevens == 4 ) {
			lastSevenSeat = seat;
		}
		
		nextTurn();
		return true;
	}
	
	/**
	 * Turns a card of the seat's hand face down. Returns false, and changes nothing, when it is not
	 * this seat's turn, the seat does not hold the card or covering is not allowed.
	 */
	public boolean cover(int seat, int card) {
		if ( seat != currentSeat || owner[card] != seat || !canCover(seat) ) {
			return false;
		}
		
		owner[card] = -1;
		coveredBy[card] = seat;
		
		if ( killSeat[suitOf(card)] == -1 ) {
			killSeat[suitOf(card)] = seat;
		}
		
		nextTurn();
		return true;
	}
	
	private void nextTurn() {
		currentSeat = (currentSeat + 1) % playerCount;
	}
	
	public boolean isRoundOver() {
		for ( int i=0; i<52; i++ ) {
			if ( owner[i] != -1 )
				return false;
		}
		
		return true;
	}
	
	/**
	 * The computer's choice: a playable card of the suit it holds most of (ties to the lowest card
	 * id); with none to play, its lowest-ranked card. The caller plays the card when it is
	 * playable and covers it otherwise.
	 */
	public int suggest(int seat) {
		int[] hand = getHand(seat);
		int[] perSuit = new int[4];
		for ( int card : hand ) {
			perSuit[suitOf(card)]++;
		}
		
		int best = -1;
		for ( int card : getPlayableCards(seat) ) {
			if ( best == -1 || perSuit[suitOf(card)] > perSuit[suitOf(best)] )
				best = card;
		}
		
		if ( best != -1 ) {
			return best;
		}
		
		for ( int card : hand ) {
			if ( best == -1 || rankOf(card) < rankOf(best) )
				best = card;
		}
		
		return best;
	}
	
	/**
	 * Pairwise settlement of a finished round. For each pair, the seat with the higher covered score
	 * pays the other the difference times betUnit, at most betLimit and at most what it still has.
	 * Pairs are taken in turn order from the lead. points are changed in place; returns each seat's
	 * net result.
	 */
	public long[] settle(long betUnit, long betLimit, long[] points) {
		long[] net = new long[playerCount];
		
		for ( int a=0; a<playerCount; a++ ) {
			for ( int b=a+1; b<playerCount; b++ ) {
				int i = (leadSeat + a) % playerCount;
				int j = (leadSeat + b) % playerCount;
				
				int diff = getCoveredScore(i) - getCoveredScore(j);
				if ( diff == 0 )
					continue;
				
				int payer = diff > 0 ? i : j;
				int payee = diff > 0 ? j : i;
				
				long amount = Math.min(Math.abs(diff) * betUnit, betLimit);
				amount = Math.max(0L, Math.min(amount, points[payer]));
				
				points[payer] -= amount;
				points[payee] += amount;
				net[payer] -= amount;
				net[payee] += amount;
			}
		}
		
		return net;
	}
}
