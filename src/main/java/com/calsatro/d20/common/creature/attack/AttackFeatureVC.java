/*
 * Edits a caller-owned ordered set of feature strings in place, showing each feature as a
 * removable token in one horizontal row that ends with a "+ Rule" button. The button opens a popup
 * pick list that adds a feature. Clicking a token's label opens the same list to replace that
 * feature, and its small X removes it. Every change mutates the shared set, rebuilds the row and
 * then notifies change listeners. The pick list comes from a static list set at construction,
 * copied and sorted alphabetically.
 */
package com.calsatro.d20.common.creature.attack;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.common.lf.D20PopupGumpChild;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

import org.apache.log4j.Logger;

public class AttackFeatureVC extends D20AbstractMVC {
	private static final long serialVersionUID = 736132777938539416L;
	private static final Logger lg = Logger.getLogger(AttackFeatureVC.class);
	
	/**
	 * Kept by reference, so edits here are seen by the set's owner; insertion order drives token
	 * order and duplicate adds are ignored.
	 */
	private final LinkedHashSet<String> _features;
	private JComponent _areaFeatures;
	private final D20PopupGump _parentGump;
	/**
	 * Static and overwritten by each constructor call, so every pick list reads the list given to
	 * the most recently built instance.
	 */
	private static List<String> FEATURES;
	
	public AttackFeatureVC(LinkedHashSet<String> features, List<String> availableFeatures, D20PopupGump parentGump) {
		_features = features;
		_parentGump = parentGump;
		FEATURES = availableFeatures;
	}

	@Override
	protected JComponent buildContent_Initial() {
		_areaFeatures = Box.createHorizontalBox();
		refreshFeatures();
		return _areaFeatures;
	}

	private void refreshFeatures() {
		// Clearing first lets refresh run any number of times without duplicating tokens; the add
		// button is re-appended last each time.
		_areaFeatures.removeAll();

		for (Object featureObj : _features){
			// A null element fails instanceof and is skipped rather than shown as a token.
			if (featureObj  instanceof String){
				String feature = (String) featureObj ;
				_areaFeatures.add(new FeatureToken(feature));
				_areaFeatures.add(Box.createHorizontalStrut(2));
			}
		}

		_areaFeatures.add(LAF.Button.common(new NewFeatureAction()));
	}

	private void refresh() {
		refreshFeatures();
		// Listeners are told only after the row reflects the new set contents.
		notifyChangeListeners();
	}

	private class NewFeatureAction extends AbstractAction {
		private NewFeatureAction(){
			super("+ Rule");
			putValue(SHORT_DESCRIPTION,"Add a new Feature for this line of damage");
		}

		public void actionPerformed(ActionEvent ae) {
			// The triggering button is passed as the anchor the popup is shown against.
			_parentGump.showChild(new NewFeatureGump_New(), (JComponent)ae.getSource());
		}
	}
	
	private class FeatureToken extends JComponent implements ActionListener{
		
		private final String _feature;
		
		private FeatureToken(String feature){
			_feature = feature;
			setLayout(new BorderLayout());
			setBorder(BorderFactory.createEmptyBorder(0, 10,0,0));
			add(buildContent_Label(feature));
			add(LAF.Button.miniXInWrapper(new RemoveFeatureAction()), BorderLayout.EAST);
		}

		protected JComponent buildContent_Label(String quality) {
			JLabel label = D20LF.L.labelCommon(quality);
			label.setCursor(new Cursor(Cursor.HAND_CURSOR));
			// The adapter is given this token as listener, which is how clicks on the label reach
			// actionPerformed below.
			new ButtonMimicAdapter(label, this);
			return label;
		}

		@Override
		protected void paintComponent(Graphics g) {
			Dimension size = getSize();
			// Alpha 50 of 255 gives a faint translucent tint behind the label and button.
			g.setColor(new Color(0,0,0,50));
			g.fillRect(0, 0, size.width, size.height);
			g.drawRect(0, 0, size.width, size.height);
		}

		public void actionPerformed(ActionEvent ae) {
			// The popup is shown against the clicked label and replaces this token's feature on
			// commit.
			_parentGump.showChild(new NewFeatureGump_Change(_feature), (JComponent)ae.getSource());
		}
		
		private class RemoveFeatureAction extends AbstractAction{
		
			public void actionPerformed(ActionEvent ae) {
				// Removes by value; the token itself disappears only through the rebuild in
				// refresh.
				_features.remove(_feature);
				refresh();
			}
		}
	}
	
	private class NewFeatureGump_Change extends NewFeatureGump{
		
		private final String _featureToReplace;
		
		private NewFeatureGump_Change(String featureToReplace){
			_featureToReplace = featureToReplace;
		}
		
		@Override
		protected void commit(D20PopupGump parentGump) {
			String feature = accessSelected();
			if(feature != null){
				// Removing before adding means picking the same feature moves it to the end;
				// picking one already present elsewhere leaves the set one entry smaller.
				_features.remove(_featureToReplace);
				_features.add(feature);
				refresh();
			}else
				LoggingManager.severe(AttackFeatureVC.class, "Ignoring attempt to add feature when none are selected");
		}
	}
	
	private class NewFeatureGump_New extends NewFeatureGump{
		
		@Override
		protected void commit(D20PopupGump parentGump) {
			String feature = accessSelected();
			if(feature != null){
				// Picking a feature already in the set changes nothing but still refreshes and
				// notifies.
				_features.add(feature);
				refresh();
			}else
				LoggingManager.severe(NewFeatureGump.class, "Ignoring attempt to add feature when none are selected");
		}
	}
	
	private abstract class NewFeatureGump extends D20PopupGumpChild{
		
		private JList<String> _listFeatures;
		
		private NewFeatureGump() {
			super(_parentGump);
		}

		@Override
		protected JComponent buildContent() {
			ArrayList<String> features = new ArrayList<String>();
			// Copying keeps the sort from reordering the shared static list.
			features.addAll(FEATURES);
			Collections.sort(features);
			
			if(features.isEmpty()){
				// With nothing to offer the popup is flagged to close and _listFeatures stays
				// null.
				markForDeath();
				return new JPanel();
			}
			
			_listFeatures = D20LF.Spcl.list(features.toArray(new String[0]));
			_listFeatures.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			_listFeatures.getSelectionModel().addListSelectionListener(new Gopher());
			JScrollPane pane = new JScrollPane(_listFeatures, 
					ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			return pane;
		}

		@Override
		protected JComponent buildContent_Console() {
			return null;
		}
		
		private class Gopher extends D20PopupGump.SelectionGopher{
			
			@Override
			protected boolean isSelectionValid() {
				// Commit stays disabled until a row is selected.
				return accessSelected() != null;
			}
		}
		
		protected String accessSelected(){
			// Returns null with no selection, which both commit methods check for.
			return _listFeatures.getSelectedValue();
		}
	}

}
