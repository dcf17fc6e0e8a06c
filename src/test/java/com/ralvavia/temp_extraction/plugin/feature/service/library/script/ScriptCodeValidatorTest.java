/*
 * Exercises ScriptCodeValidator.validate(name, code), which returns a map from a line number to an
 * error message and is empty when the script passes. Scripts added through addToLibScope or
 * addToResScope are loaded first, and the tests check what that changes in the errors and in
 * getNamesDefined.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ScriptCodeValidatorTest {

    @Test
    void acceptsScriptDeclaringItsFunctionAndOffersLibraryNames() {
        ScriptCodeValidator validator = new ScriptCodeValidator();
        validator.addToLibScope("function bonus(x) { return x + 1; }");

        assertTrue(validator.validate("half", "function half(x) {\n  return Math.floor(x / 2);\n}").isEmpty());
        assertTrue(validator.getNamesDefined().get("functions").contains("bonus"));
    }

    @Test
    void reportsSyntaxErrorAtItsLine() {
        Map<Integer, String> errors = new ScriptCodeValidator().validate("half", "function half(x) {\n  return x / ;\n}");

        assertEquals(1, errors.size());
        // The stray division operator is on the script's second line, so exactly one error is
        // expected, keyed 2.
        assertTrue(errors.containsKey(2), errors.toString());
    }

    @Test
    void rejectsFunctionAnotherScriptDefinesAndMissingOwnFunction() {
        ScriptCodeValidator validator = new ScriptCodeValidator();
        validator.addToResScope("function bonus(x) { return x + 1; }");

        Map<Integer, String> clash = validator.validate("helper", "function helper() { return 1; }\nfunction bonus(x) { return x; }");
        assertTrue(clash.containsKey(2), clash.toString());

        // A script named "named" that defines only other is expected to give exactly one error.
        assertEquals(1, validator.validate("named", "function other() { return 1; }").size());
    }
}
