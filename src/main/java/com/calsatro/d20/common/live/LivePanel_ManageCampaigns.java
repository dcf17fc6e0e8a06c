/*
 * Lets the judge list, create, delete and activate campaigns, each of which is a subdirectory of
 * the campaign folder, and edit the SRD option of the selected one. initialize loads the
 * remembered active campaign, scans the folder and locates SRD plugins. Then, through
 * SwingSafe.runWait, it builds the options area, fills the table and reselects the remembered
 * campaign. A settled table selection enables OK and Delete and reloads _campaign and _options,
 * which the SRD chooser listener and the root button then use. Activating writes the selected
 * campaign into the memory file and returns to the parent panel, handing it _campaign.
 */
package com.calsatro.d20.common.live;

import com.ralvavia.plugin.api.srd.SRDPlugin;
import com.calsatro.common.FileLibrary;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.srd.SRDChooser;
import com.calsatro.d20.common.srd.SRDLocator;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.options.CampaignOptions;
import com.calsatro.d20.laf.BlockerControl;
import com.evrenix.jfx.thread.MinPause;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.KeyPressedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

final class LivePanel_ManageCampaigns extends LivePanel_Abstract {

	private static final Logger lg = Logger.getLogger(LivePanel_ManageCampaigns.class);
	
	/**
	 * The panel this one returns to in backToJudgeLaunch, which also passes it the current
	 * _campaign.
	 */
	private final LivePanel_LaunchJudge _parent;
	private LivePanelOKCancelConstruct _construct;
	private MultiSortTable _table;
	private CampaignTableModel _tableModel;
	private JButton _buttonDelete;
	/**
	 * Uses the default pattern and locale, and is used only by formatDate for the Last Active
	 * column.
	 */
	private final SimpleDateFormat _dateFormat;

	/**
	 * Created only later, by buildContent_Options during initialize, and then added into
	 * _areaOptions, which starts empty.
	 */
	private SRDChooser _srdChooser;
	private JComponent _areaOptions;
	
	/**
	 * Describe the selected row as last loaded by updateCampaignOptions; _campaign is also what
	 * the parent receives on Cancel or activation.
	 */
	private CampaignOptions _options;
	private CampaignBootstrap_DM _campaign;
	private List<String> _rules;

	/**
	 * Empty until initialize replaces it with the located plugins; it feeds both the chooser and
	 * the create dialog.
	 */
	private List<SRDPlugin> _srds;

	private JButton _buttonRoot;

	LivePanel_ManageCampaigns(LivePanel_LaunchJudge parent){
		_parent = parent;
		_dateFormat = new SimpleDateFormat();
		
		_options = null;
		_campaign = null;
		
		_rules = Rules.getInstance().getAvailableGameSystems(null);	
		_srds = Collections.<SRDPlugin>emptyList();
	}
	
	@Override
	protected JComponent buildContent() {
		_table = LAF.Table.common();
		_table.setModel(_tableModel = new CampaignTableModel());
		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
            public void valueChanged(ListSelectionEvent lse) {
				// Reacts only once the selection settles, so the options are not reloaded for
				// every intermediate row of a drag.
				if(!lse.getValueIsAdjusting()){
					boolean hasSelection = _table.getSelectedModelRow()!=-1;
					
					// OK and Delete are enabled exactly while some row is selected.
					_construct.setEnabledOK(hasSelection);
					_buttonDelete.setEnabled(hasSelection);
					
					updateCampaignOptions();
				}
	        }
		});
		_table.addMouseListener(new MouseAdapter() {
			@Override
            public void mouseReleased(MouseEvent me) {
				// A double-click presses the construct's OK, which was given
				// ActivateCampaignAction.
				if(me.getClickCount()==2)
					_construct.pressOK();
            }
		});
		_table.addKeyListener(new KeyPressedAdapter(){
			@Override
            public void pressedDelete() {
				// Routed through the button, so the Delete key does nothing while the button is
				// disabled.
				_buttonDelete.doClick();
            }
		});
		// Column 0 is the campaign name; the date column takes the remaining width.
		_table.getColumnModel().getColumn(0).setPreferredWidth(190);
		
		_areaOptions = LAF.Area.clear();
		
		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0,4));
		area.add(buildContent_Commands(), BorderLayout.NORTH);
		area.add(LAF.Area.sPane(_table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
		area.add(_areaOptions, BorderLayout.SOUTH);
		
		_construct = new LivePanelOKCancelConstruct("Manage Campaigns", area, new ActivateCampaignAction(), new CancelAction(), new LivePanelOKCancelConstruct.MaxRealEstateControl());
		// No row is selected yet, so OK starts disabled.
		_construct.setEnabledOK(false);
		
		return _construct;
	}
	
	/**
	 * Reloads the options of the selected row into the chooser. A load failure is only logged, so
	 * the chooser keeps its previous value but is disabled.
	 */
	private void updateCampaignOptions(){
		boolean active = hasActiveCampaign();
		
		if(active)
			try{
				_campaign = resolveActiveCampaign();
				// _campaign is assigned before the options load, so if loading fails _campaign
				// already names the new row while _options still holds the previous row's options.
				_options = CampaignOptions.load(_campaign);
				_srdChooser.update(Optional.ofNullable(_options.getSRD()));
			}catch(Exception e){
				lg.error("Failed to resolve active campaign",e);
				active = false;
			}
		else{
			_campaign = null;
			_srdChooser.update(null);
		}
		
		// The chooser and the root button are usable only while a row is selected and loaded.
		_srdChooser.pokeEnabled(active);
		_buttonRoot.setEnabled(active);
	}
	
	private JComponent buildContent_Options(List<SRDPlugin> srds){
		_srdChooser = new SRDChooser(srds);
		_srdChooser.addChangeListener(new ChangeListener(){
			@Override
			public void stateChanged(ChangeEvent ce) {
				// Each chooser change is written into _options and saved straight away in the
				// background.
				_options.setSRD(_srdChooser.peekSelectedSRD());	
				writeOptions();
			}
		});
		
		// The supplier reads _campaign only when clicked, so the button opens whichever campaign
		// is loaded at that moment.
		_buttonRoot = CampaignBootstrap_DM.buildOpenRootButton(()->_campaign.getRoot());
		_buttonRoot.setEnabled(false);
		
		JPanel area = LAF.Area.clear(2,0);
		area.add(_srdChooser.buildView(), BorderLayout.CENTER);
		area.add(_buttonRoot, BorderLayout.EAST);
		
		return area;
	}
	
	private void writeOptions() {
		// Its constructor starts the worker thread, so creating an instance is all that is needed
		// to trigger a save.
		class WriteOptionsLogic extends BlockerControl{
			
			WriteOptionsLogic(){
				super(WriteOptionsLogic.class, "Please wait...", accessWRP().accessBlockable());
				startThread();
			}
			
			@Override
			protected void work() {
				try {
					// Saves whatever _options and _campaign hold when the worker runs, not when
					// the change was made.
					_options.save(_campaign);
				} catch (UserVisibleException uve) {
					D20LF.Dlg.showError(accessContent(), uve);
				}
			}
			
		};
		
		new WriteOptionsLogic();
	}

	private class ImportCampaignAction extends AbstractAction{
		private ImportCampaignAction(){
			super("Import");
			putValue(SHORT_DESCRIPTION, "Imports an exported Campaign.");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
		}
	}
	
	private class ImportCampaignLogic extends BlockerControl{
		
		private final CampaignBootstrap_DM _activeCampaign;
		ImportCampaignLogic(CampaignBootstrap_DM activeCampaign){
			super(ExportCampaignLogic.class, "Importing Campaign...", accessWRP().accessBlockable());
			_activeCampaign = activeCampaign;
			setBlockDelay(0);
			startThread();
		}
		
		@Override
		protected void work() {
		}
	}
	
	private class ExportCampaignAction extends AbstractAction{
		private ExportCampaignAction(){
			super("Export");
			putValue(SHORT_DESCRIPTION, "Exports an existing Campaign.");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				CampaignBootstrap_DM activeCampaign = resolveActiveCampaign();
				
				String msg = "You have selected to export the Campaign:\n\n"+activeCampaign+"\n\nThe campaign will not be removed from this instance of D20PRO. Begin?";
				
				if (D20LF.Dlg.showConfirmation(accessContent(), msg))
					new ExportCampaignLogic(activeCampaign);

			} catch (UserVisibleException uve) {
				D20LF.Dlg.showError(accessContent(), uve);
			}
		}
	}
	
	private class ExportCampaignLogic extends BlockerControl{
		
		private final CampaignBootstrap_DM _activeCampaign;
		ExportCampaignLogic(CampaignBootstrap_DM activeCampaign){
			super(ExportCampaignLogic.class, "Exporting Campaign...", accessWRP().accessBlockable());
			_activeCampaign = activeCampaign;
			setBlockDelay(0);
			startThread();
		}
		
		@Override
		protected void work() {
		}
	}

	private class CreateCampaignAction extends AbstractAction{
		private CreateCampaignAction(){
			super("Create");
			putValue(SHORT_DESCRIPTION, "Creates a brand new Campaign.");
		}
		
		@Override
        public void actionPerformed(ActionEvent e) {
			// The dialog is offered the same SRD plugins that initialize located.
			CreateCampaignWRP wrp = new CreateCampaignWRP(_srds);
			wrp.showDialog(accessContent());
			
			if(!wrp.isCancelled())
				try {
					// Rescans the folder so the new campaign appears, selects it, then activates
					// it immediately without a further confirmation.
					List<CampaignBootstrap_DM> campaigns = findCampaigns();
					updateTable(campaigns);
					selectCampaign(wrp.peekCampaign());
					
					new ActivateCampaignLogic();
					
				} catch (UserVisibleException uve) {
					D20LF.Dlg.showError(accessContent(), uve);
				}
        }
		
	};
	
	/**
	 * Walks the model rows from last to first and selects the first one whose campaign is equal;
	 * if none matches, the selection is left unchanged.
	 */
	private void selectCampaign(CampaignBootstrap_DM campaign){
		List<CampaignTableModelRow> rows = _tableModel.accessList();
		int row = rows.size();
		
		while(row-->0)
			if(rows.get(row)._campaign.equals(campaign)){
				_table.setSelectedModelRow(row);
				return;
			}
	}
	
	private class CancelAction extends AbstractAction{
		private CancelAction(){
			putValue(SHORT_DESCRIPTION, "Cancel");
		}
		
		@Override
        public void actionPerformed(ActionEvent e) {
			backToJudgeLaunch();
        }
		
	}
	
	/**
	 * _campaign may be null here when nothing is selected; the parent receives it before the frame
	 * switches back to the parent panel.
	 */
	private void backToJudgeLaunch(){
		_parent.pokeActiveCampaign(_campaign);
		
		accessWRP().assignPanel(_parent);
	}

	private class ActivateCampaignAction extends AbstractAction{
		private ActivateCampaignAction(){
			String tooltip = "Activates the selected Campaign. If this button is disabled please select a Campaign, creating one if needed.";
			putValue(SHORT_DESCRIPTION, tooltip);
		}
		
		@Override
        public void actionPerformed(ActionEvent e) {
			new ActivateCampaignLogic();
        }
		
	}
	
	private class ActivateCampaignLogic extends BlockerControl {
		
		ActivateCampaignLogic(){
			super(ActivateCampaignLogic.class, "Activating Campaign...", accessWRP().accessBlockable());
			startThread();
		}
		
		protected void work() {
			try {
				CampaignBootstrap_DM campaign = resolveActiveCampaign();
				
				// Stores the selected campaign as the remembered one, which loadActiveCampaign
				// reads the next time this panel opens.
				CampaignManagementMemory memory = new CampaignManagementMemory(campaign);
				XML.toXML(memory, defineCampaignMemory());
				
				// The parent receives _campaign as loaded by the selection listener, not the local
				// campaign resolved above.
				backToJudgeLaunch();
				
			} catch (Exception e) {
				// Any failure, including having no selection, is shown as an error and the panel
				// stays open.
				D20LF.Dlg.showError(accessContent(), "Unable to activate Campaign", e);
			}
		}
		
	}
	
	private JComponent buildContent_Commands(){
		// Reuses the component from buildContent_South, switched to a centred flow layout with 2
		// pixel gaps.
		JComponent areaCommands = buildContent_South();
		areaCommands.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 0));
		
		areaCommands.add(LAF.Button.common(new CreateCampaignAction()));
		areaCommands.add(_buttonDelete = LAF.Button.common(new DeleteCampaignAction()));
		
		return areaCommands;
	}
	
	/**
	 * If judge/campaign.override is a file, the first line returned by readLinesFromFile names a
	 * base folder and the result is that folder's campaigns subfolder. For example, a line of
	 * D:\data gives D:/data/campaigns. An empty file, a missing file or any exception falls back
	 * to the relative judge/campaigns.
	 */
	public static File defineCampaignFolder(){
		try {
			File campaignOverrideFolder = new File("judge/campaign.override");
			if(campaignOverrideFolder.isFile()){
				String[] lines = FileLibrary.readLinesFromFile(campaignOverrideFolder, '#');
				if(lines.length>0){
					String override = lines[0].replace('\\', '/');//To support *nix folders, which treat backslash like any other file name valid character.
					File overridden = new File(override, "campaigns");
					LoggingManager.info(LivePanel_ManageCampaigns.class, "Campaign folder override: "+overridden.getAbsolutePath());
					
					// Ensures the overridden folder exists by way of a dummy child path inside it.
					FileLibrary.ensurePathExists(new File(overridden, "touch"));
					
					return overridden;
				}
			}
		} catch (Exception e) {
			LoggingManager.warn(LivePanel_ManageCampaigns.class, "Exception considering campaign override", e);
		}

		return new File("judge/campaigns");
	}
	
	/**
	 * The memory file lives inside the campaign folder, so an override moves it as well.
	 */
	private static File defineCampaignMemory(){
		return new File(defineCampaignFolder(), "campaignMemory.dat");
	}
	
	private List<CampaignBootstrap_DM> findCampaigns() throws UserVisibleException{
		try {
			List<CampaignBootstrap_DM> campaigns = new ArrayList<>();
			
			File file = defineCampaignFolder();
			FileLibrary.ensurePathExists(new File(file, "touch"));
			// Every subdirectory counts as a campaign except those named with the BetaBackup_
			// prefix; any failure is rethrown as a UserVisibleException.
			List<File> folders = FileLibrary.getDirectorySubdirectories(file);
			for(File folder : folders){
				if(folder.getName().startsWith("BetaBackup_")){
					//Skip it
				}else
					campaigns.add(new CampaignBootstrap_DM(folder));
			}
			
			return campaigns;
		} catch (Exception e) {
			throw new UserVisibleException("Failed to find Campaigns", e);
		}
	}

	@Override
	protected void initialize() {
		// Null when nothing is remembered or the remembered folder is invalid; in that case no row
		// is preselected.
		final CampaignBootstrap_DM activeCampaign = loadActiveCampaign();
		
		try{
			final List<CampaignBootstrap_DM> campaigns = findCampaigns();
			_srds = SRDLocator.locatePlugins();
			
			SwingSafe.runWait(new SafeRunnable("LivePanel_ManageCampaigns.initialize"){
				@Override
				protected void safeRun() {
					try{
						
						_areaOptions.add(buildContent_Options(_srds),BorderLayout.CENTER);
						
						updateTable(campaigns);
						if(null!=activeCampaign)
							selectCampaign(activeCampaign);
						updateCampaignOptions();
					}catch(UserVisibleException uve){
						D20LF.Dlg.showError(accessContent(), "Failed to update table", uve);
					}
				}
				
			});
		}catch(UserVisibleException uve){
			D20LF.Dlg.showError(accessContent(), uve);
			// If the scan fails, the error is shown and the panel returns to the parent straight
			// away.
			backToJudgeLaunch();
		}
	}
	
	private void updateTable(List<CampaignBootstrap_DM> campaigns) throws UserVisibleException{
		List<CampaignTableModelRow> rows = new ArrayList<>(campaigns.size());
		for(CampaignBootstrap_DM campaign: campaigns)
			rows.add(new CampaignTableModelRow(campaign));
		
		// Rows are sorted first and then swapped into the model's existing list in place, so the
		// model keeps the same list object.
		Collections.sort(rows, new CampaignTableModelRowComparator());
		
		List<CampaignTableModelRow> list = _tableModel.accessList();
		list.clear();
		list.addAll(rows);
		
		_tableModel.fireTableDataChanged();
	}
	
	/**
	 * Never throws: a missing memory file is logged and yields null, and an unreadable file or a
	 * remembered name that is not a directory is logged as a warning and also yields null.
	 */
	static CampaignBootstrap_DM loadActiveCampaign(){
		try{
			File file = defineCampaignMemory();
			if(!file.isFile()){
				LoggingManager.info(LivePanel_ManageCampaigns.class, "Memory file not present: "+file.getAbsolutePath());
				return null;
			}
			
			CampaignManagementMemory fromXML = (CampaignManagementMemory)XML.fromXML(file);
			File parent = defineCampaignFolder();
			
			File camp = new File(parent, fromXML.getActive());
			if(!camp.isDirectory())
				throw new IOException("Remembered active Campaign is not valid: "+camp.getAbsolutePath());
			
			return new CampaignBootstrap_DM(camp);
		}catch(Exception e){
			LoggingManager.warn(LivePanel_ManageCampaigns.class, "Failed to load determine campaign",e);
			return null;
		}
	}
	
	private class DeleteCampaignAction extends AbstractAction{
		
		DeleteCampaignAction(){
			super("Delete");
			// Starts disabled; the selection listener enables it once a row is picked.
			setEnabled(false);
		}
		
		@Override
        public void actionPerformed(ActionEvent ae) {
			try {
				CampaignBootstrap_DM activeCampaign = resolveActiveCampaign();
				
				String msg = "You are about to permanently delete the Campaign:\n"+activeCampaign+"\n\nThis action CANNOT be undone. Are you sure?";
				
				if (D20LF.Dlg.showConfirmation(accessContent(), msg))
					new DeleteCampaignLogic(activeCampaign);

			} catch (UserVisibleException uve) {
				D20LF.Dlg.showError(accessContent(), uve);
			}
        }
		
		private class DeleteCampaignLogic extends BlockerControl{
			
			private final CampaignBootstrap_DM _activeCampaign;
			
			DeleteCampaignLogic(CampaignBootstrap_DM activeCampaign){
				super(DeleteCampaignLogic.class, "Deleting Campaign...", accessWRP().accessBlockable());
				_activeCampaign = activeCampaign;
				
				setBlockDelay(0);
				startThread();
			}
			
			@Override
			protected void work() {
				try{
					File root = _activeCampaign.getRoot();
					
					MinPause paws = MinPause.quick();
					
					LoggingManager.info(LivePanel_ManageCampaigns.class, "Deleting Campaign: "+root.getAbsolutePath());
					FileLibrary.deleteEntireTree(root);

					paws.conclude();
					
					// The folder is rescanned on the worker thread, and the table update is posted
					// to the Swing event thread, where table models must be changed.
					final List<CampaignBootstrap_DM> campaigns = findCampaigns();

					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							try {
								updateTable(campaigns);
							} catch (UserVisibleException uve) {
								D20LF.Dlg.showError(accessContent(), uve);
							}
						}
					});

				} catch (UserVisibleException uve) {
					D20LF.Dlg.showError(accessContent(), uve);
				}catch (Exception e) {
					D20LF.Dlg.showError(accessContent(), "A problem was encountered while deleting the Campaign", e);
				}
			}
		}
	}
	
	/**
	 * Every action that needs a selection goes through here, so having no selection reaches the
	 * user as this message.
	 */
	private CampaignBootstrap_DM resolveActiveCampaign() throws UserVisibleException{
		int selected = _table.getSelectedModelRow();
		
		if(-1==selected)
			throw new UserVisibleException("Please select a Campaign");
		
		// The index is a model row, so it stays correct however the table view is sorted.
		return (_tableModel.accessRow(selected))._campaign;
	}
	
	private boolean hasActiveCampaign(){
		return _table.getSelectedModelRow()!=-1;
	}
	
	private class CampaignTableModel extends AbstractTableModelBackedByList<CampaignTableModelRow>{
		
		CampaignTableModel(){
			assignList(new ArrayList<CampaignTableModelRow>());
		}

		@Override
		public Object resolveValue(CampaignTableModelRow row, int column) {
			// Column 0 shows the name and column 1 the formatted date; any other column shows a
			// question mark.
			switch(column){
			case 0:
				return row._campaign.accessCampaignName();
			case 1:
				return formatDate(row);
			}
			return "?";
		}

		@Override
		public String[] declareColumns() {
			return new String[]{
					"Campaign Name",
					"Last Active"};
		}

	}
	
	private String formatDate(CampaignTableModelRow row){
		long timestamp = row._timestamp;
		
		// A value of -1 means no game state file was found, and the row shows Inactive.
		if(timestamp == -1l)
			return "Inactive";
		
		return _dateFormat.format(new Date(timestamp));
	}
	
	private static class CampaignTableModelRow{
		
		private final CampaignBootstrap_DM _campaign;
		private final long _timestamp;
		
		CampaignTableModelRow(CampaignBootstrap_DM campaign){
			_campaign = campaign;
			
			// Stays -1 when the game state file is absent or the lookup throws.
			long time = -1l;
			try{
				File file = _campaign.getGameState();
				if(file.isFile())
					time = file.lastModified();
			}catch(Exception e){
				LoggingManager.warn(CampaignTableModelRow.class, "Failed to determine last modified",e);
			}
			_timestamp = time;
		}
	}
	
	private static class CampaignTableModelRowComparator implements Comparator<CampaignTableModelRow>{

		@Override
		public int compare(CampaignTableModelRow o1, CampaignTableModelRow o2) {
			
			// Newest first: with o1 at 100 and o2 at 200, delta is 100, so the method returns 1
			// and o2 sorts ahead. Equal timestamps, including two Inactive rows, fall back to
			// ordering by name.
			long delta = o2._timestamp - o1._timestamp;
			
			if(delta > 0l)
				return 1;
			else
				if(delta < 0l)
					return -1;
			
			return o1._campaign.accessCampaignName().compareTo(o2._campaign.accessCampaignName());
		}
		
	}

}
