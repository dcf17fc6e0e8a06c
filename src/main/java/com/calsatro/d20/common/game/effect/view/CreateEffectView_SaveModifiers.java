/*
 * Builds one score-modifier view control per saving throw from an effect model's save modifiers
 * and labels them with save names looked up by name from Rules. The number of controls comes from
 * the length of the Rules save map, and each index is passed to accessSave. conformTo later walks
 * the existing controls with those same indices to re-sync them to another model.
 */
package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.effect.EffectModifierSaves;
import com.calsatro.d20.common.game.effect.EffectModifiers;

public class CreateEffectView_SaveModifiers extends CreateEffectView_AbstractModifiers{

	@Override
	protected EffectScoreModifierVC[] declareVCs(EffectModifiers model) {
		EffectModifierSaves saves = model.getSavingThrowModifiers();
		
		String[] FULL_NAMES = new String[0];
		byte[] MAP = new byte[0];
		// If either lookup throws, the arrays stay empty, so no controls are built.
		try {
			FULL_NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Save.FULL_NAMES");
			MAP = (byte[]) Rules.getInstance().getFieldValue("Rules.Save.MAP");
		} catch (Exception e) {
			e.printStackTrace();
		}

		EffectScoreModifierVC[] vcs = new EffectScoreModifierVC[MAP.length];
		// The index is a byte, matching what accessSave takes.
		for(byte i=0;i<vcs.length;i++)
			vcs[i] = new EffectScoreModifierVC(saves.accessSave(i),true);
		
		return vcs;
	}

	@Override
	protected String[] declareNames() {
		String[] FULL_NAMES = new String[0];
		// If the lookup fails, no names are returned.
		try {
			FULL_NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Save.FULL_NAMES");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return FULL_NAMES;
	}

	@Override
	public String formatName() {
		return "Save";
	}

	@Override
	public void conformTo(EffectModifiers model) {
		EffectModifierSaves saves = model.getSavingThrowModifiers();
		for(byte i=0;i<_vcs.length;i++)
			_vcs[i].conformTo(saves.accessSave(i));
	}

}
