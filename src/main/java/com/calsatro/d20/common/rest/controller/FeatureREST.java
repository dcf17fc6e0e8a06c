/*
 * Exposes creature feature data over HTTP through Spring MVC. It returns a creature template as
 * JSON, lists visible creature names, applies JSON edits to a creature and answers change-polling
 * requests. Lookups, ownership checks and DM or PC updates go through CreatureService, and JSON
 * conversion goes through the autowired converter and updater. The AbstractApp given to
 * setAbstractApp chooses the DM or PC path in update and is passed to CreatureReference in
 * findByUIN. Change polling compares a client timestamp with the time held in
 * CreatureChangesStorage.
 */
package com.calsatro.d20.common.rest.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.CreatureReference;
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
import com.calsatro.d20.dm.DM;

import java.sql.Timestamp;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@Controller
@EnableWebMvc
public class FeatureREST {

    private static final Logger logger = Logger.getLogger(FeatureREST.class);
    @Autowired
    private GameLogService gameLogService;
    @Autowired
    private CreatureService creatureService;
    @Autowired(required = true)
    private ImageService imageService;
    @Autowired
    private AdditionalDataService dataService;
    @Autowired(required = true)
    private CreatureTemplateJSONUpdater creatureTemplateJSONUpdater;
    @Autowired(required = true)
    private CreatureTemplateToJSONConverter creatureTemplateToJSONConverter;
    /**
     * Not injected by Spring; it is assigned only through setAbstractApp, and both update and
     * findByUIN read it.
     */
    private AbstractApp abstractApp;

    public void setAbstractApp(AbstractApp abstractApp) {
        this.abstractApp = abstractApp;
    }

    /**
     * The ownership check comes first, and a non-owner gets UnsupportedFunctionalityException.
     * Only a DM app applies the JSON to the live template and pushes it with updateDM. Other apps
     * apply it to a clone and submit that to the DM with updatePC.
     */
    @RequestMapping(value = "/feature/update/{UIN}", method = RequestMethod.POST)
    public @ResponseBody
    void update(@PathVariable Long UIN, @RequestBody JsonNode root) throws IncorrectJSONException, UnsupportedFunctionalityException {
        AbstractCreatureInPlay creatureInPlay = creatureService.findInPlayByUIN(UIN);
        if (creatureService.checkOwnership(creatureInPlay)) {
            if (abstractApp instanceof DM) {
                creatureTemplateJSONUpdater.update(creatureInPlay.getTemplate(), root);
                creatureService.updateDM(creatureInPlay);
            } else {
                AbstractCreatureInPlay clone = creatureInPlay.clone();
                creatureTemplateJSONUpdater.update(clone.getTemplate(), root);
                // The edited clone, not creatureInPlay, is what updatePC receives together with
                // the UIN.
                creatureService.updatePC(UIN, clone);
            }
        } else {
            throw new UnsupportedFunctionalityException("You are not own this creature!");
        }
    }

    @RequestMapping(value = "/feature/find/{UIN}", method = RequestMethod.GET)
    public @ResponseBody
    JsonNode findByUIN(@PathVariable Long UIN) throws CreatureNotFoundException, CreatureImageExcaption, IncorrectJSONException, UnsupportedFunctionalityException {
        CreatureReference ctr = new CreatureReference(UIN, abstractApp);
        // The full template is returned only when the creature exists in the game and the
        // ownership check passes. Transient references are restored first so the converter sees a
        // complete template.
        if (ctr.existsInGame() && creatureService.checkOwnership(ctr.ctr())) {
            ctr.template().restoreTransientReferences(abstractApp);
            return creatureTemplateToJSONConverter.toJSON(ctr.template(), UIN);
        }
        //return limited info if creature not available

        return creatureTemplateToJSONConverter.toJSON(ctr.template(), UIN, JSONConstants.basicCreatureInfoFields);
    }

    @RequestMapping(value="/feature/list", method = RequestMethod.GET)
    public @ResponseBody
    JsonNode findAll() {
        return creatureService.getAllVisibleCreaturesNames();
    }

    @RequestMapping(value="/feature/update/check/{UIN}", method = RequestMethod.GET, produces = "application/json")
    public  @ResponseBody
    Boolean checkUpdates(@PathVariable Long UIN, @RequestParam("lastupdate") Long lastUpdateMils){
        // Returns true only when the client's time is strictly earlier than the last recorded
        // change. For example, lastupdate 1000 against a modification at 1500 gives true, and
        // equal times give false.
        Timestamp lastModification = CreatureChangesStorage.getInstance().getLastModificationTime(UIN);
        Timestamp lastUpdate = new Timestamp(lastUpdateMils);
        if (lastUpdate.before(lastModification)) return  true;
        else return false;
    }
}
