/*
 * Builds the editing view of an effect node in a VRL workflow: it declares the node's ports, fixes
 * its size, and lays out three combo boxes and seven check boxes in a two-column grid. Each
 * control is loaded from the node's data model under a NodeDataKeys key and writes back to that
 * same key when the user changes it, so the model stays the store of the node's settings. The
 * trigger combo drives the other two: the cancel-condition and delay choices come from
 * FeatureEffectTrigger for the current trigger and are rebuilt whenever the trigger changes.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataKeys;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util.NodeFXContentFactory;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;

import eu.mihosoft.vrl.workflow.Connector;
import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * Relies on CustomFlowNodeSkin for getModel, which holds connectors and size, and getDataModel,
 * which holds the key/value settings.
 */
public  class EffectNodeSkin extends CustomFlowNodeSkin  {

	public EffectNodeSkin(FXSkinFactory skinFactory, VNode node, VFlow controller) {

		super(skinFactory, node, controller);

	}

	@Override
	public Pane createView() {
		
		// Ports are declared first, then the model is sized at 300 by 300, then the controls are
		// built.
		initConnectors();
		getModel().setHeight(300);
		getModel().setWidth(300);
		Label triggerLabel = NodeFXContentFactory.newLabel("Trigger");
		ComboBox<String> trigger = NodeFXContentFactory.newCombo();
		Label delayLabel = NodeFXContentFactory.newLabel("Execution delay");
		ComboBox<String> delay = NodeFXContentFactory.newCombo();
		Label cancelLabel = NodeFXContentFactory.newLabel("Cancel Condition");
		ComboBox<String> cancelCondition = NodeFXContentFactory.newCombo();
		
		// Fills the three combos and wires their listeners; it needs the combos created but does
		// not care that they are not yet in the grid.
		buildConnectedCombos(trigger, cancelCondition, delay);
		
		
		Label diceLabel =  NodeFXContentFactory.newLabel("Roll each time");
		CheckBox dice = NodeFXContentFactory.newCheckBox();
		// The cast unboxes the stored Object, so a missing entry throws a NullPointerException and
		// a non-Boolean one a ClassCastException here; every flag below is read the same way.
		dice.setSelected((boolean) getDataModel().getValue(NodeDataKeys.EFFECT_ROLL_PROPERTY));
		// onAction fires on user clicks, not on the setSelected call above, so loading the stored
		// state writes nothing back to the model.
		dice.setOnAction((event)->{
			getDataModel().addPair(NodeDataKeys.EFFECT_ROLL_PROPERTY,dice.isSelected());
		});
		
		Label healLabel =  NodeFXContentFactory.newLabel("Positive");
		CheckBox heal = NodeFXContentFactory.newCheckBox();
		heal.setSelected((boolean) getDataModel().getValue(NodeDataKeys.EFFECT_POSITIVE_PROPERTY));
		heal.setOnAction((event)->{
			getDataModel().addPair(NodeDataKeys.EFFECT_POSITIVE_PROPERTY,heal.isSelected());
		});

		Label applyLabel =  NodeFXContentFactory.newLabel("Apply Immediately");
		CheckBox apply = NodeFXContentFactory.newCheckBox();
		apply.setSelected((boolean) getDataModel().getValue(NodeDataKeys.EFFECT_APPLY_IIMEDIATELY_PROPERTY));
		apply.setOnAction((event)->{
			getDataModel().addPair(NodeDataKeys.EFFECT_APPLY_IIMEDIATELY_PROPERTY,apply.isSelected());
		});
		
		Label applyOnSaveLabel =  NodeFXContentFactory.newLabel("Apply On Saved");
		CheckBox applyOnSAve = NodeFXContentFactory.newCheckBox();
		applyOnSAve.setSelected((boolean) getDataModel().getValue(NodeDataKeys.EFFECT_APPLY_ON_SAVE_PASSED_PROPERTY));
		applyOnSAve.setOnAction((event)->{
			getDataModel().addPair(NodeDataKeys.EFFECT_APPLY_ON_SAVE_PASSED_PROPERTY,applyOnSAve.isSelected());
		});
		
		Label cancelOnSaveLabel =  NodeFXContentFactory.newLabel("Cancel On Saved");
		CheckBox cancelOnSave = NodeFXContentFactory.newCheckBox();
		cancelOnSave.setSelected((boolean) getDataModel().getValue(NodeDataKeys.EFFECT_CANCEL_ON_SAVE_PASSED_PROPERTY));
		cancelOnSave.setOnAction((event)->{
			getDataModel().addPair(NodeDataKeys.EFFECT_CANCEL_ON_SAVE_PASSED_PROPERTY,cancelOnSave.isSelected());
		});
		
		Label targetCasterLabel =  NodeFXContentFactory.newLabel("Target caster");
		CheckBox targetCaster = NodeFXContentFactory.newCheckBox();
		Label excludeCasterLabel =  NodeFXContentFactory.newLabel("Exclude caster");
		CheckBox excludeCaster = NodeFXContentFactory.newCheckBox();
		
		// The two caster flags are stored independently; nothing in this view ties one to the
		// other.
		targetCaster.setSelected((boolean) getDataModel().getValue(NodeDataKeys.EFFECT_TARGET_CASTER_PROPERTY));
		targetCaster.setOnAction((event)->{
			getDataModel().addPair(NodeDataKeys.EFFECT_TARGET_CASTER_PROPERTY,targetCaster.isSelected());
		});
		excludeCaster.setSelected((boolean) getDataModel().getValue(NodeDataKeys.EFFECT_EXCLUDE_CASTER_PROPERTY));
		excludeCaster.setOnAction((event)->{
			getDataModel().addPair(NodeDataKeys.EFFECT_EXCLUDE_CASTER_PROPERTY,excludeCaster.isSelected());
		});
		
		
		
		// Labels go in column 0 and controls in column 1; rows 0 to 2 place the combos as trigger,
		// cancel, delay, which differs from the order they were created, and rows 3 to 9 hold the
		// flags.
		GridPane gridPane = NodeFXContentFactory.newGridPane();
		gridPane.add(triggerLabel, 0, 0);
		gridPane.add(trigger, 1, 0);
		gridPane.add(cancelLabel, 0, 1);
		gridPane.add(cancelCondition, 1, 1);
		gridPane.add(delayLabel, 0, 2);
		gridPane.add(delay, 1, 2);
		gridPane.add(diceLabel, 0, 3);
		gridPane.add(dice, 1, 3);
		gridPane.add(healLabel, 0, 4);
		gridPane.add(heal, 1, 4);	
		gridPane.add(applyLabel,0,5);
		gridPane.add(apply,1,5);
		gridPane.add(applyOnSaveLabel,0, 6);
		gridPane.add(applyOnSAve,1, 6);
		gridPane.add(cancelOnSaveLabel,0, 7);
		gridPane.add(cancelOnSave,1, 7);
		gridPane.add(targetCasterLabel,0, 8);
		gridPane.add(targetCaster,1, 8);
		gridPane.add(excludeCasterLabel,0, 9);
		gridPane.add(excludeCaster,1, 9);
	

		return gridPane;
	}

	/**
	 * Declares one input and seven outputs, giving each the same local id as its type string so it
	 * can be found by the same NodeDataKeys constant.
	 */
	private void initConnectors() {
		//Input connectors
		Connector featureConnector = getModel().addInput(NodeDataKeys.EFFECT_CONNECTOR);
		featureConnector.setLocalId(NodeDataKeys.EFFECT_CONNECTOR);
		
		//Output Connectors
		Connector modTarget = getModel().addOutput(NodeDataKeys.MOD_TARGET_NODE);
		modTarget.setLocalId(NodeDataKeys.MOD_TARGET_NODE);
		Connector saveType = getModel().addOutput(NodeDataKeys.EFFECT_SAVE_TYPE_NODE);
		saveType.setLocalId(NodeDataKeys.EFFECT_SAVE_TYPE_NODE);
		saveType.setMaxNumberOfConnections(1);
		Connector effectMult = getModel().addOutput(NodeDataKeys.EFFECT_MULT_NODE);
		effectMult.setLocalId(NodeDataKeys.EFFECT_MULT_NODE);
		effectMult.setMaxNumberOfConnections(1);
		Connector effectAction = getModel().addOutput(NodeDataKeys.EFFECT_STATUS_NODE);
		effectAction.setLocalId(NodeDataKeys.EFFECT_STATUS_NODE);
		effectAction.setMaxNumberOfConnections(1);
		Connector effectScript = getModel().addOutput(NodeDataKeys.SCRIPT_NODE);
		effectScript.setLocalId(NodeDataKeys.SCRIPT_NODE);
		effectScript.setMaxNumberOfConnections(1);
		Connector toRun = getModel().addOutput(NodeDataKeys.FEATURES_TO_RUN_NODE);
		toRun.setLocalId(NodeDataKeys.FEATURES_TO_RUN_NODE);
		toRun.setMaxNumberOfConnections(1);
		Connector logEntry = getModel().addOutput(NodeDataKeys.LOG_ENTRY_NODE);
		logEntry.setLocalId(NodeDataKeys.LOG_ENTRY_NODE);
		logEntry.setMaxNumberOfConnections(1);
		Connector description = getModel().addOutput(NodeDataKeys.DESCRIPTION_NODE);
		description.setLocalId(NodeDataKeys.DESCRIPTION_NODE);
		description.setMaxNumberOfConnections(1);
		
	}
	private void buildConnectedCombos(ComboBox<String> trigger, ComboBox<String> cancel, ComboBox<String> delay) {
		// All three stored values are read up front because the cancel and delay lists must be
		// built from the stored trigger before the trigger combo itself is filled.
		String initialTrigger = getDataModel().getValueAsString(NodeDataKeys.EFFECT_TRIGGER_PROPERTY);
		String initialCancel = getDataModel().getValueAsString(NodeDataKeys.EFFECT_CANCEL_CONDITION_PROPERTY);
		String initialDelay = getDataModel().getValueAsString(NodeDataKeys.EFFECT_DELAY_PROPERTY);
		
		// The cancel and delay lists start as the choices compatible with the stored trigger, as
		// returned by FeatureEffectTrigger for the enum that getEnum gives back for that text.
		cancel.getItems().addAll(FeatureEffectTrigger.compatibleCancelConditions(FeatureEffectTrigger.getEnum(initialTrigger)));
		cancel.getSelectionModel().select(initialCancel);
		// Attached after the initial select, so loading the stored choice does not write it back;
		// later user changes and trigger-driven resets are stored.
		cancel.valueProperty().addListener((ov,old,nev)->{
			getDataModel().addPair(NodeDataKeys.EFFECT_CANCEL_CONDITION_PROPERTY,nev);
		});
		
		delay.getItems().addAll(FeatureEffectTrigger.compatibleDelayTypes(FeatureEffectTrigger.getEnum(initialTrigger)));
		delay.getSelectionModel().select(initialDelay);
		delay.valueProperty().addListener((ov,old,nev)->{
			getDataModel().addPair(NodeDataKeys.EFFECT_DELAY_PROPERTY,nev);
		});
		
		
		
		// Each combo's starting value is selected before its listener is attached, so the first
		// trigger selection does not reset the stored cancel and delay choices.
		trigger.getItems().addAll(FeatureEffectTrigger.listValues());
		trigger.getSelectionModel().select(initialTrigger);
		// A new trigger resets the cancel and delay choices to those compatible with it
		trigger.valueProperty().addListener((ov,old,nev)->{
			// The new trigger is stored first; then each dependent list is cleared, refilled and
			// its first item selected. That selectFirst fires the cancel and delay listeners
			// above, so the model ends with the first compatible cancel condition and delay for
			// the new trigger; if a first item equals the previous value no change event fires and
			// the model keeps it as it was.
			getDataModel().addPair(NodeDataKeys.EFFECT_TRIGGER_PROPERTY,nev);
			cancel.getItems().clear();
			cancel.getItems().addAll(FeatureEffectTrigger.compatibleCancelConditions(FeatureEffectTrigger.getEnum(nev)));
			cancel.getSelectionModel().selectFirst();
			
			delay.getItems().clear();
			delay.getItems().addAll(FeatureEffectTrigger.compatibleDelayTypes(FeatureEffectTrigger.getEnum(nev)));
			delay.getSelectionModel().selectFirst();
		});
	}


	

}
