/*
 * Exercises ReflectionUtil on a small Sheet bean: getters of fields marked @D20Field are called
 * and their results returned by property name, and setters are found by property name and given
 * text converted to their parameter type, with unconvertible text or an unknown name raising
 * IncorrectJSONException.
 */
package com.calsatro.d20.common.rest.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;
import com.calsatro.d20.common.rest.mapping.annotations.D20Field;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ReflectionUtilTest {

	public static class Sheet {
		@D20Field private short _HP = 7;
		@D20Field private String _CR = "1";
		@D20Field private String _gmNotes = "secret";
		/**
		 * Unannotated, so the getter map leaves it out and holds three entries.
		 */
		private String _hidden = "x";

		public short getHP() { return _HP; }
		public void setHP(short hp) { _HP = hp; }
		public String getCR() { return _CR; }
		/**
		 * Two setCR overloads; the text 1/2 is no int, so the test expects the String one to
		 * receive it.
		 */
		public void setCR(int cr) { _CR = Integer.toString(cr); }
		public void setCR(String cr) { _CR = cr; }
		public String getGMNotes() { return _gmNotes; }
		public String getHidden() { return _hidden; }
	}

	@Test
	void gettersOfAnnotatedFieldsByPropertyName() {
		Map<String, Object> values = ReflectionUtil.findAndCallGettersForAnnotatedProperty(new Sheet(), D20Field.class);
		assertEquals(3, values.size());
		assertEquals((short) 7, values.get("HP"));
		// The key follows the field name without its underscore, though the getter is spelled
		// getGMNotes.
		assertEquals("secret", values.get("gmNotes"));
	}

	@Test
	void settersConvertTheTextOrRefuseIt() throws IncorrectJSONException {
		Sheet sheet = new Sheet();
		// Lower-case hp still reaches setHP, and the text 12 is converted to its short parameter.
		ReflectionUtil.findAndCallSetters(sheet, "hp", "12");
		ReflectionUtil.findAndCallSetters(sheet, "CR", "1/2");
		assertEquals(12, sheet.getHP());
		assertEquals("1/2", sheet.getCR());
		assertThrows(IncorrectJSONException.class, () -> ReflectionUtil.findAndCallSetters(sheet, "HP", "lots"));
		assertThrows(IncorrectJSONException.class, () -> ReflectionUtil.findAndCallSetters(sheet, "speedOfLight", "1"));
	}
}
