/*
 * Holds a deck of Card objects along with editable lists of faces, suits, types, descriptions and
 * values that describe it. buildStandardDeck fills those lists and generates 52 cards from them.
 * ShuffleDeck reorders the cards in place, and DealCard hands them out in order from a cursor that
 * starts at -1. Shuffling resets that cursor, so dealing restarts from the top after each shuffle.
 * All instances share one random generator, created once when the class loads.
 */
package com.calsatro.d20.common.cards;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import org.uncommons.maths.random.MersenneTwisterRNG;

public class DeckOfCards {

	/**
	 * Shared by every deck, and created in the static block below before any instance can shuffle.
	 */
	private static final Random _random;

	// seed a SecureRandom from the current time, then use it to seed the Mersenne Twister
	static {
		int numBytes = 8;
		long time = System.nanoTime();
		byte[] timeSeed = new byte[numBytes];
		for (int i = 0; i < numBytes; i++)
			timeSeed[numBytes - i - 1] = (byte) (time >>> (i * numBytes));
		SecureRandom seeder = new SecureRandom(timeSeed);

		// generateSeed(16) draws 16 bytes from the seeded SecureRandom to seed the Mersenne
		// Twister.
		_random = new MersenneTwisterRNG(seeder.generateSeed(numBytes * 2));
	}

	private int _size;
	/**
	 * Index of the last card dealt; -1 means none has been dealt yet, so the next DealCard returns
	 * index 0.
	 */
	private int _currentCard;

	private ArrayList<Card> _deck = new ArrayList<>();
	private ArrayList<String> _faces = new ArrayList<>();
	private ArrayList<String> _types = new ArrayList<>();
	private ArrayList<String> _suits = new ArrayList<>();
	private ArrayList<String> _descriptions = new ArrayList<>();
	private ArrayList<Integer> _values = new ArrayList<>();

	/**
	 * Empties every list and resets the cursor as clearDeck does, but sets the stored size to the
	 * given value instead of 0.
	 */
	public void DeckOfcards(int size) {
		this._deck.clear();
		this._faces.clear();
		this._types.clear();
		this._suits.clear();
		this._descriptions.clear();
		this._values.clear();
		this._currentCard = -1;
		this._size = size;
	}

	/**
	 * Returns the live list, so changes a caller makes alter this deck directly; the other list
	 * getters behave the same way.
	 */
	public ArrayList<Card> getDeck() { return this._deck; }

	public Integer Size() { return this._size; }

	public void setSize(Integer size) { this._size = size; }

	public Card getCard(int index) {
		// An out-of-range index, including a negative one, gives null instead of throwing.
		if (index<this._deck.size() && index>=0)
			return this._deck.get(index);
		else
			return null;
	}

	public void AddCard(Card card) { this._deck.add(card); }

	public int getCurrentCardIndex() { return this._currentCard; }

	public void clearDeck() {
		this._deck.clear();
		this._faces.clear();
		this._types.clear();
		this._suits.clear();
		this._descriptions.clear();
		this._values.clear();
		this._currentCard = -1;
		this._size = 0;
	}

	public ArrayList<String> getFaces() { return this._faces; }

	public ArrayList<String> getTypes() { return this._types; }

	public ArrayList<String> getSuits() { return this._suits; }

	public ArrayList<String> getDescriptions() { return this._descriptions; }

	public ArrayList<Integer> getValues() { return this._values; }

	public void addFace(String face) { this._faces.add(face); }

	public void addFaces(String[] faces) {
		for (String face : faces)
			addFace(face);
	}

	public void removeFace(String face) { this._faces.remove(face); }

	/**
	 * Removing every element of the list from the list itself leaves it empty.
	 */
	public void removeAllFaces() { this._faces.removeAll(this._faces); }

	public void addType(String type) { this._types.add(type); }

	public void removeType(String type) { this._types.remove(type); }

	public void addTypes(String[] types) {
		for (String type : types)
			addType(type);
	}

	public void removeAllTypes() { this._types.removeAll(this._types); }

	public void addSuit(String suit) { this._suits.add(suit); }

	public void removeSuit(String suit) { this._suits.remove(suit); }

	public void addSuits(String[] suits) {
		for (String suit : suits)
			addSuit(suit);
	}

	public void removeAllSuits() { this._suits.removeAll(this._suits); }

	public void addDesc(String description) { this._descriptions.add(description); }

	public void removeDesc(String description) { this._descriptions.remove(description); }

	public void addDescriptions(String[] descriptions) {
		for (String description : descriptions)
			addDesc(description);
	}

	public void removeAllDescriptions() { this._descriptions.removeAll(this._descriptions); }

	public void addValue(int value) { this._values.add(value); }

	/**
	 * Boxing the int selects remove(Object), which drops the first equal value; a plain int would
	 * be taken as an index.
	 */
	public void removeValue(int value) { this._values.remove(Integer.valueOf(value)); }

	public void addValues(int[] values) {
		for (int value : values)
			addValue(value);
	}

	public void removeAllValues() { this._values.removeAll(this._values); }

	public void ShuffleDeck() {
		int i, j;
		Card swap;

		// swap each card with a randomly chosen one
		// uses a Mersenne Twister RNG seeded from SecureRandom
		this._currentCard = -1;

		// Each position swaps with a random index at or before it (Fisher-Yates), so every order is
		// equally likely. An empty deck is left unchanged.
		for (i=0; i<this._deck.size(); i++) {
			j = _random.nextInt(i + 1);
			swap = this._deck.get(i);
			this._deck.set(i, this._deck.get(j));
			this._deck.set(j, swap);
		}
	}

	public Card DealCard() {
		// The cursor is incremented before the check, so past the end each call keeps advancing it
		// and returns null. With 52 cards, the 53rd call moves it to 52 and yields null.
		if (++this._currentCard < this._deck.size())
			return this._deck.get(this._currentCard);
		else
			return null;
	}

	public void buildStandardDeck() {
		this._size = 52;
		String[] faces =          {"Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten", "Jack", "Queen", "King", "Ace"};
		String[] suits =          {"Hearts", "Diamonds", "Clubs", "Spades"};
		int[] values =            {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

		addFaces( faces );
		addSuits( suits );
		addValues( values );

		this._currentCard = -1;

		// With 52 cards and four suits, factor is 13 cards per suit.
		int factor = this._size / this._suits.size();
		// i % factor picks the face and value, and i / factor picks the suit: i=13 gives the Two
		// of Diamonds worth 2, and i=51 gives the Ace of Spades worth 14. Indices count from the
		// start of each list, so they read the entries added above only when the lists began
		// empty.
		for (int i=0; i<this._size; i++)
			this._deck.add(new Card( this._faces.get(( i % factor )), this._suits.get(( i/factor )), this._values.get(( i % factor )) ));
	}
}
