/*
 * Keeps the list of game log subscription models, reading it from and writing it to an XML file in
 * the app's fixed preference folder. It also turns each model into a gump whose pane observes the
 * app's game log. loadGameLogStorageModels should run before accessInitialGumps, which builds one
 * gump per stored model; a missing, empty or unreadable file falls back to three default
 * subscriptions. New gumps get an unused "Untitled" name, are added to the list and shown on the
 * tabletop. Nothing reaches disk until saveGameLogStorageModels is called.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.util.XML;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GameLogStorageManager {
	private final AbstractApp _app;
	/**
	 * Static, so all instances share one list; each constructor call replaces it with a new empty
	 * list.
	 */
	private static ArrayList<EnhancedGameLogSubscriptionModel> _models;
	
	private static final String DEFAULT_SUBSCRIPTION_NAME = "Untitled";

	public GameLogStorageManager(AbstractApp app) {
		this._app = app;
		_models = new ArrayList<EnhancedGameLogSubscriptionModel>();
	}

	public File getPrefFile() {
		return new File(_app.getFixedPrefFolder(), "gamelogsubscriptions.dat");
	}
	
	public void removeModel(EnhancedGameLogSubscriptionModel model) {
		if(!_models.remove(model))
			LoggingManager.severe(GameLogStorageManager.class, "Failed to remove nonexistent model: "+model);
	}
	
	public void loadGameLogStorageModels(){
		File file = getPrefFile();
		if(file.exists()){
			try {
				@SuppressWarnings("unchecked")
				ArrayList<EnhancedGameLogSubscriptionModel> models = (ArrayList<EnhancedGameLogSubscriptionModel>) XML.fromXML(file);
				// The list is cleared only after the read and cast succeed, so a failed read
				// leaves the current models in place.
				_models.clear();
				_models.addAll(models);
				LoggingManager.info(GameLogStorageManager.class, "Loaded Gamelog storage models");
			} catch (Exception e) {
				LoggingManager.severe(GameLogStorageManager.class, "Failed to load Gamelog storage models", e);
			}
		}
		// Runs also when no file exists, so a first start gets the defaults.
		if(_models.isEmpty()){
			createDefaultSubscriptions();
		}
	}
	
	private void createDefaultSubscriptions(){
		EnhancedGameLogSubscriptionModel model = new EnhancedGameLogSubscriptionModel();
		model.setName("All");
		for(String channel : GameLogEntry.Type.CHANNELS){
			model.addChannel(channel);
		}
		_models.add(model);
		
		// Game does not clear first: it keeps whatever channels a new model starts with, minus
		// OOC, Tells and System.
		model = new EnhancedGameLogSubscriptionModel();
		model.setName("Game");
		model.removeChannel("OOC");
		model.removeChannel("Tells");
		model.removeChannel("System");
		_models.add(model);
		
		model = new EnhancedGameLogSubscriptionModel();
		model.clearSubscriptions();
		model.setName("Chat");
		model.addChannel("OOC");
		model.addChannel("Tells");
		_models.add(model);
	}
	
	public final void saveGameLogStorageModels(){
		File file = getPrefFile();
		try {
			XML.toXML(_models, file);
		} catch (Exception e) {
			LoggingManager.severe(GameLogStorageManager.class, "Failed to save gamelog storage models", e);
		}
	}
	
	private String findAvailableSubscriptionName() {
		// Tries Untitled, then Untitled 1, Untitled 2 and so on; with Untitled and Untitled 1
		// taken it returns Untitled 2.
		String name = DEFAULT_SUBSCRIPTION_NAME;
		int counter = 1;
		while(isSubscriptionNameOccupied(name))
			name = DEFAULT_SUBSCRIPTION_NAME+' '+(counter++);
		return name;
	}

	public boolean isSubscriptionNameOccupied(String name) {
		for(EnhancedGameLogSubscriptionModel model : _models)
			if(model.getName().equals(name))
				return true;
		return false;
	}

	private EnhancedGameLogSubscriptionModel createModel() {
		EnhancedGameLogSubscriptionModel model = new EnhancedGameLogSubscriptionModel();
		model.setName(findAvailableSubscriptionName());
		return model;
	}

	private EnhancedGameLogGump buildGump(EnhancedGameLogSubscriptionModel model) {
		EnhancedGameLogGump gump = _app.accessMenu().buildGameLogGump(model);
		// Registering the pane as an observer is what lets the gump receive game log entries.
		_app.accessGameLog().addObserver(gump.accessGameLogPane());
		return gump;
	}
	
	public List<EnhancedGameLogGump> accessInitialGumps(){
		List<EnhancedGameLogGump> gumps = new ArrayList<EnhancedGameLogGump>();
		for(EnhancedGameLogSubscriptionModel model : _models){
			gumps.add(buildGump(model));
		}
		return gumps;
	}

	public void spawnNewGump(){
		EnhancedGameLogSubscriptionModel model = createModel();
		// Adding the model before building the gump means the next generated name skips this one.
		_models.add(model);
		EnhancedGameLogGump gump = buildGump(model);
		_app.accessTabletop().demandGump(gump);
	}
	
	public EnhancedGameLogGump spawnAndReturnNewGump(){
		EnhancedGameLogSubscriptionModel model = createModel();
		_models.add(model);
		EnhancedGameLogGump gump = buildGump(model);
		_app.accessTabletop().demandGump(gump);
		return gump;
	}
}
