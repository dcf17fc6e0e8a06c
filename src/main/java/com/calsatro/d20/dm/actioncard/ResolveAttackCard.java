/*
 * Resolves one declared attack as an action card. The constructor rolls an attack die and a
 * confirmation die from the "gameSystemDice" preference, falling back to d20, and fills the actor,
 * dice, defense and option rows. Survey compares those rolls, the attacker's to-hit and the chosen
 * defense, and updateDice redraws both dice rows from it whenever a roll is overridden or the
 * defense changes. Each command button wraps a ResolutionAction, which opens a ResolveDamageCard
 * for a hit or logs a miss, then discards the card. For trusted player attacks a timer clicks the
 * button the Survey picks, so the button fields from buildCommands must exist before it fires.
 */
package com.calsatro.d20.dm.actioncard;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.actioncard.ActionCard;
import com.calsatro.d20.common.actioncard.CardRow_Actor;
import com.calsatro.d20.common.actioncard.CardRow_AttackOptions;
import com.calsatro.d20.common.actioncard.CardRow_RowVsRow;
import com.calsatro.d20.common.creature.attack.AttackOptionsMemory;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.attack.ResolvedCreatureAttack;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.ActorReference;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogEntryToken;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_Dice;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.map.animation.MapAnimationFactory;
import com.calsatro.d20.common.rules.ArmorClassModifiers;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.target.Target_CreatureInPlay;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.laf.TimerWithCancelLogic;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.layout.AbsoluteLayout;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class ResolveAttackCard extends ActionCard {
	/**
	 * Point size shared by the dice-row labels and the D20RollLabel font.
	 */
	private static final int FONT = 32;

	private final DM _dm;

	private final CardRow_RowVsRow _rowActors;
	private final CardRow_AttackDice _rowRoll1;
	private final CardRow_AttackDice _rowRoll2;
	private final CardRow_VsDefense _rowVsDefense;
	private final CardRow_AttackOptions _rowOptions;

	private final DeclaredCreatureAttack _attack;

	/**
	 * The attack roll and the confirmation roll. Both are overwritten by the override listeners,
	 * and updateDice sets _critRoll to 0 when the rules turn confirmation rolls off.
	 */
	private int _hitRoll, _critRoll;

	/**
	 * These are static, so each constructor overwrites them from the rules for every instance, and
	 * the defaults are restored whenever the rules lookup throws.
	 */
	private static String TEXT_ATTACK_ROLL = "ATTACK ROLL";
	private static String TEXT_CONFIRM_ROLL = "CONFIRMATION";
	/**
	 * Re-read from the rules in buildCenter, where false greys out the confirmation header and
	 * row.
	 */
	private boolean USE_CRIT_CONFIRMATION = true;
	/**
	 * Set only by CritMissAction.resolution(), which runs before updateGameLog_Miss in
	 * actionPerformed, so the miss entry can pick its wording.
	 */
	private boolean isCritMiss = false;
	private JButton _bCMiss;
	private JButton _bMiss;
	private JButton _bHit;
	private JButton _bThreat;
	private JButton _bCrit;
	private JButton _bAdvantage;
	private JButton _bDisadvantage;
	
	/**
	 * Each index must match the position of the same name in the names and actions arrays in
	 * buildCommands, because the button fields are looked up by these indexes.
	 */
	private enum BUTTONS {
		CritMiss(0, "CritMiss"),
		Miss(1, "Miss"),
		Hit(2, "Hit"),
		Advantage(3, "Advantage"),
		Disadvantage(4, "Disadvantage"),
		Threat(5, "Threat"),
		Crit(6, "Crit");

		private int index;
		private String name;

		private BUTTONS(int _index, String _name) {
			this.index = _index;
			this.name = _name;
		}

		public int getIndex() {
			return this.index;
		}

		public String getName() {
			return this.name;
		}

		/**
		 * valueOf throws IllegalArgumentException for a name that is not a constant, and this is
		 * an instance method, so it needs a constant to be called on.
		 */
		public int getIndex(String _name) {
			return valueOf(_name).index;
		}
	}

	public ResolveAttackCard(DM dm, DeclaredCreatureAttack attack) {
		_dm = dm;
		
		// Any failure here, whether a missing field or a value that is not a String, falls back to
		// the built-in labels.
		try {
			TEXT_ATTACK_ROLL = (String) Rules.getInstance().getFieldValue("Rules.Actions.TEXT_ATTACK_ROLL");
			TEXT_CONFIRM_ROLL = (String) Rules.getInstance().getFieldValue("Rules.Actions.TEXT_CONFIRM_ROLL");
		} catch (Exception e) {
			TEXT_ATTACK_ROLL = "ATTACK ROLL";
			TEXT_CONFIRM_ROLL = "CONFIRMATION";
		}
		
		_rowActors = new CardRow_RowVsRow(_dm);
		_rowRoll1 = new CardRow_AttackDice(new RollOneListener());
		_rowRoll2 = new CardRow_AttackDice(new RollTwoListener());
		_rowVsDefense = new CardRow_VsDefense();
		_rowOptions = new CardRow_AttackOptions();
		_attack = attack;
		
		// The preference may hold a Dice object. It is rewritten as its string form and saved,
		// because later reads here, in buildCenter and in updateGameLog_Miss cast it to String.
		if (Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice") != null) {
			if (Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice") instanceof Dice) {
				Rules.getInstance().getAbstractApp().accessPreferences().assignObject("gameSystemDice", ((Dice) Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice")).toString());
				Rules.getInstance().getAbstractApp().savePreferences();
			}
			String eventDice = (String) Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice");
			Dice dice;
			String hitRollIndividual = "";
			String critRollIndividual = "";
			// The configured dice are rolled twice, once for the hit and once for confirmation.
			// Each roll's individual dice are joined with ", ", so rolls 4 and 17 give "4, 17".
			try {
				dice = new Dice(eventDice);

				Dice.RollResult hitRoll = dice.roll();
				_hitRoll = hitRoll.total();
				for (int r : hitRoll.getIndividualRolls()) {
					if (hitRollIndividual.isEmpty()) {
						hitRollIndividual += r;
					}
					else {
						hitRollIndividual += ", " + r;
					}
				}

				Dice.RollResult critRoll = dice.roll();
				_critRoll = critRoll.total();
				for (int r : critRoll.getIndividualRolls()) {
					if (critRollIndividual.isEmpty()) {
						critRollIndividual += r;
					}
					else {
						critRollIndividual += ", " + r;
					}
				}
			}
			catch (DiceFormatException e) {
				_hitRoll = Dice.d20();
				_critRoll = Dice.d20();
			}
		} else {
			_hitRoll = Dice.d20();
			_critRoll = Dice.d20();
		}
		
		// Order matters here. assignDefender fills _targetACs and _defense, and updateDice builds
		// a Survey that reads resolveTargetAC(), which would fail if the defense row were still
		// empty.
		assignAttackActors(_dm, attack, _rowActors);
		_rowVsDefense.assignDefender(attack);
		_rowOptions.assignModel(_dm, _attack.getOptions());

		updateDice();

		_dm.triggerHint("attack_roll_override");
	}

	@Override
	protected void onPostBuildContent() {
		// Automatic resolution happens only for attacks marked as a player's and only when players
		// are trusted. The delay preference is in seconds and is converted to milliseconds.
		if (_attack.isMarkedPlayer() && _dm.accessPreferences().arePlayersTrusted()) {
			SafeRunnable callback = new SafeRunnable("ResolveAttack") {
				@Override
				protected void safeRun() {
					// The card may already have been resolved by hand or replaced while the timer
					// ran.
					if (ResolveAttackCard.this.isObsolete()) return;

					// A fresh Survey picks up any roll override or defense change made during the
					// delay. The priority is crit, then threat, then hit, otherwise miss, so the
					// CritMiss, Advantage and Disadvantage buttons are never clicked
					// automatically.
					Survey survey = new Survey();
					if (survey._crit)
						_bCrit.doClick();
					else if (survey._threat)
						_bThreat.doClick();
					else if (survey._hit)
						_bHit.doClick();
					else
						_bMiss.doClick();
				}
			};

			new TimerWithCancelLogic(accessView().blocker(), "Resolving Attack", callback, _dm.accessPreferences().peekTrustedPlayerDelay() * 1000);
		}
	}

	/**
	 * One listener is handed to each dice row, so an override typed on the first row changes
	 * _hitRoll and one on the second changes _critRoll, and both then redraw through updateDice.
	 */
	private abstract interface RollOverrideListener {
		public abstract void updateRoll(int roll);
	}

	private class RollOneListener implements RollOverrideListener {
		@Override
		public void updateRoll(int roll) {
			_hitRoll = roll;

			updateDice();
		}
	}

	private class RollTwoListener implements RollOverrideListener {
		@Override
		public void updateRoll(int roll) {
			_critRoll = roll;

			updateDice();
		}
	}

	private static JLabel label() {
		return D20LF.L.labelCommon("", FONT);
	}

	/**
	 * Apply pertinent attack actors.
	 * 
	 * @param attack
	 *            Attack that was declared.
	 * @param row
	 *            UI to apply attack information into.
	 */
	public static void assignAttackActors(final DM dm, DeclaredCreatureAttack attack, CardRow_RowVsRow row) {
		// With no attacker, an anonymous actor shows the DM's username and supplies no image,
		// colour or tooltip. A target that is not a creature in play is shown as "the ground".
		Target_Abstract target = attack.getTarget();

		ActorReference actorA;
		if (attack.getAttacker() == null)
			actorA = new ActorReference() {
				@Override
				public String defineName() {
					return dm.accessUsername();
				}

				@Override
				public Image defineImage(ImageProvider imgProvider) {
					return null;
				}

				@Override
				public Color defineColor() {
					return null;
				}

				@Override
				public String defineTooltip(AbstractApp app) {
					return null;
				}
			};
		else
			actorA = new CreatureReference(attack.getAttacker(), dm);
		ActorReference actorB = (target instanceof Target_CreatureInPlay) ? new CreatureReference(((Target_CreatureInPlay) attack.getTarget()).accessTarget(), dm) : new CardRow_Actor.Amorphous("the ground");

		row.assignActors(actorA, actorB, attack.formatName());
	}

	/**
	 * Takes a snapshot of the attack outcome when it is constructed; all fields are final. Callers
	 * build a new one each time they need the current rolls, defense and to-hit.
	 */
	private class Survey {

		Survey() {
			_toHit = _attack.resolveToHit(_dm);
			_targetAC = _rowVsDefense.resolveTargetAC();

			// set default behavior
			boolean hit = false;
			boolean threat = false;
			boolean crit = false;
			boolean flub = false;

			try {
				//If Rule Brancher returns a modified HashMap, use that, else just use default behavior.
				HashMap<String, Boolean> rulesResults = (HashMap) Rules.getInstance().invokeMethod("Rules.Attack.Survey", _toHit, _targetAC, _hitRoll, _critRoll, _attack.getAttack().getCritMinThreat());

				if (rulesResults.get("hit"))
					hit = rulesResults.get("hit");

				if (rulesResults.get("threat"))
					threat = rulesResults.get("threat");

				if (rulesResults.get("crit"))
					crit = rulesResults.get("crit");

				if (rulesResults.get("flub"))
					flub = rulesResults.get("flub");
			} catch (Exception e) {
				// Default d20 rules: a natural 1 is a flub, a natural 20 always hits, and
				// otherwise roll plus to-hit must reach the target AC. For example, with to-hit 5,
				// AC 18, hit roll 19 and minimum threat 19, the attack hits (24 >= 18) and
				// threatens. A confirmation roll of 12 gives 17 < 18, so it is not a crit. A
				// confirmation roll of 1 never confirms.
				flub = (_hitRoll == 1);
				hit = ((_hitRoll == 20) || (!flub && ((_hitRoll + _toHit) >= _targetAC)));
				threat = (hit && _hitRoll >= _attack.getAttack().getCritMinThreat());
				crit = (_critRoll != 1) && threat && ((_critRoll + _toHit) >= _targetAC);
			}

			_flub = flub;
			_hit = hit;
			_threat = threat;
			_crit = crit;
		}

		private final int _toHit;
		private final int _targetAC;
		private final boolean _flub;
		private final boolean _hit;
		private final boolean _threat;
		private final boolean _crit;
	}

	private void updateDice() {
		Survey survey = new Survey();

		// The first row is outlined grey for a flub or an unconfirmed threat, red for a confirmed
		// crit, and has no outline otherwise.
		Color color1 = null;
		if (survey._flub)
			color1 = Color.GRAY;
		else if (survey._threat && !survey._crit)
			color1 = Color.GRAY;
		else if (survey._crit)
			color1 = Color.RED;

		_rowRoll1.assignDice(_hitRoll, survey._toHit, survey._hit, color1, true);

		boolean rollToConfirm = true;
		// Defaults to showing the confirmation roll when the rule field cannot be read or cast.
		try {
			rollToConfirm = (Boolean) Rules.getInstance().getFieldValue("Rules.Attack.CRIT_ROLL_TO_CONFIRM");
		} catch (Exception e) {}

		if (rollToConfirm)
			_rowRoll2.assignDice(_critRoll, survey._toHit, survey._crit, null, false);
		else {
			// Zeroing _critRoll means later Surveys, the miss log and any ResolvedCreatureAttack
			// all carry 0 for confirmation.
			_critRoll = 0;
			_rowRoll2.assignDice(0, 0, false, null, false);
		}
	}

	private static JLabel buildAttackHeader(String txt) {
		JLabel label = D20LF.L.labelCommon(txt, 14);
		label.setForeground(Color.GRAY);
		return label;
	}

	@Override
	protected JComponent buildCenter() {
		JComponent areaCenter = LAF.Area.Floating.vertical();

		// The header shows the dice expression from the DM's preferences, which the constructor
		// has already converted to a String.
		String _dice = (String) _dm.accessPreferences().accessObject("gameSystemDice");
		areaCenter.add(buildAttackHeader(TEXT_ATTACK_ROLL + " (" + _dice + ")"));
		areaCenter.add(_rowRoll1);
		
		JLabel attackHeader = buildAttackHeader(TEXT_CONFIRM_ROLL);
		areaCenter.add(attackHeader);
		areaCenter.add(_rowRoll2);
		areaCenter.add(_rowVsDefense);
		
		try {
			USE_CRIT_CONFIRMATION = (Boolean) Rules.getInstance().getFieldValue("Rules.Attack.CRIT_ROLL_TO_CONFIRM");
		} catch (Exception e) {}
		// When confirmation is off, the row stays in the layout but is disabled.
		if (!USE_CRIT_CONFIRMATION) {
			attackHeader.setEnabled(false);
			_rowRoll2.setEnabled(false);
		}

		JPanel area = LAF.Area.clear();

		area.add(_rowActors, BorderLayout.NORTH);
		area.add(areaCenter, BorderLayout.CENTER);
		area.add(_rowOptions, BorderLayout.SOUTH);

		return area;
	}

	@Override
	protected void commit() {
		// Resolution goes through the command buttons and ResolutionAction instead, so this path
		// must not be reached.
		throw new UnsupportedOperationException("this card doesn't commit in this way");
	}

	@Override
	public String defineTitle() {
		return "Resolve Attack";
	}

	private static class CardRow_AttackDice extends JComponent {
		private CardRow_AttackDice(RollOverrideListener listener) {
			_listener = listener;
			// Label 0 shows the die, 1 the sign, 2 the absolute modifier, 3 "=", and 4 the total.
			// Label 5 is laid out but gets no text here.
			_text = new JLabel[] { new D20RollLabel(), label(), label(), label(), label(), label() };
			_text[3].setText("=");
			_text[0].setCursor(new Cursor(Cursor.HAND_CURSOR));
			_text[0].addMouseListener(new Clicker());
			_outlined = null;

			setLayout(new AbsoluteLayout());

			for (JLabel text : _text)
				add(text);
		}

		private int _roll, _mod;
		private final JLabel[] _text;
		private Color _outlined;

		private static final Color HIT_TEXT = Color.RED;
		private final Color MISS_TEXT = Color.GRAY;

		private final RollOverrideListener _listener;

		/**
		 * With roll 12 and mod -3, the labels read 12, "-", "3", "=", "9". The relevant flag
		 * colours labels 1 to 5 red or grey and picks the hit or miss dice icon for label 0.
		 */
		private void assignDice(int roll, int mod, boolean relevant, Color outlined, boolean attack) {
			_roll = roll;
			_mod = mod;
			_outlined = outlined;

			_text[0].setText(Integer.toString(_roll));
			((D20RollLabel) _text[0])._isHit = relevant;
			_text[1].setText((mod >= 0) ? "+" : "-");
			_text[2].setText(Integer.toString(Math.abs(_mod)));
			_text[4].setText(Integer.toString(_roll + _mod));

			for (int i = 1; i < _text.length; i++)
				_text[i].setForeground((relevant) ? HIT_TEXT : MISS_TEXT);

			validate();
			repaint();
		}

		@Override
		public void doLayout() {
			Dimension size = getSize();

			int i = _text.length;
			while (i-- > 0) {
				JLabel label = _text[i];

				Dimension prefSize = label.getPreferredSize();

				// Label i is centred at (i+1)/6 of the width. At width 600 the die sits at 100 and
				// the total at 500, which matches the target AC label in the defense row.
				int cX = (int) (size.width * ((i + 1) / 6f));

				label.setBounds(cX - (prefSize.width / 2), 0, prefSize.width, size.height);
			}
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			if (null != _outlined) {
				D20LF.AA(g);

				Dimension size = getSize();

				g.setColor(_outlined);

				int arc = size.height;
				// The outline is inset so it spans about 85% of the height. At height 48,
				// (int)(40.8) is 40, so the gap is 4 and the rectangle is 4,4,w-8,40 with an arc
				// of 48.
				int gap = (size.height - (int) (size.height * 0.85)) / 2;
				g.drawRoundRect(gap, gap, size.width - (gap * 2), size.height - (gap * 2), arc, arc);
			}
		}

		private class Clicker extends EliteMouseAdapter {
			protected void leftClicked(MouseEvent me) {
				if (me.getClickCount() == 1) {
					JLabel label = (JLabel) me.getSource();

					try {
						// The prompt starts from the label's current text. Input that does not
						// parse, or values outside 1 to 20, are dropped whatever dice are
						// configured, so the stored roll stays unchanged.
						String override = D20LF.Dlg.showPromptForText(label, "Override Roll", label.getText(), 3);

						int roll = Integer.parseInt(override);

						if (roll < 1 || roll > 20)
							return;

						_listener.updateRoll(roll);
					}
					catch (NumberFormatException nfx) {
						// actually input is Num Chars, but invalid number
					}
					catch (UserCancelledException ucx) {
						// swallow and ignore
					}
				}
			}
		}
	}

	/**
	 * Draws the hit or miss dice icon centred and then the roll text over it. The fixed 48x48
	 * preferred size keeps the dice row layout stable.
	 */
	private static class D20RollLabel extends JLabel {
		private D20RollLabel() {
			super("???", SwingConstants.CENTER);
			setForeground(Color.WHITE);
			setFont(D20LF.F.common((float) FONT));

			_isHit = false;
		}

		private boolean _isHit;

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(48, 48);
		}

		@Override
		protected void paintComponent(Graphics g) {
			Dimension size = getSize();

			ImageIcon icon = (_isHit) ? LAF.Icons.HIT_DICE : LAF.Icons.MISS_DICE;

			int w = icon.getIconWidth();
			int h = icon.getIconHeight();
			g.drawImage(icon.getImage(), (size.width - w) / 2, (size.height - h) / 2, this);

			super.paintComponent(g);
		}
	}

	private class CardRow_VsDefense extends JComponent {
		private CardRow_VsDefense() {
			setLayout(new AbsoluteLayout());
			add(_areaVs);
			add(_labelTargetAC);
		}

		private final VsArea _areaVs = new VsArea();

		/**
		 * _targetACs and _choices are parallel arrays, and _defense is the index into both. For a
		 * target that is not a creature there is one entry and _defense keeps its default of 0.
		 */
		private int[] _targetACs;
		private String[] _choices;
		private byte _defense;

		private class VsArea extends JComponent {
			private VsArea() {
				// The west strut matches the pull-down button's width so the label stays centred
				// between them. showButton hides both together to keep that balance.
				_buttonPad = Box.createHorizontalStrut(_button.getPreferredSize().width);
				setLayout(new BorderLayout());
				add(_labelVs, BorderLayout.CENTER);
				add(_button, BorderLayout.EAST);
				add(_buttonPad, BorderLayout.WEST);
			}

			private final JLabel _labelVs = D20LF.L.labelCommon("", SwingConstants.LEFT, FONT);

			private final Component _buttonPad;
			private final JComponent _button = PanelFactory.newFloatingPanelV(LAF.Button.pulldown(new PopupVsAction()));

			private void updateVs(String type) {
				_labelVs.setText(type);
			}

			private void showButton(boolean visible) {
				_button.setVisible(visible);
				_buttonPad.setVisible(visible);
			}

			private class PopupVsAction extends AbstractAction {
				@Override
				public void actionPerformed(ActionEvent ae) {
					JPopupMenu popup = D20LF.Mn.popup();
					// One menu item per defense choice, labelled with the normalised names set by
					// assignDefender.
					for (byte d = 0; d < _choices.length; d++)
						popup.add(D20LF.Mn.menuItem(new ChangeVsAction(d)));

					popup.show(_labelVs, 0, _labelVs.getSize().height / 2 + _labelVs.getPreferredSize().height / 2);
				}

				private class ChangeVsAction extends AbstractAction {
					private ChangeVsAction(byte defense) {
						super(_choices[defense]);
						_vsDefense = defense;
					}

					private final byte _vsDefense;

					@Override
					public void actionPerformed(ActionEvent ae) {
						// The choice is also written into the attack itself, so the
						// ResolvedCreatureAttack and the miss log report the same defense. Then
						// the AC label and both dice rows are recomputed.
						_defense = _vsDefense;

						_attack.getAttack().setDefense(_defense);

						_areaVs.updateVs(_choices[_defense]);

						updateTargetAC();

						updateDice();

						CardRow_VsDefense.this.validate();
						_areaVs.repaint();
					}
				}
			}
		}

		private void assignDefender(DeclaredCreatureAttack attack) {
			Target_Abstract target = attack.getTarget();

			if (target instanceof Target_CreatureInPlay) {
				// The attack's stored defense index must fall inside these choices, because it
				// indexes _choices and, later, _targetACs.
				_choices = AttackOptionsMemory.buildDefenseChoices(_dm);

				Target_CreatureInPlay targetCreature = (Target_CreatureInPlay) target;

				_defense = attack.getAttack().getDefense();

				_areaVs.updateVs(_choices[_defense]);

				CreatureInPlay creature = (CreatureInPlay) targetCreature.accessTarget();

				ArmorClassModifiers ACMods = new ArmorClassModifiers(creature.getTemplate(), EffectModifiers.getFinalACModifiers(creature));

				_targetACs = new int[_choices.length];
				String[] choices = new String[_choices.length];

				int[] customACs = resolveCustomDefenses(creature);

				// "ac", "flat" and "touch" match case-insensitively and map to the modified armour
				// class values. Every other choice takes the next custom defense in order. With
				// choices [ac, x, touch, y], x gets customACs[0] and y gets customACs[1].
				int cidx = 0;
				for (int i = 0; i < _choices.length; i++) {
					if (_choices[i].equalsIgnoreCase("ac")) {
						_targetACs[i] = ACMods.resolveNormal_Modified();
						choices[i] = "AC";
					} else if (_choices[i].equalsIgnoreCase("flat")) {
						_targetACs[i] = ACMods.resolveFlat_Modified();
						choices[i] = "Flat";
					} else if (_choices[i].equalsIgnoreCase("touch")) {
						_targetACs[i] = ACMods.resolveTouch_Modified();
						choices[i] = "Touch";
					} else {
						_targetACs[i] = customACs[cidx];
						choices[i] = _choices[i];
						cidx++;
					}
				}

				// The normalised display names replace the raw choices only after the label was
				// first set from the raw name.
				_choices = choices;
				
				_areaVs.showButton(true);
			} else {
				int base = 10;
				try {
					// The base AC from the rules is used as the only defense against a
					// non-creature target, and 10 is used when the lookup fails.
					base = (int) Rules.getInstance().getFieldValue("Rules.AC.BASE_AC");
				} catch (Exception e) {
					base = 10;
				}
				
				_targetACs = new int[] { base };
				_areaVs.showButton(false);
				_areaVs.updateVs("the ground");
			}
			
			updateTargetAC();
			repaint();
		}

		private void updateTargetAC() {
			_labelTargetAC.setText(Integer.toString(resolveTargetAC()));
		}

		/**
		 * Each custom defense is the template score plus the matching effect modifier, so a score
		 * of 14 with a -2 effect gives 12. With no effects, the modifiers stay 0 and the bare
		 * scores are returned.
		 */
		private int[] resolveCustomDefenses(CreatureInPlay creature) {
			short[] scores = creature.getTemplate().getCustomDefense();
			int[] modifiers = new int[scores.length];

			if (creature.hasEffects()) {

				EffectScoreModifier[] ACMods = EffectModifiers.getFinalACModifiers(creature).getCustomModifier();

				for (int i = 0; i < ACMods.length; i++)
					modifiers[i] = ACMods[i].getModifier();
			}

			for (int i = 0; i < modifiers.length; i++)
				modifiers[i] += scores[i];

			return modifiers;
		}

		private final JLabel _labelTargetAC = label();

		@Override
		public void doLayout() {
			Dimension size = getSize();

			// The vs area is centred within the left two-thirds, capped at that width. At width
			// 600, with a preferred width of 250, the gap is 75, and the AC label is centred at
			// 500.
			int maxW = (int) (size.width * (2 / 3f));

			int prefW = _areaVs.getPreferredSize().width;
			int w = Math.min(prefW, maxW);
			int gap = (maxW - w) / 2;
			_areaVs.setBounds(new Rectangle(gap, 0, w, size.height));

			prefW = _labelTargetAC.getPreferredSize().width;
			int cX = (int) (size.width * (5 / 6f));
			_labelTargetAC.setBounds(cX - (prefW / 2), 0, prefW, size.height);
		}

		private int resolveTargetAC() {
			return _targetACs[_defense];
		}
	}

	@Override
	protected JComponent[] buildCommands() {
		boolean useAD = false;
		useAD = _dm.accessPreferences().accessBoolean("useAD");
		
		String[] names = null;
		JButton[] buttons = null;
			// All seven buttons are built back to front, and the index of each name, action and
			// button lines up with the BUTTONS constants. Each image is looked up as "attack" plus
			// the name.
			names = new String[] {"CritMiss", "Miss", "Hit", "Advantage", "Disadvantage", "Threat", "Crit"};
			Action[] actions = new Action[] { new CritMissAction(), new MissAction(), new HitAction(), new AdvantageAction(), new DisadvantageAction(), new ThreatAction(), new CritAction() };
			buttons = new JButton[actions.length];

			int i = buttons.length;
			while (i-- > 0) {
				buttons[i] = LAF.Button.png("attack" + names[i], actions[i]);
			}

		// Every button starts hidden and disabled. The loop below then enables and shows each one
		// named, and since names lists all seven, all end enabled and visible.
		for (int j = 0; j < buttons.length; j++) {
			buttons[j].setEnabled(false);
			buttons[j].setVisible(false);
		}
		
		if (buttons != null && names != null) {
			for (String name : names) {
				if (name.equals(BUTTONS.CritMiss.getName())){
					buttons[BUTTONS.CritMiss.getIndex()].setEnabled(true);
					buttons[BUTTONS.CritMiss.getIndex()].setVisible(true);
				} else if (name.equals(BUTTONS.Miss.getName())){
					buttons[BUTTONS.Miss.getIndex()].setEnabled(true);
					buttons[BUTTONS.Miss.getIndex()].setVisible(true);
				} else if (name.equals(BUTTONS.Hit.getName())){
					buttons[BUTTONS.Hit.getIndex()].setEnabled(true);
					buttons[BUTTONS.Hit.getIndex()].setVisible(true);
				} else if (name.equals(BUTTONS.Advantage.getName())){
					buttons[BUTTONS.Advantage.getIndex()].setEnabled(true);
					buttons[BUTTONS.Advantage.getIndex()].setVisible(true);
				} else if (name.equals(BUTTONS.Disadvantage.getName())){
					buttons[BUTTONS.Disadvantage.getIndex()].setEnabled(true);
					buttons[BUTTONS.Disadvantage.getIndex()].setVisible(true);
				} else if (name.equals(BUTTONS.Threat.getName())){
					buttons[BUTTONS.Threat.getIndex()].setEnabled(true);
					buttons[BUTTONS.Threat.getIndex()].setVisible(true);
				} else if (name.equals(BUTTONS.Crit.getName())){
					buttons[BUTTONS.Crit.getIndex()].setEnabled(true);
					buttons[BUTTONS.Crit.getIndex()].setVisible(true);
				}
			}
			
			_bCMiss = buttons[BUTTONS.CritMiss.getIndex()];
			_bMiss = buttons[BUTTONS.Miss.getIndex()];
			_bHit = buttons[BUTTONS.Hit.getIndex()];
			_bAdvantage = buttons[BUTTONS.Advantage.getIndex()];
			_bDisadvantage = buttons[BUTTONS.Disadvantage.getIndex()];
			_bThreat = buttons[BUTTONS.Threat.getIndex()];			
			_bCrit = buttons[BUTTONS.Crit.getIndex()];
		}
		// Advantage and Disadvantage are hidden, though still enabled, unless the "useAD"
		// preference is set.
		if (!useAD) {
			_bAdvantage.setVisible(false);
			_bDisadvantage.setVisible(false);
		}
		return buttons;
	}
	

	private abstract class ResolutionAction extends AbstractAction {
		private ResolutionAction(String name) {
			super(name);
		}

		@Override
		public final void actionPerformed(ActionEvent ae) {
			// resolution() runs first because subclasses play sounds, set isCritMiss, or set the
			// flank option and advantage preferences that the code below reads.
			ResolvedCreatureAttack _resolution = resolution();
			try {
				// A consumable ammo pool that is exhausted first tries to consume a feature
				// trigger linked to its source. If none is consumed, the pool's rest() is called.
				if (_attack.getAmmoPool() != null && _attack.getAmmoPool().isConsumable() && _attack.getAmmoPool().isExhausted()) {
					boolean consumed = _attack.getAttacker().getTemplate().getFeatureTriggersManager().consumeTrigger(_attack.getAmmoPool().getSourceLink());
					if (!consumed) {
						_attack.getAmmoPool().rest();
					}
				}
				// A non-null resolution means a hit: the options are saved, the hit animation
				// plays, a crit or a normal attack sound plays, and a damage card is demanded. A
				// null resolution plays the miss animation and writes the game log entry.
				if (null != _resolution) {
					_attack.setOptions(_rowOptions.accessView().buildMemory());

					MapAnimationFactory.playAttack(_dm, _attack, true);

					if (_resolution.isCrit())
						_dm.playSoundOnGMandPCs(D20Sound.ID.CONFIRMED_CRIT.getId());
					else
						_dm.playSoundOnGMandPCs(D20Sound.ID.ATTACK.getId());

					ResolveDamageCard card = new ResolveDamageCard(_dm, _resolution);
					_dm.demandCard(card);
				} else {
					_attack.setOptions(_rowOptions.accessView().buildMemory());

					MapAnimationFactory.playAttack(_dm, _attack, false);

					updateGameLog_Miss();
				}
			} catch (Exception e) {
				LoggingManager.severe(ResolutionAction.class, "Failed to resolve attack", e);
			}

			discardCard();
		}

		protected abstract ResolvedCreatureAttack resolution();

		private void updateGameLog_Miss() {
			boolean isFlank = _attack.getOptions().isFlank();
			boolean useAD = false;
			useAD = _dm.accessPreferences().accessBoolean("useAD");
			Dice dice = null;

			ArrayList<Integer> rawRolls = new ArrayList<Integer>();
			try {
				// When either the hasAdvantage or hasDisadvantage preference is set, the dice
				// count is doubled and the confirmation roll is logged as a second raw roll. Those
				// preferences are set only by the Advantage and Disadvantage actions and are not
				// cleared in this class. If the dice string fails to parse, dice stays null.
				dice = new Dice((String) Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice"));

				rawRolls.add(_hitRoll);

				if (_dm.accessPreferences().accessBoolean("hasDisadvantage") || 
						_dm.accessPreferences().accessBoolean("hasAdvantage")) {
					dice.setNum(dice.getNum() * 2);
					rawRolls.add(_critRoll);
				}
			} catch (DiceFormatException e) {}
			_dm.accessChannels().rollDiceToGameLog(dice, "red", rawRolls);

			ArrayList<GameLogEntryToken> tokens = new ArrayList<>();

			AbstractCreatureInPlay attacker = _attack.getAttacker();
			tokens.add(GameLogTokenFactory.buildCtr(attacker));
			tokens.add(GameLogTokenFactory.buildText(" vs. " + _attack.resolveDefense(_dm)));
			tokens.add(GameLogTokenFactory.buildText(" rolls "));

			// Rolls are shown publicly for player-marked attacks or when the DM shows rolls.
			boolean isPublic = _attack.isMarkedPlayer() || _dm.showRolls();
			tokens.add(GameLogTokenFactory.DiceRolls.d20(_hitRoll, attacker, isPublic));
			if (isFlank && useAD) {
				tokens.add(GameLogTokenFactory.DiceRolls.d20(_critRoll, attacker, isPublic));
			}

			tokens.add(GameLogTokenFactory.buildText(" for a "));

			// Both totals use the current to-hit. With to-hit 4, a hit roll of 7 and a
			// confirmation roll of 15, the totals are 11 and 19. With flank and useAD, the first
			// is marked with high true (11 <= 19) and the second with false. Otherwise only the
			// first is added, with high true.
			int[] rolls = { _attack.resolveToHit(_dm) + _hitRoll, _attack.resolveToHit(_dm) + _critRoll };
			boolean high = true;
			if (isFlank && useAD) {
				high = (rolls[0] <= rolls[1]) ? true : false;
			}
			tokens.add(new GameLogEntryToken_Dice(rolls[0], isPublic, high));
			if (isFlank && useAD) {
				tokens.add(GameLogTokenFactory.buildText(" and "));
				tokens.add(new GameLogEntryToken_Dice(rolls[1], isPublic, !high));
			}

			if (isCritMiss) {
				tokens.add(GameLogTokenFactory.buildText("; CRITICALLY MISSES "));
			} else {
				tokens.add(GameLogTokenFactory.buildText("; MISSES "));				
			}

			Target_Abstract target = _attack.getTarget();
			if (target instanceof Target_CreatureInPlay) {
				tokens.add(GameLogTokenFactory.buildCtr(((Target_CreatureInPlay) target).accessTarget()));
			} else {
				tokens.add(GameLogTokenFactory.buildText(target.declareName()));
			}

			tokens.add(GameLogTokenFactory.buildText(" with "));
			tokens.add(GameLogTokenFactory.buildText(_attack.formatName() + ". "));

			// Rolls the dice again only to send the raw rolls to the dice box in red.
			if (dice != null) {
				dice.roll().SendToDiceBox("red", rawRolls);
			}

			_dm.addToGameLog(new GameLogEntry(tokens, "Attacks"));
		}
	}

	private class CritMissAction extends ResolutionAction {
		private CritMissAction() {
			super(BUTTONS.CritMiss.getName());

			HTMLTooltip ttip = new HTMLTooltip();
			ttip.append("Press if attack roll is a ").bold("CRITICAL MISS").append('.');
			putValue(SHORT_DESCRIPTION, ttip.conclude());
		}

		@Override
		protected ResolvedCreatureAttack resolution() {
			// Sets the flag read by updateGameLog_Miss. Returning null sends actionPerformed down
			// the miss path.
			isCritMiss = true;
			_dm.playSoundOnGMandPCs(D20Sound.ID.CRIT_MISS.getId());
			return null;
		}
	}

	private class MissAction extends ResolutionAction {
		private MissAction() {
			super("Miss");

			HTMLTooltip ttip = new HTMLTooltip();
			ttip.append("Press if attack roll is a ").bold("MISS").append('.');
			putValue(SHORT_DESCRIPTION, ttip.conclude());
		}

		@Override
		protected ResolvedCreatureAttack resolution() {
			// A natural 1 still gets the critical-miss sound even though the DM pressed Miss.
			if (_hitRoll == 1)
				_dm.playSoundOnGMandPCs(D20Sound.ID.CRIT_MISS.getId());
			else
				_dm.playSoundOnGMandPCs(D20Sound.ID.MISS.getId());

			return null;
		}
	}

	public class HitAction extends ResolutionAction {
		public HitAction() {
			super("Hit");

			HTMLTooltip ttip = new HTMLTooltip();
			ttip.append("Press if attack roll is a normal ").bold("HIT").append('.');
			putValue(SHORT_DESCRIPTION, ttip.conclude());
		}

		@Override
		protected ResolvedCreatureAttack resolution() {
			// Both flags are false for a plain hit. CritAction passes the first flag true, and
			// ThreatAction, Advantage and Disadvantage pass the second true.
			return new ResolvedCreatureAttack(_attack, _hitRoll, _critRoll, false, false);
		}
	}
	
	public class AdvantageAction extends ResolutionAction {
		public AdvantageAction() {
			super("Advantage");

			HTMLTooltip ttip = new HTMLTooltip();
			ttip.append("Press if attack roll is rolled with ").bold("Advantage").append(".");
			putValue(SHORT_DESCRIPTION, ttip.conclude());
		}

		@Override
		protected ResolvedCreatureAttack resolution() {
			// The flank option is set before actionPerformed saves the options memory. The
			// advantage and disadvantage preferences are made mutually exclusive so the miss log
			// doubles the dice only once.
			_rowOptions.accessView().setFlank(true);
			_dm.accessPreferences().assignBoolean("hasDisadvantage", false);
			_dm.accessPreferences().assignBoolean("hasAdvantage", true);
			return new ResolvedCreatureAttack(_attack, _hitRoll, _critRoll, false, true);
		}
	}

	public class DisadvantageAction extends ResolutionAction {
		public DisadvantageAction() {
			super("Disadvantage");

			HTMLTooltip ttip = new HTMLTooltip();
			ttip.append("Press if attack roll is rolled with ").bold("Disadvantage").append(".");
			putValue(SHORT_DESCRIPTION, ttip.conclude());
		}

		@Override
		protected ResolvedCreatureAttack resolution() {
			// Mirrors AdvantageAction, with the two preference flags swapped.
			_rowOptions.accessView().setFlank(true);
			_dm.accessPreferences().assignBoolean("hasAdvantage", false);
			_dm.accessPreferences().assignBoolean("hasDisadvantage", true);
			return new ResolvedCreatureAttack(_attack, _hitRoll, _critRoll, false, true);
		}
	}

	public class ThreatAction extends ResolutionAction {
		public ThreatAction() {
			super("Threat");

			HTMLTooltip ttip = new HTMLTooltip();
			ttip.append("Press if attack roll is a ").bold("THREAT").append(" but does not confirm a critical hit.");
			putValue(SHORT_DESCRIPTION, ttip.conclude());
		}

		@Override
		protected ResolvedCreatureAttack resolution() {
			// Same flags as Advantage and Disadvantage, but without changing the flank option or
			// the preferences.
			return new ResolvedCreatureAttack(_attack, _hitRoll, _critRoll, false, true);
		}
	}

	public class CritAction extends ResolutionAction {
		public CritAction() {
			super("Crit");

			HTMLTooltip ttip = new HTMLTooltip();
			ttip.append("Press if attack roll confirms a ").bold("CRITICAL").append(" hit");
			putValue(SHORT_DESCRIPTION, ttip.conclude());
		}

		@Override
		protected ResolvedCreatureAttack resolution() {
			// Only this resolution makes isCrit true, which picks the confirmed-crit sound in
			// actionPerformed.
			return new ResolvedCreatureAttack(_attack, _hitRoll, _critRoll, true, false);
		}
	}
}
