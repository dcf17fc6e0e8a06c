/*
 * Holds one game-log line as a non-empty array of tokens tagged with a channel type, plus optional
 * sender and recipient names, an outline color and per-row pixel heights supplied by the display.
 * All three constructors go through the array constructor, which rejects an empty array and turns
 * a null type into Type.SYSTEM. Text output joins each token's own text in array order. The nested
 * Type class lists the channel names and gives a description for each.
 */
package com.calsatro.d20.common.gamelog;

import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class GameLogEntry implements Serializable {
	private static final long serialVersionUID = -3118454299963827081L;
	/**
	 * Sender and recipient start as empty strings, so the getters return "" rather than null until
	 * a tell is set up.
	 */
	private String _toPlayer = "";
	private String _fromPlayer = "";
	
	private GameLogEntryToken[] _tokens;
	
	private Color _outline;
	
	/**
	 * Transient, so a deserialized entry has no row heights until setRowHeights is called again,
	 * and getHeight needs them set.
	 */
	private transient int[] _rowHeights;
	
	private String _type = null;

	public GameLogEntry(GameLogEntryToken[] tokens, String type) {
		if (tokens.length == 0)
			throw new IllegalArgumentException("tokens can't be empty");
		
		_tokens = tokens;
		
		if (null == type){
			LoggingManager.warn(GameLogEntry.class, "Registering null type fallback as System");
			_type = Type.SYSTEM;
		}else
			_type = type;
	}
	
	public GameLogEntry(List<GameLogEntryToken> tokens, String type) {
		this(processTokens(tokens), type);
	}
	
	public GameLogEntry(GameLogEntryToken token, String type){
		this(new GameLogEntryToken[]{token}, type);
	}

	/**
	 * Converts the list for the array constructor. An ArrayStoreException can arise only if the
	 * list holds objects that are not tokens, for example through raw types. In that case the
	 * message lists each element's class name, comma-separated inside brackets.
	 */
	private static GameLogEntryToken[] processTokens(List<GameLogEntryToken> tokens) {
		if (tokens.isEmpty())
			throw new IllegalArgumentException("tokens can't be empty");


		try {
			return tokens.toArray(new GameLogEntryToken[0]);
		}
		catch (ArrayStoreException ase) {
			StringBuffer msg = new StringBuffer("[");
			for(Iterator<GameLogEntryToken> i = tokens.iterator(); i.hasNext(); ) {
				Object token = i.next();
				msg.append(token.getClass().getName());
				if(i.hasNext())
					msg.append(", ");
				else
					msg.append("]");
			}

			throw new IllegalArgumentException("tokens contains object of class other than GameLogEntryToken: "+msg.toString());
		}
	}
	
	public String getType() {
		return _type;
	}
	
	/**
	 * Stores the value as given; unlike the constructor, it does not replace a null type with
	 * SYSTEM.
	 */
	public void setType(String type) {
		_type = type;
	}
	
	public String getToPlayer() {
		return _toPlayer;
	}
	
	public void setToPlayer(String to) {
		_toPlayer = to;
	}
	
	public String getFromPlayer() {
		return _fromPlayer;
	}
	
	public void setFromPlayer(String from) {
		_fromPlayer = from;
	}
	
	public void setupTell(String to, String from) {
		_toPlayer = to;
		_fromPlayer = from;
	}
	
	/**
	 * Returns the stored array itself, so changes made through it alter this entry.
	 */
	public GameLogEntryToken[] getTokens() {
		return _tokens;
	}

	public final void setOutline(Color outline) {
		_outline = outline;
	}

	public final Color getOutline() {
		return _outline;
	} 

	public final void setRowHeights(int[] heights) {
		_rowHeights = heights;
	}

	public final int[] getRowHeights(){
		return _rowHeights;
	}

	/**
	 * Sums the row heights, e.g. rows of 16, 16 and 20 give 52; throws NullPointerException if no
	 * heights have been set.
	 */
	public final int getHeight() {
		int height = 0;

		for(int i = 0; i < _rowHeights.length; i++)
			height += _rowHeights[i];
		
		return height;
	}

	/**
	 * Joins each token's log-file text in order with no separator.
	 */
	public String toLogfileString(){
		StringBuffer buf = new StringBuffer();
		for(int i=0;i<_tokens.length;i++)
			buf.append(_tokens[i].toLogfileString());
		return new String(buf);
	}

	public String toString(){
		StringBuffer buf = new StringBuffer();
		for(int i=0;i<_tokens.length;i++)
			buf.append(_tokens[i].toString());
		return new String(buf);
	}

	public static class Type{
		
		public static final String ROLLS = "Dice Rolls";
		public static final String ATTACKS = "Attacks";
		public static final String STORY = "Story";
		public static final String TELL = "Tells";
		public static final String SKILLS = "Skills and Abilities";
		public static final String GAME = "Game Events";
		public static final String MOVEMENT = "Movement";
		public static final String SYSTEM = "System";
		public static final String CREATURE_CHAT = "Creature Chat";
		public static final String OOC = "OOC";
		public static final String SCRIPTS = "SCRIPTS";
		
		/**
		 * Holds the eleven channel names; MOVEMENT comes before GAME here, unlike the declaration
		 * order above.
		 */
		public static final String[] CHANNELS = new String[]{ ROLLS, ATTACKS, STORY, TELL, SKILLS, MOVEMENT, GAME, SYSTEM, CREATURE_CHAT, OOC, SCRIPTS}; 

		/**
		 * Matches by case-sensitive equals, so "Movement" gets the movement text while "scripts"
		 * or any unknown name gets an empty string; a null channel throws NullPointerException.
		 */
		public static String getDescription(String channel)   {
			if (channel.equals(ROLLS))
				return "All dice rolls made with core or custom dice.";
			if (channel.equals(ATTACKS))
				return "Attacks made by creatures.";
			if (channel.equals(STORY))
				return "Game story text sent by the GM.";
			if (channel.equals(TELL))
				return "Player to player tells.";
			if (channel.equals(SKILLS))
				return "Creature skill checks and ability uses.";
			if (channel.equals(MOVEMENT))
				return "Show creature movement logs.";
			if (channel.equals(GAME))
				return "In-Game events.";
			if (channel.equals(SYSTEM))
				return "Messages about the game system itself.";
			if (channel.equals(CREATURE_CHAT))
				return "Creature chat, emotes, and actions.";
			if (channel.equals(OOC))
				return "Out of character chat.";
			if (channel.equals(SCRIPTS))
				return "Enable script debugging logs.";
			return "";
		}
		
	}
	
}
