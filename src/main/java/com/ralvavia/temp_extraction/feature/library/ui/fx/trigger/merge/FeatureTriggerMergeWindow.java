/*
 * Builds a tabbed window for importing legacy content, and on OK stores and archives whatever the
 * user ticked. The constructor loads content grouped under "Trait", "Item",
 * "CreatureClassTemplate" and "Spell". initPanels makes a merge panel and tab for each group that
 * needs one, and the window is shown only if at least one panel exists. saveLogic runs SyncAllTask
 * behind a BlockerRegion. That task adds each panel's selection to its library, archives the
 * selections under the same keys and then closes the window.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.trigger.merge;

import com.ralvavia.temp_extraction.feature.library.ui.fx.creatureclasstemplate.merge.CreatureClassTemplateMergePanel;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.util.file.RulesLibraryResourceLoader;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.BlockerTask;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.window.FXOkCancelWindowTemplate;
import com.evrenix.jfx.window.JFXDialog;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

public class FeatureTriggerMergeWindow extends FXOkCancelWindowTemplate {

	/**
	 * Lets the inner task and its lambdas reach this window; it is the same object as
	 * FeatureTriggerMergeWindow.this.
	 */
	private final FeatureTriggerMergeWindow instance = this;

	private TabPane tabPane;
	
	private BlockerRegion _blocker;
	
	private RulesLibraryResourceLoader resourceLoader;
	
	private DM dm; 	
	
	private FeatureTriggerMergePanel	panelTraits;
	private FeatureTriggerMergePanel	panelItems;
	private FeatureMergePanel			panelSpells;
	private CreatureClassTemplateMergePanel	panelCreatures;	
	
	
	
	public FeatureTriggerMergeWindow(DM dm){
		this.resourceLoader = new RulesLibraryResourceLoader(dm);
		this.dm = dm;
		// When initPanels builds no panel, the window gets no content and is not shown.
		if(initPanels()){
			BorderPane borderPane = JFXLAF.Pn.borderPane();
			
			borderPane.setCenter(tabPane);			
			this.setContent(borderPane);
			this.setTitle("Import legacy content"); 	
			this.setHeight(600);
			this.setWidth(300);
			
			// The blocker that SyncAllTask binds to is built around the content, and it exists
			// only when the window was shown.
			_blocker = new BlockerRegion(content);
			show();
		}		
	}
	
	private boolean initPanels(){
		
		
		// The keys read below are the same ones SyncAllTask uses when archiving selections.
		Map<String, List> map = this.resourceLoader.loadResources();
		
		tabPane = JFXLAF.Tabs.defaultStyle();	
		
		//Traits
		if(map.get("Trait")!=null && map.get("Trait").size()>0){
			// Trait, spell and creature panels get the ManuallySpecified path under the campaign's
			// resource folder, while the item panel gets the item catalog file.
			String manualySpecified = dm.accessCampaign().getRES().getAbsolutePath()+File.separator+("ManuallySpecified");
			
			this.panelTraits = new FeatureTriggerMergePanel(manualySpecified);
			Tab traits = new Tab("Traits");  
			Node node = this.panelTraits.build((List<FeatureTrigger>)map.get("Trait"), dm.accessFeatureTriggerLibrary().getFeatureTriggers("Trait"));
			
			traits.setContent(node);                    
			tabPane.getTabs().add(traits);
		}
		
		//Items
		if(map.get("Item")!=null && map.get("Item").size()>0){
			Tab items = new Tab("Items");	
			String stored = dm.accessCampaignConcrete().getItemCatalogFile().getAbsolutePath();	
			this.panelItems = new FeatureTriggerMergePanel(stored);
			items.setContent(this.panelItems.build((List<FeatureTrigger>)map.get("Item"), dm.accessFeatureTriggerLibrary().getFeatureTriggers("Item")) );               
			tabPane.getTabs().add(items);
		}
		
		//CreatureClassTemplate
		if(map.get("CreatureClassTemplate")!=null && map.get("CreatureClassTemplate").size()>0){
			// The creature tab lists the binder's templates rather than the loaded group, which
			// here only decides whether the tab is considered; every binder template is enabled
			// first.
			List<CreatureClassTemplate> binder = dm.accessBinder_CreatureClass().getFullCreatureClassTemplateArrayList();
			
			for(CreatureClassTemplate cts : binder) {
				cts.setEnabled(true);
				}			
			
			
			List<CreatureClassTemplate> library = dm.accessCreatureClassTemplateLibrary().getCreatureClassTemplates();

			// Counts binder templates with a case-insensitive name match in the library. Each
			// binder template adds at most 1.
			int found = 0;
			for(int b=0; b<binder.size();b++) {
				for(int l=0; l<library.size();l++) {
					if(binder.get(b).getName().equalsIgnoreCase(library.get(l).getName())) {
						found++;
						break;}					
				}					
			}
			
			// The tab is added only while some binder template lacks a library match. With 3
			// binder templates and 2 matches, 2 < 3 adds it; with all 3 matched it is skipped; an
			// empty binder gives found 0, so the tab is added.
			if(found==0 || found<binder.size()) {				
			
				String manuallySpecified = dm.accessCampaign().getRES().getAbsolutePath()+File.separator+("ManuallySpecified");

				this.panelCreatures = new CreatureClassTemplateMergePanel(manuallySpecified);
				Tab creatures = new Tab("Creature & Class Templates");  
				
				Node node = this.panelCreatures.build(binder, 
						dm.accessCreatureClassTemplateLibrary().getCreatureClassTemplates());
				
				if(node==null) {
					// With no node the field is cleared, so the creature panel is left out of
					// SyncAllTask and out of the check at the end of this method.
					panelCreatures=null;
				} else {
					creatures.setContent(node);                    
					tabPane.getTabs().add(creatures);
					}
				
			}
			
			}					
		
		//Spells 
		if(map.get("Spell")!=null && map.get("Spell").size()>0){
			
			String manuallySpecified = dm.accessCampaign().getRES().getAbsolutePath()+File.separator+("ManuallySpecified");
			
			
			this.panelSpells = new FeatureMergePanel(manuallySpecified);
			
			Tab spells = new Tab("Spells");  			

			Node node = this.panelSpells.build((List<FeatureBehavior>)map.get("Spell"), dm.accessFeatureBehaviorLibrary().getFeatureBehaviorList());
			spells.setContent(node);                    
			tabPane.getTabs().add(spells);
		}	
		
		
		// Runs whether or not any tab was built; the save repeats the sync with true after
		// storing.
		dm.accessCreatureClassTemplateLibrary().syncToCreatureClassBinder(false);		
		
		if(panelItems==null && panelTraits== null && panelSpells==null && panelCreatures ==null) {
			return false;
		} else {
			return true;
				}
	}	
	
	@Override
	protected void saveLogic() {		
		// The buttons stay disabled while the task runs; only the UserVisibleException path turns
		// them back on.
		setDisableButtons(true);		
		_blocker.bindTo(new SyncAllTask());
	}	
	
	private class SyncAllTask extends BlockerTask {

		@Override
		protected void performTask() {
			try {
				// Rules consoles are blocked for the whole save, and the finally clause unblocks
				// them whichever way the task ends.
				dm.blockRulesConsoles();
				// Selections are collected only for panels that exist, under the same keys as the
				// loaded groups. They are handed to the resource loader in one archive call after
				// every library is updated.
				Map<String, List> archmap = new HashMap<>();
				
				if(panelItems!=null) {
					List<FeatureTrigger> selectedItems = panelItems.getSelected();
					archmap.put("Item", selectedItems);
					dm.accessFeatureTriggerLibrary().addToStorage(selectedItems);									
				}
				
				if(panelTraits!=null) {
					List<FeatureTrigger> selectedTraits = panelTraits.getSelected();
					archmap.put("Trait", selectedTraits);
					dm.accessFeatureTriggerLibrary().addToStorage(selectedTraits);									
				}
				
				if(panelSpells!=null){
					List<FeatureBehavior> selectedItems = panelSpells.getSelected();
					archmap.put("Spell", selectedItems);
					
					dm.accessFeatureBehaviorLibrary().addToStorage(selectedItems);
				}
				
				if(panelCreatures!=null) {
					List<CreatureClassTemplate> selectedItems = panelCreatures.getSelected();							
					archmap.put("CreatureClassTemplate", selectedItems);							
					// Creature templates are marked dirty before they go into the library.
					selectedItems.forEach(c-> c.isDirty(true));						
					dm.accessCreatureClassTemplateLibrary().addToStorage(selectedItems);							
					}
				
				resourceLoader.archive(archmap);
				
				// The template library is synced to the binder only after the templates are stored
				// and archived.
				dm.accessCreatureClassTemplateLibrary().syncToCreatureClassBinder(true);
					
				
				dm.refreshRulesConsoles();
				// runSafe hands the close to the JavaFX thread.
				JFXThread.runSafe(() -> instance.closeWindow());
			} 
			catch (UserVisibleException e) {
				// A UserVisibleException skips every later step, including the close. The
				// buttons are enabled again.
				JFXThread.runSafe(() -> instance.setDisableButtons(false));
				JFXDialog.error(tabPane, e.getMessage(), e);
			}
			finally {
				dm.removeBlockRulesConsoles();
			}
		}
		
	}
	
}
