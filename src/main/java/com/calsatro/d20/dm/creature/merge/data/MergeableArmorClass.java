/*
 * Shows and transfers the armor class parts of a creature template. Each value subclass picks a
 * fixed slot from 0 through 5 in the array returned by getAC, and the shared peekData and pokeData
 * read and write that slot. Summary, Dex and Size instead derive read-only text from the template:
 * they report themselves inert and throw if asked to write. Labels other than the summary are
 * indented by two spaces relative to "Armor Class".
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.view.Content_AC;

abstract class MergeableArmorClass extends MergeableLabeledValue<Byte> {
	
	static class Natural extends MergeableArmorClass {
		@Override
		protected byte id() {
			return 0;
		}
	}
	
	static class Armor extends MergeableArmorClass {
		@Override
		protected byte id() {
			return 1;
		}
	}
	
	static class Shield extends MergeableArmorClass {
		@Override
		protected byte id() {
			return 2;
		}
	}
	
	static class Deflect extends MergeableArmorClass {
		@Override
		protected byte id() {
			return 3;
		}
	}
	
	static class Unnamed extends MergeableArmorClass {
		@Override
		protected byte id() {
			return 4;
		}
	}
	
	static class Dodge extends MergeableArmorClass {
		@Override
		protected byte id() {
			return 5;
		}
	}
	
	private abstract static class Inert extends MergeableLabeledValue<String> {
		@Override
		protected final boolean isInert() {
			return true;
		}
		
		@Override
		final void pokeData(CreatureTemplate template, String data) {
			throw new UnsupportedOperationException("does not poke");
		}
	}
	
	static class Summary extends Inert {
		@Override
		protected String peekLabelText() {
			return "Armor Class";
		}
		
		@Override
		String peekData(CreatureTemplate template) {
			byte[] ac = template.getAC();
			byte size = template.getSize();
			
			// Needs an AC array of at least six slots, since slot 5 is read. Any failure in the
			// Rules lookups or in formatting prints the trace and yields null.
			try {
				String dex = Content_AC.formatDex(template.getAbilityScore(((Byte) Rules.getInstance().getFieldValue("Rules.Ability.DEX")).byteValue()));
				// Slots are passed in the order natural(0), armor(1), shield(2), deflect(3),
				// dodge(5), no additional bonus, unnamed(4), followed by the size modifier, the
				// formatted Dex and the max Dex bonus.
				return Content_AC.totalArmorClass(
						Integer.toString(ac[0]),
						Integer.toString(ac[1]),
						Integer.toString(ac[2]),
						Integer.toString(ac[3]),
						Integer.toString(ac[5]),
						"0",
						Integer.toString(ac[4]),
						Integer.toString(((Byte) Rules.getInstance().invokeMethod("Rules.Size.getMod", new Object[]{Byte.valueOf(size)})).byteValue()),
						dex,
						template.getMaxDexBonus());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	static class Dex extends Inert {
		@Override
		protected String peekLabelText() {
			return indent("Dex");
		}
		
		@Override
		String peekData(CreatureTemplate template) {
			try {
				return Content_AC.formatDex(template.getAbilityScore(((Byte) Rules.getInstance().getFieldValue("Rules.Ability.DEX")).byteValue()));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	static class Size extends Inert {
		@Override
		protected String peekLabelText() {
			return indent("Size");
		}
		
		@Override
		String peekData(CreatureTemplate template) {
			try {
				// The size modifier comes from Rules.Size.getMod on the template's size byte. It
				// is shown via Integer.toString, so positive values carry no plus sign.
				return Integer.toString(((Byte) Rules.getInstance().invokeMethod("Rules.Size.getMod", new Object[]{Byte.valueOf(template.getSize())})).byteValue());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	protected abstract byte id();
	
	@Override
	final Byte peekData(CreatureTemplate template) {
		// id() indexes getAC() directly, so an array shorter than id()+1 throws
		// ArrayIndexOutOfBoundsException.
		return Byte.valueOf(template.getAC()[id()]);
	}
	
	@Override
	final void pokeData(CreatureTemplate template, Byte data) {
		// Writes into the array that getAC returns; no setter is called.
		template.getAC()[id()] = data.byteValue();
	}
	
	@Override
	protected String peekLabelText() {
		try {
			// The label comes from Rules.AC.getName for this slot's id. If that lookup fails, the
			// label is null.
			String ret = (String) Rules.getInstance().invokeMethod("Rules.AC.getName", new Object[]{Byte.valueOf(id())});
			return indent(ret);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String indent(String text) {
		return "  " + text;
	}
}
