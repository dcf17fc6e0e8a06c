/*
 * Spring MVC controller that serves creature data, images, game-log entries and some game state
 * over the app's local web server, delegating most work to injected services. The app must be set
 * through setAbstractApp, since most handlers read it. Whether the app is a DM decides how updates
 * are applied, whether image uploads are allowed, and whether the game-state and broadcast
 * requests do anything. Ownership checks gate updates, full creature reads and creature-bound log
 * entries.
 */
package com.calsatro.d20.common.rest.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.evrenix.util.JSONManager;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.game.PublicGameModel;
import com.calsatro.d20.common.rest.exceptions.CreatureImageExcaption;
import com.calsatro.d20.common.rest.exceptions.CreatureNotFoundException;
import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;
import com.calsatro.d20.common.rest.exceptions.UnsupportedFunctionalityException;
import com.calsatro.d20.common.rest.mapping.CreatureTemplateJSONUpdater;
import com.calsatro.d20.common.rest.mapping.CreatureTemplateToJSONConverter;
import com.calsatro.d20.common.rest.service.AdditionalDataService;
import com.calsatro.d20.common.rest.service.CreatureService;
import com.calsatro.d20.common.rest.service.GameLogService;
import com.calsatro.d20.common.rest.service.ImageService;
import com.calsatro.d20.common.rest.util.CreatureChangesStorage;
import com.calsatro.d20.common.rest.util.JSONConstants;
import com.calsatro.d20.common.rules.AdditionalRules;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.decision.DecisionVC_BroadcastToPlayer;
import com.calsatro.transport.server.ConnectionToClient;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * Client side of communications should handle exceptions and transform them
 * to some error message;
 * */


@Controller
@EnableWebMvc
public class CreatureREST {

	private static final Logger logger = Logger.getLogger(CreatureREST.class);

	@Autowired
	private GameLogService gameLogService;

	@Autowired
	private CreatureService creatureService;

	@Autowired
	private ImageService imageService;
	
	@Autowired
	private AdditionalDataService dataService;

	@Autowired	
	private CreatureTemplateJSONUpdater creatureTemplateJSONUpdater;
	
	@Autowired	
	private CreatureTemplateToJSONConverter creatureTemplateToJSONConverter;
	
	/**
	 * Set through setAbstractApp rather than injection. While it is null, every instanceof DM
	 * check is false.
	 */
	private AbstractApp abstractApp;
	
	public void setAbstractApp(AbstractApp abstractApp) {
		this.abstractApp = abstractApp;
	}
	
	
	//#____Requests___#
	
	@RequestMapping( value = "/update/{UIN}", method = RequestMethod.POST)
	public @ResponseBody void update(@PathVariable Long UIN, @RequestBody JsonNode root) throws IncorrectJSONException, UnsupportedFunctionalityException{
		//find iop
		AbstractCreatureInPlay creatureInPlay = creatureService.findInPlayByUIN(UIN);
		//check is operation permitted
		if(creatureService.checkOwnership(creatureInPlay)){
			//update
			if (abstractApp instanceof DM) {
				// A DM applies the JSON straight to the live template and then hands the creature
				// to updateDM.
				creatureTemplateJSONUpdater.update(creatureInPlay.getTemplate(), root);
				creatureService.updateDM(creatureInPlay);
			} else {
				// Any other app applies the JSON to a clone instead of the live creature, then
				// passes the clone with its UIN to updatePC.
				AbstractCreatureInPlay clone = creatureInPlay.clone();
				creatureTemplateJSONUpdater.update(clone.getTemplate(), root);
				creatureService.updatePC(UIN, clone);
			}
		}
		else
			throw new UnsupportedFunctionalityException("You are not own this creature!");
	}
	
	
	/**
	 * Returns creature template in JSON format or basic data fields if target creature is not controlled by requester (player)
	 * */
	@RequestMapping( value = "/find/UIN/{UIN}", method = RequestMethod.GET)
	public @ResponseBody JsonNode findByUIN(@PathVariable Long UIN) throws CreatureNotFoundException, CreatureImageExcaption, IncorrectJSONException, UnsupportedFunctionalityException{
		//check if creature in play anywhere
		CreatureReference ctr = new CreatureReference(UIN, abstractApp);
		//if in play and have rights
		if(ctr.existsInGame() && creatureService.checkOwnership(ctr.ctr()))
		{
			// Only the owner of a creature in play gets the full template. Anyone else, or a
			// request for a creature not in the game, gets only the fields in
			// JSONConstants.basicCreatureInfoFields.
			ctr.template().restoreTransientReferences(abstractApp);
			return creatureTemplateToJSONConverter.toJSON(ctr.template(), UIN);
		}
		//returns only limited data as basic creature info
		//now returns limited data fields from real creature template
		else
			return creatureTemplateToJSONConverter.toJSON(ctr.template(), UIN, JSONConstants.basicCreatureInfoFields);
	}
	
	@RequestMapping( value = "/find/all", method = RequestMethod.GET)
	public @ResponseBody JsonNode findAll(){
		return creatureService.getAllVisibleCreaturesNames();
	}
	

	@RequestMapping( value = "/update/check/{UIN}", method = RequestMethod.GET, produces="application/json")
	public @ResponseBody Boolean checkUpdates(@PathVariable Long UIN, @RequestParam("lastupdate") Long lastUpdateMils){
		Timestamp lastModification = CreatureChangesStorage.getInstance().getLastModificationTime(UIN);
		Timestamp lastUpdate = new Timestamp(lastUpdateMils);
		// Tells a polling client whether the creature changed since its last fetch. The answer is
		// true only when lastupdate, in epoch milliseconds, is strictly before the stored
		// modification time. For example, lastupdate 1000 against a change at 1500 gives true, and
		// an equal time gives false.
		if(lastUpdate.before(lastModification))
			return Boolean.TRUE;
		else return Boolean.FALSE;
	}
	
	
	//ADDDITIONAL DATA REQUESTS (and any other are also)
	
	
	@RequestMapping( value = "/content", method = RequestMethod.GET)
	public @ResponseBody Map<String, Object>  getAdditionalDataForSelects(){
		return dataService.collectData();
	}
	
	//IMAGES RESTful REQUESTS
	
	/**
	 * Returns ArrayNode of JSON arrays for each module;
	 * Each JSON contains pairs: "ID":"IMAGE_NAME";
	 */
	@RequestMapping( value = "/images", method = RequestMethod.GET)
	public @ResponseBody ArrayNode getAllLinksToImages() throws CreatureImageExcaption, UnsupportedFunctionalityException{
		return imageService.getAllImages();
	}
	
	@RequestMapping( value = "/images/upload", method = RequestMethod.POST )
	public @ResponseBody void uploadNewImage(
			@RequestParam("UIN") Long UIN,
			@RequestParam("module") String module,
			@RequestParam("file") MultipartFile file) throws CreatureImageExcaption, UnsupportedFunctionalityException {
		// Only a DM may upload. imageService stores the bytes under the given module, the returned
		// image ID is set on the creature's template, and updateDM pushes the change. An empty
		// file, or an IOException while reading it, becomes CreatureImageExcaption; a non-DM gets
		// UnsupportedFunctionalityException.
		if(abstractApp instanceof DM){
			if (!file.isEmpty()) {
				
				try {
					byte[] bytes = file.getBytes();
							
					//uploads image to server and returns image_ID for further use; 
					short iamgeId = imageService.uploadImage(bytes, file.getOriginalFilename(), module);
					AbstractCreatureInPlay creatureInPlay = creatureService.findInPlayByUIN(UIN);
					//set new image
					creatureInPlay.getTemplate().setImageID(iamgeId);
					
					creatureService.updateDM(creatureInPlay);
				} catch (IOException e) {
					throw new CreatureImageExcaption("Error when uploading image!");
				}
			} else throw new CreatureImageExcaption("Empty file!");
		}
		else throw new UnsupportedFunctionalityException();

      
	}
	
	//ADD TO GAMELOG REQUESTS
	
	//note: on success should return to client nothing
	@RequestMapping( value = "/gamelog/{UIN}/add", method = RequestMethod.POST)
	public @ResponseBody void addToGamelog(@PathVariable Long UIN, @RequestBody JsonNode root) throws IncorrectJSONException, UnsupportedFunctionalityException{
		//find creature
		CreatureReference ctr = new CreatureReference(UIN, abstractApp);
		//check is operation permitted
		if(ctr.existsInGame() && creatureService.checkOwnership(ctr.ctr()))
			gameLogService.addToGamelog(root, ctr.ctr());
		else
			throw new UnsupportedFunctionalityException("You are not own this creature!");
	}
	
	@RequestMapping( value = "/gamelog/add", method = RequestMethod.POST)
	public @ResponseBody void addToGamelog(@RequestBody JsonNode root) throws IncorrectJSONException, UnsupportedFunctionalityException{
			// Unlike the UIN variant above, this passes only the JSON to the service, with no
			// creature lookup or ownership check.
			gameLogService.addToGamelog(root);
	}

	/**
	 * Returns the app as a DM, or null when it is not one. requestGameState and requestBroadcast
	 * treat null as a reason to return at once.
	 */
	public DM accessDM(){
		if (abstractApp instanceof DM)
			return (DM)abstractApp;
		
		//not running as DM
		return null;
	}
	
	@RequestMapping(value = "/method/{var}", method = RequestMethod.GET)
	public @ResponseBody void methodTemplate(@PathVariable String var, @RequestParam("param") Object param, @RequestBody JsonNode root) {
		accessDM();
	}
	
	@RequestMapping(value = "/getRaceDropdownData", method = RequestMethod.GET)
	public @ResponseBody List getDropdown() {
		String NAMES[] = new String[0];
		try {
			// Reads the type names reflectively by field path. On any failure the stack trace is
			// printed and an empty list is returned.
			NAMES = (String[])Rules.getInstance().getFieldValue("Rules.Type.NAMES");
		} catch(Exception e) {
			e.printStackTrace();
		}
		return Arrays.asList(NAMES);
	}
	
	@RequestMapping(value = "/getSkillsData", method = RequestMethod.GET)
	public @ResponseBody List getSkills() {
		return Arrays.asList(abstractApp.accessBinder_Skill().accessSkills());
	}
	
	
	/**
	 * Converter used by requestGameState to turn the built game model into JSON.
	 */
	private JSONManager jsonManager = new JSONManager();
	
	//JSON TESTING
	@RequestMapping(value = "/requestGameState", method = RequestMethod.GET)
	public @ResponseBody void requestGameState(@RequestParam("username") Object username) {
		DM dm = accessDM();
		if (dm == null)
			return;
		
		// A null key takes the DM branch below. Otherwise the key selects the player's channel
		// box, which supplies that player's visible creatures.
		ConnectionToClient.ClientKey key = dm.accessClientKey((String)username);

		String json = "";
		
		try {
			
			if (key == null) {
				//likely means we are selecting DM, so send everything as-is
				GenericCreatureModel current = dm.accessGame().accessCurrentCreature();
				// The DM view passes this empty list where a player's view passes the creature
				// UINs that player's game-and-map channel reports as visible on the map. The other
				// arguments are the same in both branches.
				List<Long> empty = new ArrayList<Long>();
				PublicGameModel game = new PublicGameModel(
						dm.accessGame().isInInit(),
						dm.accessGame().getActives(),
						dm.accessGame().getPassives(),
						current,
						dm.accessMapView().accessState().getFocus(),
						dm.accessGame().accessCurrentRound(),
						dm.accessTime().formatTime(),
						dm.accessCustomDefense(),
						dm.accessUnits(),
						dm.accessCountDiagonalAsExtra(),
						dm.accessParticipants().move(),
						dm.isRotatePic(),
						dm.isRotateArrow(),
						dm.isRotateInverted(),
						empty,
						(AdditionalRules) ObjectLibrary.deepCloneUsingSerialization(dm.getAdditionalRules()),
						null,
						dm.accessGameSystem(),
						dm.isPaused());
				
				json = jsonManager.convertObjectToJSON(PublicGameModel.class, game);
			} else {
				//non-DM, trim the info to match specific channels
				GenericCreatureModel current = dm.accessGame().accessCurrentCreature();
				PublicGameModel game = new PublicGameModel(
						dm.accessGame().isInInit(),
						dm.accessGame().getActives(),
						dm.accessGame().getPassives(),
						current,
						dm.accessMapView().accessState().getFocus(),
						dm.accessGame().accessCurrentRound(),
						dm.accessTime().formatTime(),
						dm.accessCustomDefense(),
						dm.accessUnits(),
						dm.accessCountDiagonalAsExtra(),
						dm.accessParticipants().move(),
						dm.isRotatePic(),
						dm.isRotateArrow(),
						dm.isRotateInverted(),
						dm.accessChannels().accessChannelBox(key).accessChannel_GameAndMap().resolveCreatureUINsVisibleOnMap((String)username),
						(AdditionalRules) ObjectLibrary.deepCloneUsingSerialization(dm.getAdditionalRules()),
						null,
						dm.accessGameSystem(),
						dm.isPaused());
				
				json = jsonManager.convertObjectToJSON(PublicGameModel.class, game);
			}
		} catch (Exception e) {
			System.out.println("FAILED: " + e.getMessage());
			e.printStackTrace();
		}

		// The JSON is only printed to standard output; the HTTP response has no body.
		System.out.println("SUCCESS: JSON " + json);
	}

	@RequestMapping(value = "/requestBroadcast/{username}", method = RequestMethod.GET)
	public @ResponseBody
	void requestBroadcast(@PathVariable String username, @RequestParam("center") boolean center) {
		DM dm = accessDM();
		if (dm == null)
			return;
		
		// Reached only when running as DM. Raises a broadcast-to-player decision carrying the
		// center flag, with 1500 as the second argument to demandDecision.
		dm.demandDecision(new DecisionVC_BroadcastToPlayer(dm, center), 1500);
	}
}
