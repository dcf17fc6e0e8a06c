/*
 * Shows a creature in tabs and, when the current user may act for it, adds an in-character input
 * row that posts speech to the game log. The constructor chooses the tab set from the creature's
 * actionable check against the app's username. It then deep-copies the creature, so tabs work on a
 * copy while the original supplies identity for dialog. buildContent_Initial builds the tabbed
 * pane and restores the last selected tab index, which is kept in a static field shared by all
 * instances. assignCreature swaps the original, recopies it and refreshes every tab; subclasses
 * hook in through assignCreature_Additional and shouldNeuterSpecials.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.view.CreatureStatusView;
import com.calsatro.d20.common.dice.AttackRollListener;
import com.calsatro.d20.common.dice.SkillRollListener;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.EnhancedGameLogInputPanel;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class Console_CreatureTemplate extends Console_Abstract implements
		AttackRollListener, SkillRollListener {

	protected AbstractApp _app;

	protected GenericCreatureModel _creatureOriginal;

	protected GenericCreatureModel _creatureWorkingCopy;

	protected ImageProvider _imageProvider;
	
	private CreatureTab_Abstract[] _tabProviders;
		
	/**
	 * Static, so the last chosen tab index is shared by every console of this type; it can exceed
	 * a shorter tab array, so each reader clamps it back to 0.
	 */
	private static int _indexMemory = 0;

	private final boolean _isActionable;
	
	public Console_CreatureTemplate(AbstractApp app, GenericCreatureModel creature)
			throws ClassNotFoundException, IllegalAccessException,
			InstantiationException {
		
		_app = app;
		_imageProvider = app.accessImageProvider();

		// Decided once here; it fixes both the tab set and whether the in-character row is built,
		// and later assignCreature calls do not re-evaluate it.
		_isActionable = creature.isActionable(app.accessUsername());
		
		if(_isActionable){
			// buildTab_Effects and buildTab_Abilities are overridable and run during this
			// constructor, before any subclass constructor body, so overrides must not depend on
			// subclass fields.
			_tabProviders = new CreatureTab_Abstract[]{
				new CreatureTab_Stats(_app),
				new CreatureTab_Summary(),
				buildTab_Effects(),
				buildTab_Abilities()
			};
		}else{
			_tabProviders = new CreatureTab_Abstract[]{
				new CreatureTab_Summary()
			};
		}
		
		_creatureOriginal = creature;

		// Must follow filling _tabProviders, because makeWorkingCopy hands the app and the copy to
		// each tab.
		makeWorkingCopy();
	}

	protected final AbstractApp accessApp() {
		return _app;
	}

	protected CreatureTab_Effects buildTab_Effects() {
		return new CreatureTab_Effects();
	}

	protected CreatureTab_Abilities buildTab_Abilities() {
		return new CreatureTab_Abilities(_app, shouldNeuterSpecials());
	}
	
	protected abstract boolean shouldNeuterSpecials();
	
	@Override
	public JComponent declareInitialFocus() {
		// _inCharacterArea exists only after buildContent_Initial ran for an actionable creature;
		// otherwise focus goes to the remembered tab, e.g. index 3 on a one-tab console falls back
		// to tab 0.
		if (null != _inCharacterArea)
			return _inCharacterArea._textInput;

		return _tabProviders[_indexMemory < _tabProviders.length ? _indexMemory : 0].declareInitialFocus();
	}

	protected final GenericCreatureModel accessWorkingCreature() {
		return _creatureWorkingCopy;
	}

	private void makeWorkingCopy() {
		// The serialization round trip gives tabs an independent object graph; references dropped
		// by serialization are then restored from the app's creature class binder before any tab
		// sees the copy.
		_creatureWorkingCopy = (GenericCreatureModel) ObjectLibrary
				.deepCloneUsingSerialization(_creatureOriginal);
		
		_creatureWorkingCopy.getTemplate().restoreTransientReferences(
				_app.accessBinder_CreatureClass());

		for (int i=0; i<_tabProviders.length; i++) {
			_tabProviders[i].assignApp(_app);
			_tabProviders[i].assignCreature(_creatureWorkingCopy);
		}
	}

	protected abstract boolean isCreatureActionable();
	
	protected abstract CreatureStatusView buildCreatureStatusView();

	protected JComponent buildContent_Initial() {
		JTabbedPane tabs = D20LF.Spcl.tabs();

		for (int i=0; i<_tabProviders.length; i++) {
			CreatureTab_Abstract tab = _tabProviders[i];
			tabs.addTab(tab.declareName(), tab.requestContent());
		}
		
		// Added before setSelectedIndex, so restoring the index also fires TabChanger, which
		// writes the same value back.
		tabs.addChangeListener(new TabChanger());

		int numTabs = tabs.getTabCount();
		// E.g. memory 3 left by an actionable console, while this one has 1 tab, resets to 0.
		if (_indexMemory >= numTabs)
			_indexMemory = 0;

		tabs.setSelectedIndex(_indexMemory);

		// Rebuilds the copy and refreshes every tab now that their content components exist.
		this.assignCreature(_creatureOriginal, true);

		if (_isActionable) {

			JComponent area = LAF.Area.clear();

			// Only set here, so declareInitialFocus prefers the text input only after content was
			// built.
			_inCharacterArea = new InCharacterArea();
			area.add(_inCharacterArea, BorderLayout.SOUTH);

			area.add(tabs, BorderLayout.CENTER);

			return area;
		} else {
			return tabs;
		}
	}

	private InCharacterArea _inCharacterArea;

	private class InCharacterArea extends JComponent {
		private final JTextField _textInput;

		private final JLabel _labelMode;

		private final JButton _buttonSubmit;

		/**
		 * Index 0 (Say) becomes the default mode when the constructor activates it.
		 */
		private final InCharacterMode[] _modes = {
				new InCharacterMode_Say(), new InCharacterMode_Do(),
				new InCharacterMode_Emote(), new InCharacterMode_Whisper(),
				new InCharacterMode_Yell() };

		private InCharacterMode _activeMode;

		private abstract class InCharacterMode {
			abstract String peekName();

			/**
			 * Revalidates because the label text length changes, then records this mode so
			 * SubmitAction and the popup use it.
			 */
			void activate() {
				_labelMode.setText(peekName());
				InCharacterArea.this.validate();
				InCharacterArea.this.repaint();

				_activeMode = this;
			}

			Action buildActivateAction() {
				return new AbstractAction(peekName()) {

					@Override
					public void actionPerformed(ActionEvent e) {
						activate();
					}

				};
			}

			abstract GameLogEntry buildDialog(AbstractCreatureInPlay ctr,
					String input);
		}

		private class InCharacterMode_Say extends InCharacterMode {
			@Override
			String peekName() {
				return "Say";
			}

			@Override
			GameLogEntry buildDialog(AbstractCreatureInPlay ctr, String input) {
				return GameLogTokenFactory.Dialog.buildSay(ctr, input);
			}
		}

		private class InCharacterMode_Do extends InCharacterMode {
			@Override
			String peekName() {
				return "Do";
			}

			@Override
			GameLogEntry buildDialog(AbstractCreatureInPlay ctr, String input) {
				return GameLogTokenFactory.Dialog.buildDo(ctr, input);
			}
		}

		private class InCharacterMode_Emote extends InCharacterMode {
			@Override
			String peekName() {
				return "*emote*";
			}

			@Override
			GameLogEntry buildDialog(AbstractCreatureInPlay ctr, String input) {
				return GameLogTokenFactory.Dialog.buildEmote(ctr, input);
			}
		}

		private class InCharacterMode_Whisper extends InCharacterMode {
			@Override
			String peekName() {
				return "whisper";
			}

			@Override
			GameLogEntry buildDialog(AbstractCreatureInPlay ctr, String input) {
				return GameLogTokenFactory.Dialog.buildWhisper(ctr, input);
			}
		}

		private class InCharacterMode_Yell extends InCharacterMode {
			@Override
			String peekName() {
				return "YELL";
			}

			@Override
			GameLogEntry buildDialog(AbstractCreatureInPlay ctr, String input) {
				return GameLogTokenFactory.Dialog.buildYell(ctr, input);
			}
		}

		InCharacterArea() {
			_buttonSubmit = EnhancedGameLogInputPanel.buildInputSubmitButton(new SubmitAction());
			_textInput = EnhancedGameLogInputPanel.buildInputTextField();
			// Pressing Enter clicks the submit button, so both paths run SubmitAction.
			_textInput.addActionListener(ae-> _buttonSubmit.doClick());

			JComponent areaW = Box.createHorizontalBox();
			
			_labelMode = LAF.Label.common("");
			_labelMode.setName("GameLogInput");
			_labelMode.setCursor(new Cursor(Cursor.HAND_CURSOR));
			// Clicking the mode label opens a popup just below it that lists every mode except the
			// active one.
			new ButtonMimicAdapter(_labelMode, ae -> {
				JPopupMenu menu = D20LF.Mn.popup();
				for(InCharacterMode mode : _modes)
					if (mode != _activeMode)
						menu.add(D20LF.Mn.menuItem(mode
							.buildActivateAction()));

				menu.show(_labelMode, 0, _labelMode.getHeight());
			});

			areaW.add(_buttonSubmit);
			areaW.add(Box.createHorizontalStrut(2));
			areaW.add(_labelMode);
			areaW.add(EnhancedGameLogInputPanel.buildInputPromptArrow());

			this.setLayout(new BorderLayout());
			this.add(areaW, BorderLayout.WEST);
			this.add(_textInput, BorderLayout.CENTER);

			_modes[0].activate();
		}

		private class SubmitAction extends AbstractAction {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Trimmed input; blank or whitespace-only text beeps and posts nothing.
				String input = _textInput.getText().trim();

				if (!input.isEmpty()) {
					// Dialog is built from the original, cast to AbstractCreatureInPlay, so the
					// assigned creature must be an in-play creature or the cast throws.
					_app.recognizeDialog_Speech(_activeMode.buildDialog((AbstractCreatureInPlay) _creatureOriginal, input));

					// Text is kept and selected, so the next typing replaces it.
					_textInput.selectAll();
					_textInput.requestFocus();
				} else
					D20Sound.beep();
			}

		}
	}

	private class TabChanger implements ChangeListener {

		@Override
		public void stateChanged(ChangeEvent ce) {
			_indexMemory = ((JTabbedPane) ce.getSource()).getSelectedIndex();
		}

	}

	public boolean alreadyDisplayingCreature(GenericCreatureModel creature) {
		// Compared by UIN rather than reference, since the working copy is always a separate
		// object from any model passed in.
		return _creatureWorkingCopy.getUIN() == creature.getUIN();
	}

	/**
	 * demandFocus is not read. The copy is rebuilt before the subclass hook and before each tab is
	 * re-assigned and refreshed, so both see the new creature.
	 */
	public final void assignCreature(GenericCreatureModel creature,
			boolean demandFocus) {
		_creatureOriginal = creature;
		makeWorkingCopy();
		
		this.assignCreature_Additional(creature);

		for (int i=0; i<_tabProviders.length; i++) {
			_tabProviders[i].assignCreature(_creatureWorkingCopy);
			_tabProviders[i].refresh();
		}
	}

	/**
	 * Hook run after the working copy is rebuilt and before tabs refresh; it receives the
	 * original, not the copy.
	 */
	protected void assignCreature_Additional(GenericCreatureModel creature) {
		// NOOP
	}

	@Override
	public String getName() {
		return _creatureWorkingCopy.getTemplate().getName();
	}

	@Override
	public boolean matches(Console_Abstract otherConsole) {
		// Matches only another creature console whose working copy has the same UIN; any other
		// console type never matches.
		if (otherConsole instanceof Console_CreatureTemplate) {
			long thisCreature = accessWorkingCreature().getUIN();
			long otherCreature = ((Console_CreatureTemplate) otherConsole)
					.accessWorkingCreature().getUIN();
			return thisCreature == otherCreature;
		}

		return false;
	}

	@Override
	public void reap() {
		// assignCreature and submitting speech read _app, so neither may run after this.
		_app = null;
		_imageProvider = null;
	}

	@Override
	public Icon defineStartMenuIcon() {
		return null;
	}
}
