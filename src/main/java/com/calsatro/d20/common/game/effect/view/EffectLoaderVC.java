/*
 * Panel that saves the consumer's current effect into the app's saved-effect catalog, or loads a
 * named effect from it back into the consumer. A combo box lists catalog names. The Save and Load
 * buttons, Enter and Delete in the combo, and combo selection each act through it. After every
 * save or delete, the combo's model is rebuilt from the catalog so the list matches what is
 * stored. The last selected name is kept statically, so a new panel starts with that choice.
 */
package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.effect.EffectCatalogModel;
import com.calsatro.d20.common.game.effect.SavedEffectModel;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.KeyPressedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public class EffectLoaderVC extends D20AbstractMVC{

	/**
	 * Static, so it is shared by every instance and restored in buildContent_Initial.
	 */
	private static String _lastChosenEffect = null;
	
	private final AbstractApp<?> _app;
	private final SavedEffectConsumer _consumer;
	private javax.swing.JComboBox _comboNames;
	
	public EffectLoaderVC(AbstractApp<?> app, SavedEffectConsumer consumer) {
		_app = app;
		_consumer = consumer;
	}

	private class SaveEffectAction extends AbstractAction{

		private SaveEffectAction() {
			super("Save");
			putValue(SHORT_DESCRIPTION, "Saves the effect as currently configured");
		}
		
		@Override
		public void actionPerformed(ActionEvent ae) {
			try {
				SavedEffectModel effect = _consumer.provideEffectToSave();
				EffectCatalogModel catalog = _app.accessSavedEffects();
				String effectName = effect.getName();
				// An existing entry is overwritten only after the user confirms. Declining returns
				// before anything is saved.
				if(catalog.containsEffect(effect)){
					if(!D20LF.Dlg.showConfirmation(getView(), "A saved effect for '"+effectName+"' already exists.  Overwrite?"))
						return;
				}
				catalog.saveEffect(effect);
				// The combo gets a fresh model, so the saved name must be selected again
				// afterwards.
				resetCombo(catalog, _comboNames);
				_comboNames.setSelectedItem(effectName);
			} catch(UserVisibleException uve){
				D20LF.Dlg.showError(getView(), uve.getMessage());
			}
		}
	}
	
	private class LoadEffectAction extends AbstractAction{

		private LoadEffectAction() {
			super("Load");
			putValue(SHORT_DESCRIPTION, "Configure the effect by loading selection");
		}
		
		@Override
		public void actionPerformed(ActionEvent ae) {
			makeConsumerConform();
		}
	}

	/**
	 * Does nothing when nothing is selected or the name is no longer in the catalog, for example
	 * after a delete.
	 */
	private void makeConsumerConform() {
		EffectCatalogModel catalog = _app.accessSavedEffects();
		String selectedName = (String)_comboNames.getSelectedItem();
		if(null!=selectedName && catalog.containsEffect(selectedName)){
			SavedEffectModel effect = catalog.accessEffect(selectedName);
			LoggingManager.debug(EffectLoaderVC.class, "Loading " + effect);
			_consumer.conformTo(effect);
		}
	}
	
	protected JComponent buildContent_Initial() {
		JComponent area = PanelFactory.newClearPanel(new BorderLayout(2, 0));
		
		EffectCatalogModel effects = _app.accessSavedEffects();
		
		_comboNames = D20LF.Spcl.combo(effects.accessNamesAsArray());
		// Restores the selection from an earlier panel. It must run before ComboMemory is added.
		if(null!=_lastChosenEffect)
			_comboNames.setSelectedItem(_lastChosenEffect);
		_comboNames.addActionListener(new ComboMemory());
		_comboNames.addKeyListener(new Typer());
		// The tooltip is the only hint that Delete removes an effect.
		if(_app.showTooltips())
			_comboNames.setToolTipText("Select effect and click Load.  Press delete key to destroy selected effect");

		
		JComponent areaButtons = Box.createHorizontalBox();
		areaButtons.add(LAF.Button.common(new SaveEffectAction()));
		areaButtons.add(LAF.Button.common(new LoadEffectAction()));

		area.add(areaButtons,BorderLayout.WEST);
		area.add(_comboNames,BorderLayout.CENTER);
		
		return area;
	}
	
	private class Typer extends KeyPressedAdapter{

		@Override
		public void keyPressed(KeyEvent e) {
			super.keyPressed(e);
			// Enter and Delete are consumed after the adapter's handling so the combo does not
			// also act on them.
			if(e.getKeyCode()==KeyEvent.VK_ENTER || e.getKeyCode()==KeyEvent.VK_DELETE)
				e.consume();
		}

		public void pressedEnter() {
			makeConsumerConform();
		}

		/**
		 * Deletion needs a selected name that is still in the catalog and a confirmation from the
		 * user.
		 */
		public void pressedDelete() {
			EffectCatalogModel catalog = _app.accessSavedEffects();
			String effectName = (String)_comboNames.getSelectedItem();
			if(null!=effectName && catalog.containsEffect(effectName)){
				if(!D20LF.Dlg.showConfirmation(getView(), "Permanently delete "+effectName+"?"))
					return;
				
				try {
					catalog.removeEffect(effectName);
					resetCombo(catalog, _comboNames);
				} catch (UserVisibleException uve) {
					D20LF.Dlg.showError(getView(), uve);
				}
			}
		}
	}

	/**
	 * Replaces the whole model rather than editing items, so any earlier selection is lost.
	 */
	private static void resetCombo(EffectCatalogModel catalog, JComboBox combo) {
		String[] names = catalog.accessNamesAsArray();
		combo.setModel(new DefaultComboBoxModel<String>(names));
	}
	
	/**
	 * Records each selection so the next panel can restore it.
	 */
	private class ComboMemory implements ActionListener{
		@Override
		public void actionPerformed(ActionEvent ae) {
			_lastChosenEffect = (String) _comboNames.getSelectedItem();
		}
	}
}
