/*
 * Shows and transfers one ability score of a creature template during a merge, with one nested
 * subclass per ability. Each subclass finds its ability id by reading a named field through Rules.
 * The shared code uses that id to label the row, compute the modifier, read a score bundle from a
 * template and write it back. buildContent creates the two text fields that updateContent later
 * fills, so it must run first. When a target exists, a left-button release on the row reports an
 * AbilityRoll built from the modifier cached by the last updateContent.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

abstract class MergeableAbility extends MergeableData<AbilityBundle> {
	
	static class Str extends MergeableAbility {
		@Override
		protected byte id() {
			// Falls back to 0 when the Rules lookup fails, and the exception is only printed.
			// Every sibling subclass below repeats the same pattern.
			byte retv = 0;
			try {
				retv = ((Byte) Rules.getInstance().getFieldValue("Rules.Ability.STR")).byteValue();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return retv;
		}
	}
	
	static class Dex extends MergeableAbility {
		@Override
		protected byte id() {
			byte retv = 0;
			try {
				retv = ((Byte) Rules.getInstance().getFieldValue("Rules.Ability.DEX")).byteValue();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return retv;
		}
	}
	
	static class Con extends MergeableAbility {
		@Override
		protected byte id() {
			byte retv = 0;
			try {
				retv = ((Byte) Rules.getInstance().getFieldValue("Rules.Ability.CON")).byteValue();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return retv;
		}
	}
	
	static class Int extends MergeableAbility {
		@Override
		protected byte id() {
			byte retv = 0;
			try {
				retv = ((Byte) Rules.getInstance().getFieldValue("Rules.Ability.INT")).byteValue();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return retv;
		}
	}
	
	static class Wis extends MergeableAbility {
		@Override
		protected byte id() {
			byte retv = 0;
			try {
				retv = ((Byte) Rules.getInstance().getFieldValue("Rules.Ability.WIS")).byteValue();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return retv;
		}
	}
	
	static class Cha extends MergeableAbility {
		@Override
		protected byte id() {
			byte retv = 0;
			try {
				retv = ((Byte) Rules.getInstance().getFieldValue("Rules.Ability.CHA")).byteValue();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return retv;
		}
	}

	private JTextField _textVal, _textMod;
	
	@Override
	JComponent buildContent() {
		// The score field is bold. The modifier field is narrowed to three columns and centered,
		// for values such as "+2" or "-1".
		_textVal = D20LF.F.goBold(buildText());
		_textMod = buildText();
		_textMod.setColumns(3);
		_textMod.setHorizontalAlignment(SwingConstants.CENTER);
		
		JComponent areaR = LAF.Area.clear(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		areaR.add(_textVal);
		areaR.add(_textMod);
		JComponent area = LAF.Area.clear();
		// If the full-name lookup fails, the row is built without its left label, but the value
		// area is still added.
		try {
			String fullName = (String) Rules.getInstance().invokeMethod("Rules.Ability.getFullName", new Object[]{Byte.valueOf(id())});
			area.add(MergeableBox.buildLeftLabel(fullName), BorderLayout.CENTER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		area.add(areaR, BorderLayout.EAST);
		
		if (hasTarget())
			area.addMouseListener(new EliteMouseAdapter() {
				@Override
				protected void leftReleased(MouseEvent me) {
					peekApp().recognizeAbilityRoll(peekTarget(), new AbilityRoll(id(), _modCalc));
				}
			});
		
		return area;
	}
	
	private static JTextField buildText(){
		JTextField text = LAF.Text.field(2);
		text.setEditable(false);
		text.setHorizontalAlignment(SwingConstants.RIGHT);
		text.setBorder(null);
		text.setOpaque(false);
		return text;
	}
	
	protected abstract byte id();
	
	/**
	 * Prefixes a star to mark a score that differs from its base; for example, withStar(14, true)
	 * gives "*14".
	 */
	private static String withStar(int num, boolean star){
		String numWithStar = Integer.toString(num);
		if(star)
			numWithStar = '*' + numWithStar;
		return numWithStar;
	}

	private byte _ability;
	private int _modCalc;
	@Override
	void updateContent(AbilityBundle data) {
		this._ability = data._val;
		
		// -127 marks an ability the creature does not have
		_textVal.setText(_ability == -127 ? " " : withStar(_ability, data._val != data._base));
		
		// If getMod fails, _modCalc keeps its previous value, and the mouse listener then uses
		// that value.
		try {
			_modCalc = ((Integer) Rules.getInstance().invokeMethod("Rules.Ability.getMod", new Object[]{Byte.valueOf(_ability)})).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String mod = "";
		// A non-negative modifier gets an explicit plus, so 2 becomes "+2" and 0 becomes "+0". An
		// absent ability (-127) leaves the field empty.
		if (_ability != -127) {
			mod = Integer.toString(_modCalc);
			if (_modCalc >= 0)
				mod = "+" + mod;
		}
		
		_textMod.setText(mod);
	}
	
	@Override
	final AbilityBundle peekData(CreatureTemplate template) {
		byte id = id();
		return new AbilityBundle(
				template.getAbilityScore(id), 
				template.getAbilityScoreBase(id), 
				template.getAbilityScoreMods(id));
	}
	
	@Override
	final void pokeData(CreatureTemplate template, AbilityBundle data) {
		// Only the base and the mods are written back, so the bundle's current score is never set
		// on the template directly.
		template.setAbilityScoreBase(id(), data._base, true);
		template.setAbilityScoreMods(id(), data._mod);
	}
}
