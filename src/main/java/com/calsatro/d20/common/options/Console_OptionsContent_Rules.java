/*
 * Builds the "Rules" options tab as a vertical stack of sections inside a vertically scrolling
 * pane. The print template picker, the tracked-pools field and the fast-skills area are built
 * here. The other sections come from abstract builders that subclasses must supply. Edits go
 * straight into the application's preferences, which are saved after every change. The template
 * combo is created inside buildContent, so its change listener works only after that call.
 */
package com.calsatro.d20.common.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

 public abstract class Console_OptionsContent_Rules extends TabbedStackContent {
	 protected static final String TXT_UNITS_ARE = "Units are ";
	
		public static final String TXT_DIAG_IS_1_5 = "Diagonal counts as 1.5";
		public static final String TXT_DIAG_IS_1 = "Diagonal counts as 1";
		public static final String TXT_ENFORCE_MAP_BOUNDS = "Map boundaries limit movement";
		
		protected static final String TXT_BASE_DICE = "System event dice are ";
		
		protected static final String TXT_MODIFIER_OVERRIDE  = "Override stat modifier type ";
		protected static final String TXT_SYSTEM_IS = "* Game System is ";
		protected static final String TXT_POWER_ATTACK = "Power Attack is";
		protected static final String TXT_CRITICAL_DAMAGE_RULE  = "Critical Damage is";
		protected static final String TXT_DEATH_CONDITION = "Death condition is";
		
		protected static final String TXT_TRACKED_POOL_NAMES  = "Show usage overlays for these traits (Comma separated list)";
	
		public static final String[] DIAG_MODES = {TXT_DIAG_IS_1_5, TXT_DIAG_IS_1};
		
		/**
		 * Filled by the static block below with "1" through "5".
		 */
		public static final String[] UNIT_RESOLUTION;
		
		static {
			List<String> unitRez = new ArrayList<>();
			
			for(int i=1; i<=5; i++)
				unitRez.add(String.valueOf(i));
			
			UNIT_RESOLUTION = unitRez.toArray(new String[]{});
		}
		
		protected static final String TXT_TORG_DICE = "Use Torg Dice ";
		protected static final String TXT_CHARACTERSHEET_VIEW = "* Creature sheet ";
		protected static final String TXT_SAVES_TYPE = "* Saves style ";
		protected static final String TXT_ATTACK_TYPE = "* Attack style ";
		protected static final String TXT_SKILL_TYPE = "* Skill style ";
		protected static final String TXT_SPELL_SLOTS = "* Spell style ";
		protected static final String TXT_DEATH_SAVES = "Show death saves ";
		protected static final String TXT_INSPRIRATION = "Show inspiration ";
		protected static final String TXT_FORCE_BONUS_SPELLS = "Force bonus spells ";
		protected static final String TXT_USE_SAVES_AS_AC = "Use saves as AC ";
		protected static final String TXT_PSA = "NOTICE:";
		
		public static final String KEY = "creature_print_tmpl";

		public static final String TEMPLATE_PATH = "res/templates/print";

	
		private final AbstractApp _app;

		public Console_OptionsContent_Rules(AbstractApp app) {
			this._app = app;
		}

		@Override
		public String getName() {
			return "Rules";
		}

		@Override
		public JComponent buildContent() {
			// Sections are added top to bottom in the order shown, with 4-pixel gaps between them
			// and an 8-pixel gap after the additional rules.
			Box box = Box.createVerticalBox();
			{
				box.add(Box.createVerticalStrut(4));
			}
			
			{
				box.add(buildContent_UnitsAndMeasure());
				box.add(Box.createVerticalStrut(4));
			}
			
			{
				// A GridLayout with 0 rows and 1 column adds a row for each child and stretches it
				// to the full width.
				JComponent areaStack = LAF.Area.clear(new GridLayout(0, 1));
				{
					areaStack.add(buildContent_MapBoundaries());
				}
				box.add(areaStack);
				box.add(Box.createVerticalStrut(4));
			}
			
			{
				
				box.add(buildContent_RulesOverrides());
				box.add(Box.createVerticalStrut(4));
			}
			
			{
				
				box.add(buildContent_AdditionalRules());
				box.add(Box.createVerticalStrut(8));
			}
			
			{
				FastSkillsArea fsk = new FastSkillsArea(_app);
				box.add(fsk);
				box.add(Box.createVerticalStrut(4));	
			}
			
			{
				
				box.add(buildContent_PrintOptions());
				box.add(Box.createVerticalStrut(4));
			}
			
			{
				
				box.add(buildContent_CustomSheetURL());
				box.add(Box.createVerticalStrut(4));
			}
			
			{
				
				box.add(buildContent_CustomRollerURL());
				box.add(Box.createVerticalStrut(4));
			}
			
			{
				
				box.add(buildContent_CustomCardsURL());
				box.add(Box.createVerticalStrut(4));
			}
			
			{
				
				box.add(buildContent_RPC());
				box.add(Box.createVerticalStrut(4));
			}
			{
				
				box.add(buildContent_TrackePools());
			}
			
			box.setBorder(D20LF.Brdr.padded(0, 4, 0, 6));
			// Horizontal scrolling is disabled, so every section must fit the pane's width; the
			// vertical bar appears only when the stack is too tall.
			JScrollPane sPane = LAF.Area.sPane(
					PanelFactory.newHuggingPanelN(box), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			sPane.setBorder(null);
			return sPane;
		}

		/**
		 * Assigned in buildContent_PrintOptions and read by PrintTemplateChanger when the
		 * selection changes.
		 */
		private JComboBox _comboPrintTemplates;
		
		private JComponent buildContent_PrintOptions() {
		    
			// If no templates are found, the combo starts empty.
			_comboPrintTemplates = D20LF.Spcl.combo(getAvailableTemplates().toArray());		    
			_comboPrintTemplates.addActionListener(new PrintTemplateChanger());
			
			JComponent area = D20LF.Pnl.labeled("Print Template ", _comboPrintTemplates);
			return area;
		}
		
		private JComponent buildContent_TrackePools() {
			// The stored "trackedPools" value is cast to String, so a non-String value there
			// throws ClassCastException.
			JTextField trackedPools = D20LF.T.field((String)_app.accessPreferences().accessObject("trackedPools"), D20LF.F.common().getSize());
			// Every document change stores the whole text and saves the preferences, so typing
			// "abc" triggers three saves.
			trackedPools.getDocument().addDocumentListener(new DocumentListener() {				
				@Override
				public void removeUpdate(DocumentEvent e) {
					_app.accessPreferences().assignObject("trackedPools", trackedPools.getText());
					_app.savePreferences();					
				}				
				@Override
				public void insertUpdate(DocumentEvent e) {
					_app.accessPreferences().assignObject("trackedPools", trackedPools.getText());
					_app.savePreferences();					
				}				
				@Override
				public void changedUpdate(DocumentEvent e) {
					_app.accessPreferences().assignObject("trackedPools", trackedPools.getText());
					_app.savePreferences();					
				}
			});
		    
		    JComponent area = D20LF.Pnl.labeledAbove(D20LF.L.labelCommon(TXT_TRACKED_POOL_NAMES, D20LF.L.ffCOMMON), trackedPools);
		    return area;
		}

		private class PrintTemplateChanger implements ActionListener {
			   public void actionPerformed(ActionEvent ae)
			   {
			   	// The stored value is the plain file name as listed, for example "basic.html", not
			   	// a full path.
			   	String item = _comboPrintTemplates.getSelectedItem().toString();
			   	
				D20PreferencesModel prefs2 = _app.accessPreferences();
		        prefs2.assignObject(KEY, item);
		        _app.savePreferences();
		        
		        LoggingManager.info(PrintTemplateChanger.class, "Changed creature print template to " + item + ".");
			   }
		}
		
		/**
		 * Collects the names of ".html" files directly inside TEMPLATE_PATH, which is resolved
		 * against the process's working directory. A missing directory is logged as severe, but
		 * the method still returns an empty list.
		 */
		private ArrayList<String> getAvailableTemplates() {
		    ArrayList<String> list = new ArrayList<String>();

		    File dir = new File(TEMPLATE_PATH);
		    if(dir.exists() == false || dir.isDirectory() == false) {
		    	LoggingManager.severe(Console_OptionsContent_Rules.class, 
			    "Missing creature print template directory.");
		    }
		    // File.list returns null when the path is missing or is not a directory, so this guard
		    // skips the loop in those cases. Names come back in no guaranteed order.
		    if(dir != null && dir.list() != null)
			for(String name : dir.list())
			    if(name.endsWith(".html"))
				list.add(name);

		    return list;
		}
		
		/**
		 * Each of these abstract builders is called once per buildContent call, and its result is
		 * placed at a fixed position in the stack.
		 */
		protected abstract JComponent buildContent_CustomSheetURL();
		
		protected abstract JComponent buildContent_CustomRollerURL();
		
		protected abstract JComponent buildContent_CustomCardsURL();
		
		protected abstract JComponent buildContent_RPC();
		
		
		protected abstract JComponent buildContent_UnitsAndMeasure();
		
		protected abstract JComponent buildContent_MapBoundaries();
		
		protected abstract JComponent buildContent_RulesOverrides();
		
		protected abstract JComponent buildContent_AdditionalRules();

	}
