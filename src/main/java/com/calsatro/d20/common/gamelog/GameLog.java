/*
 * Keeps the game's log entries in memory, tells Observers about changes and writes each added
 * entry to a text log. addEntry passes a SafeRunnable to D20LF.swingSafe. That runnable stores the
 * entry in an LRU cache under an increasing integer key, records it as the latest entry and
 * notifies observers with FALSE. refresh notifies with TRUE and clear with no argument. Entries
 * can instead be held in a queue and later passed through addEntry in order by clearEntryQueue.
 * setupLogging must run before any addEntry, because addEntry writes through the logger it
 * creates.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.chat.LogWrapper;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.util.SimpleLRUCache;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;

public final class GameLog extends Observable implements Serializable {

	private static final long serialVersionUID = 7052791124934138445L;

	/**
	 * Next cache key; post-incremented per stored entry and not reset by clear, so keys keep
	 * rising across clears.
	 */
	private int _count;

	/**
	 * Holds entries keyed by insertion count; accessEntries returns its values.
	 */
	private final SimpleLRUCache _entries;

	/**
	 * Transient, so it is null after construction and after deserialization until setupLogging
	 * runs.
	 */
	private transient LogWrapper _logger;
	
	private GameLogEntry _lastEntryAdded = null;
	
	/**
	 * Entries held back from the log. Null is tolerated by addToEntryQueue and clearEntryQueue,
	 * which matters if an instance arrives with no queue.
	 */
	private ArrayList<GameLogEntry> _queue;

	public GameLog() {
		this._count = 0;
		this._entries = new SimpleLRUCache(10, 1000);
		this._queue = new ArrayList<GameLogEntry>();
	}

	public void addEntry(GameLogEntry entry) {
			D20LF.swingSafe(new AddEntryLogic(entry), true);
			
			// A null entry still goes to the store step; only the text-log write is skipped.
			if(entry!=null)
				_logger.log(entry.toLogfileString(),true);
			
	}
	
	/**
	 * Builds a single text entry colored according to the given type
	 * and adds it to the log.
	 * @param entry the text of the entry
	 * @param type the log category
	 */
	public void addEntry(String entry, String type){

		
		// The type is matched ignoring case, and unknown types fall back to DEFAULT, all at size
		// .75f. Example: "dice rolls" yields one DIE-coloured token. A null type throws
		// NullPointerException.
		List<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();
		if(type.equalsIgnoreCase("System")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.SYSTEM));
		}else if(type.equalsIgnoreCase("Dice Rolls")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.DIE));
		}else if(type.equalsIgnoreCase("Attacks")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.NEUTRAL));
		}else if(type.equalsIgnoreCase("Story")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.INFO));
		}else if(type.equalsIgnoreCase("Tells")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.TELL));
		}else if(type.equalsIgnoreCase("Skills and Abilities")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.DAMAGE));
		}else if(type.equalsIgnoreCase("Game Events")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.DEFAULT));
		}else if(type.equalsIgnoreCase("Creature Chat")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.DIE_TOTAL));
		}else if(type.equalsIgnoreCase("OOC")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.OOC));
		}else if(type.equalsIgnoreCase("SCRIPTS")){
			tokens.add(new GameLogEntryToken_Text(entry, .75f, GameLogColors.INFO));
		}else{
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.DEFAULT));
		}
		addEntry(new GameLogEntry(tokens,type));

	}
	
	public void addToEntryQueue(GameLogEntry entry){
		if(_queue == null){
			_queue  = new ArrayList<GameLogEntry>();
		}
		_queue.add(entry);
	}
	
	public void addToEntryQueue(String entry, String type){
		
		// Same type-to-colour mapping as addEntry(String, String), but the entry is queued instead
		// of added.
		List<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();
		if(type.equalsIgnoreCase("System")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.SYSTEM));
		}else if(type.equalsIgnoreCase("Dice Rolls")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.DIE));
		}else if(type.equalsIgnoreCase("Attacks")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.NEUTRAL));
		}else if(type.equalsIgnoreCase("Story")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.INFO));
		}else if(type.equalsIgnoreCase("Tells")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.TELL));
		}else if(type.equalsIgnoreCase("Skills and Abilities")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.DAMAGE));
		}else if(type.equalsIgnoreCase("Game Events")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.DEFAULT));
		}else if(type.equalsIgnoreCase("Creature Chat")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.DIE_TOTAL));
		}else if(type.equalsIgnoreCase("OOC")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.OOC));
		}else if(type.equalsIgnoreCase("SCRIPTS")){
			tokens.add(new GameLogEntryToken_Text(entry, .75f, GameLogColors.INFO));
		}else{
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.DEFAULT));
		}
		
		addToEntryQueue(new GameLogEntry(tokens,type));
	}
	
	public void resetEntryQueue(){
		// Discards pending entries without storing or logging them.
		_queue = new ArrayList<GameLogEntry>();
	}
	
	public void clearEntryQueue(){
		if(_queue == null || _queue.isEmpty())
			return;
		
		// Each queued entry is added in order, so each is stored, observed and written to the text
		// log; the queue is emptied only after all are added.
		for(GameLogEntry entry : _queue){
			addEntry(entry);
		}
		_queue.clear();
	}
	
	public GameLogEntry createEntry(String entry, String type){

		
		// Same mapping again; the entry is returned without being stored or logged.
		List<GameLogEntryToken> tokens = new ArrayList<GameLogEntryToken>();
		if(type.equalsIgnoreCase("System")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.SYSTEM));
		}else if(type.equalsIgnoreCase("Dice Rolls")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.DIE));
		}else if(type.equalsIgnoreCase("Attacks")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.NEUTRAL));
		}else if(type.equalsIgnoreCase("Story")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.INFO));
		}else if(type.equalsIgnoreCase("Tells")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.TELL));
		}else if(type.equalsIgnoreCase("Skills and Abilities")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.DAMAGE));
		}else if(type.equalsIgnoreCase("Game Events")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.DEFAULT));
		}else if(type.equalsIgnoreCase("Creature Chat")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.DIE_TOTAL));
		}else if(type.equalsIgnoreCase("OOC")){
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.OOC));
		}else if(type.equalsIgnoreCase("SCRIPTS")){
			tokens.add(new GameLogEntryToken_Text(entry, .75f, GameLogColors.INFO));
		}else{
			tokens.add(new GameLogEntryToken_Text(entry,.75f,GameLogColors.DEFAULT));
		}
		return (new GameLogEntry(tokens,type));

	}

	private class AddEntryLogic extends SafeRunnable {

		private final GameLogEntry _entry;

		private AddEntryLogic(GameLogEntry entry) {
			super(AddEntryLogic.class.getName());
			_entry = entry;
		}

		@Override
		protected void safeRun() {
			// Post-increment, so the first entry gets key 0.
			_entries.put(new Integer(_count++), _entry);
			_lastEntryAdded = _entry;
			LoggingManager.debug(AddEntryLogic.class, "Added entry: " + _entry + " total: " + _entries.size());
			// FALSE here, TRUE from refresh and null from clear, which lets observers tell the
			// three cases apart.
			update(Boolean.FALSE);
		}
	}

	private void update(Boolean updateALl) {
		// Observable.notifyObservers does nothing unless the changed flag is set first.
		this.setChanged();

		try {
			this.notifyObservers(updateALl);
		} catch (Exception e) {
			// Observer failures are logged rather than thrown back into the caller's runnable.
			LoggingManager.severe(GameLog.class, "Failed to update", e);
		}
	}

	public void refresh() {
		// Event-thread only; refresh stores nothing and only notifies with TRUE.
		D20LF.throwIfNotEventThread();

		this.setChanged();
		this.notifyObservers(Boolean.TRUE);
	}

	public Collection<GameLogEntry> accessEntries() {
		return this._entries.values();
	}

	public void setupLogging(AbstractApp app) {
		this._logger = new LogWrapper(app);

		File logDir = app.accessCampaign().getGameLogOutputFolder();
		this._logger.init(logDir, "Game");
	}

	public void clear() {
		D20LF.throwIfNotEventThread();

		// Leaves _count and the pending queue untouched.
		_entries.clear();

		_lastEntryAdded = null;
		LoggingManager.debug(GameLog.class, "Cleared log.");

		this.setChanged();
		this.notifyObservers();
	}
	
	public GameLogEntry getLastEntryAdded() {
		return this._lastEntryAdded;
	}
}
