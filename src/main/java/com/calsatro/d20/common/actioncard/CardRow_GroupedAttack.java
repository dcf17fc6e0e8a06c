/*
 * Shows one group of declared attacks as a selectable row. The row has the attack name, one to-hit
 * toggle per attack, and a footer with damage and a defence picker. The row toggle, the to-hit
 * buttons and the pulldown all write their selection into the shared PotentialGroupAttack, and the
 * row reads name, damage and the chosen defence back from it. A "declareAttacksOneClick"
 * preference turns row and to-hit clicks into immediate submits through the card's OK button.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.attack.AttackOptionsMemory;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

public class CardRow_GroupedAttack extends CardRow_ToggleButton{
	private final AbstractApp _app;
	private DeclareAttacksCard.PotentialGroupAttack _attacks;
	private final JLabel _labelName;
	private final FooterArea _areaFooter;
	private final ToHitArea _areaToHits;
	private String[] _choices;
	private final DeclareAttacksCard _card;
	private static final int SMALL = 14, MED = 18;
	
	public CardRow_GroupedAttack (
			final AbstractApp app, 
			final DeclareAttacksCard card,  
			final DeclareAttacksCard.PotentialGroupAttack attacks) {
		this._app = app;
		this._card = card;
		// Stays null until assignAttacks runs at the end of the constructor, after all the
		// sub-areas it updates exist.
		this._attacks = null;

		this._labelName = LAF.Label.common("", SwingConstants.LEFT, MED);
		this._areaFooter = new FooterArea();
		this._areaToHits = new ToHitArea();
		
		JComponent area = LAF.Area.clear();
		area.add(this._labelName, BorderLayout.CENTER);
		area.add(this._areaToHits, BorderLayout.EAST);
		
		setLayout(new BorderLayout());
		add(area, BorderLayout.CENTER);
		add(this._areaFooter, BorderLayout.SOUTH);
		
		addActionListener(new SelectAllAction());

		assignAttacks(attacks);
		setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
	}
	
	private class FooterArea extends JComponent {
		private final JLabel _labelDamage;
		private final VsArea _vsArea;

		private FooterArea() {
			this._labelDamage = LAF.Label.common("", SwingConstants.LEFT, SMALL);
			this._vsArea = new VsArea();
			
			setLayout(new BorderLayout(4, 0));
			add(this._vsArea, BorderLayout.WEST);
			add(this._labelDamage, BorderLayout.CENTER);
		}

		private class VsArea extends JComponent {
			private final JLabel _labelVs;
			
			private VsArea() {
				this._labelVs = LAF.Label.common("", SMALL);
				
				setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
				add(this._labelVs);
				add(PanelFactory.newFloatingPanelV(LAF.Button.pulldown(new PopupVsAction())));
			}
			
			private class PopupVsAction extends AbstractAction {
				@Override
				public void actionPerformed(final ActionEvent ae) {
					JPopupMenu popup = D20LF.Mn.popup();
					// One menu item per defence choice; the byte loop index is both the position
					// in _choices and the value passed to selectVs.
					for(byte d = 0; d < _choices.length; d++) {
						popup.add(D20LF.Mn.menuItem(new ChangeVsAction(d)));
					}
					popup.show(_labelVs, 0, _labelVs.getSize().height);
				}

				private class ChangeVsAction extends AbstractAction {
					private final byte _defense;
					
					private ChangeVsAction(final byte defense) {
						super(_choices[defense]);
						
						this._defense = defense;
					}
					
					@Override
					public void actionPerformed(final ActionEvent ae) {
						// The label text is set here and then set again by updateVs from
						// resolveVs, so the shown text follows what the model accepted.
						_labelVs.setText(_choices[_defense]);
						_attacks.selectVs(_defense);
						updateVs(true);
						CardRow_GroupedAttack.this.validate();
						VsArea.this.repaint();
					}
				}
			}
		}
	}
	
	private void assignAttacks(final DeclareAttacksCard.PotentialGroupAttack attacks) {
		// The defence choices are rebuilt on every assignment, so the pulldown and the vs label
		// index into the current list.
		this._choices = AttackOptionsMemory.buildDefenseChoices(this._app);
		
		this._attacks = attacks;
		
		// A null group leaves the row blank, hidden in its name and footer, disabled, and treated
		// as vacant.
		boolean visible = this._attacks != null;

		HTMLTooltip tooltip = new HTMLTooltip();
		if(visible) {
			String name = this._attacks.resolveName();
			this._labelName.setText(name);
			tooltip.append("Attack Name: ").bold(name);
		} else
			this._labelName.setText("");
		// Runs after _attacks is set because it builds one button per attack in the new group.
		this._areaToHits.updateToHits();
		if(visible) {
			String dmg = this._attacks.resolveDamage(this._app);
			this._areaFooter._labelDamage.setText(dmg);
			tooltip.br().append("Damage: ").bold(dmg);
		} else
			this._areaFooter._labelDamage.setText("");
		this.updateVs(visible);
		
		this._labelName.setVisible(visible);
		this._areaFooter.setVisible(visible);
		setEnabled(visible);

		// The tooltip is set only for a non-null group with tooltips enabled; otherwise any
		// earlier tooltip is left as it was.
		if(visible && this._app.showTooltips())
			setToolTipText(tooltip.toString());
	}

	private void updateVs(final boolean visible) {
		// resolveVs must return an index inside _choices whenever visible is true.
		this._areaFooter._vsArea._labelVs.setText(visible ? this._choices[this._attacks.resolveVs()] : "");
	}
	
	@Override
	protected boolean isVacant() {
		return null == this._attacks;
	}

	@Override
	protected boolean isAnythingSelected() {
		// Reads through _attacks, so it is valid only when isVacant is false.
		return this._attacks.isAnythingSelected();
	}
	
	private class SelectAllAction implements ActionListener {
		@Override
		public void actionPerformed(final ActionEvent e) {
			boolean selected = isSelected();
			// Copies the row toggle's state into both the model and every to-hit button, keeping
			// all three in step.
			_attacks.selectAll(selected);
			_areaToHits.selectAll(selected);

			// In one-click mode, toggling the row also submits the card at once.
			if(oneClick()) {
				_card.clickOK();
			}
		}
	}
	
	private class ToHitArea extends JComponent {
		private ToHitArea() {
			// One row with as many columns as buttons and a two-pixel gap between them.
			this.setLayout(new GridLayout(1, 0, 2, 0));
		}
		
		private void updateToHits() {
			// Clears the old buttons first, so a reassignment never keeps buttons from a previous
			// group.
			_areaToHits.removeAll();
			if(null != _attacks){
				for(final DeclaredCreatureAttack attack : _attacks.accessAllAttacks()){
					ToHitButton button = new ToHitButton(attack);

					_areaToHits.add(button);
				}
			}
			
			CardRow_GroupedAttack.this.validate();
			CardRow_GroupedAttack.this.repaint();
		}
		
		private void selectAll(final boolean selected) {
			// The cast holds because updateToHits adds only ToHitButtons here.
			for(final Component button : _areaToHits.getComponents()){
				((ToHitButton)button).setSelected(selected);
			}
		}
	}
	
	private class ToHitButton extends JToggleButton {
		private final DeclaredCreatureAttack _attack;
		
		private ToHitButton(final DeclaredCreatureAttack attack) {
			this._attack = attack;
			
			D20LF.Bttn.strip(this);
			setCursor(new Cursor(Cursor.HAND_CURSOR));
			// The listener is chosen once at construction, so a preference change affects only
			// buttons built later.
			addActionListener(oneClick() ? new TriggerToHitAction() : new ToggleToHitAction());

			Dimension size = JAdvImageFactory.getLabelRect(0, 0, this._attack.formatToHit(_app), getFont()).getSize();
			// Width is the to-hit text width plus 4 pixels of padding, and height is fixed at MED
			// (18).
			setPreferredSize(new Dimension(size.width + 4, MED));
		}
		
		@Override
		protected void paintComponent(final Graphics g) {
			final Graphics2D g2=(Graphics2D)g;
			
			final Dimension size=getSize();
			g2.setColor(isSelected() ? COLOR_SUBSELECT : COLOR_VACANT);
			// Insets the pill 4 pixels top and bottom, so an 18-high button gets a 10-high rounded
			// fill.
			g2.fillRoundRect(0, 4, size.width-1, size.height-8, 4, 4);

			JAdvImageFactory.paintLabel(g2, size.width/2, size.height/2-1, this._attack.formatToHit(_app), getFont(), getForeground());
		}
		
		private class TriggerToHitAction implements ActionListener {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				_attacks.selectAttackSelected(_attack, isSelected());
				_card.clickOK();
			}
		}
		
		private class ToggleToHitAction implements ActionListener {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				_attacks.selectAttackSelected(_attack, isSelected());
				// Keeps the row toggle selected while any single attack in the group is still
				// selected.
				CardRow_GroupedAttack.this.setSelected(_attacks.isAnythingSelected());
				CardRow_GroupedAttack.this.repaint();
			}
		}
	}
	
	private boolean oneClick() {
		return this._app.accessPreferences().accessBoolean("declareAttacksOneClick");
	}
}
