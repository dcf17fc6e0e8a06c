/*
 * Checks a script in stages: a failed name, emptiness or compile check returns at once, while the
 * later declaration and clash checks can both report. The compile uses one Nashorn engine, and
 * regex scans find the declared functions. The scope lists hold the code of other library and
 * res/scripts scripts, filled and emptied through the add, remove and clear methods. validate and
 * getNamesDefined rescan that code on every call instead of keeping names.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.script;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Checks library scripts before they are used. A script must be valid JavaScript and declare a
 * function with the script's own name, which no other script in scope (library or res/scripts)
 * declares already. Errors are keyed by line number, starting at 1.
 */
public class ScriptCodeValidator {

    /**
     * Captures the name in a "function name(" declaration: "function heal (x)" gives heal. It also
     * matches such text inside comments or strings, and never matches anonymous functions such as
     * "var f = function(".
     */
    private static final Pattern FUNCTION = Pattern.compile("function\\s+([A-Za-z_$][A-Za-z0-9_$]*)\\s*\\(");
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");

    /**
     * Names bound for every script run (see FeatureScriptManager).
     */
    private static final String[] BOUND_NAMES = {"console", "map", "mapView", "role", "gamelog", "feature",
            "caster", "actor", "casterInPlay", "actorInPlay", "classBinder", "light", "target", "time",
            "gameLogToken", "pool", "channels", "gameNative", "maps", "targetsInPlay", "targets", "effect",
            "mult", "classLevel"};

    private final List<String> libScope = new ArrayList<>();
    private final List<String> resScope = new ArrayList<>();
    /**
     * Compiling only parses the code, so nothing in a script runs during validation.
     */
    private final ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();

    public Map<Integer, String> validate(String name, String code) {
        // A TreeMap, so errors come out in line order; it holds one message per line, and a later
        // put on the same line replaces an earlier one.
        Map<Integer, String> errors = new TreeMap<>();
        if (name == null || !IDENTIFIER.matcher(name).matches()) {
            errors.put(1, "The script name must be a JavaScript function name: " + name);
            return errors;
        }
        if (code == null || code.trim().isEmpty()) {
            errors.put(1, "The script is empty");
            return errors;
        }
        try {
            ((Compilable) engine).compile(code);
        } catch (ScriptException e) {
            errors.put(Math.max(1, e.getLineNumber()), e.getMessage());
            return errors;
        }
        List<String> declared = functionNames(code);
        // This check does not return, so a missing declaration and clashes are reported together.
        if (!declared.contains(name)) {
            errors.put(1, "The script must declare function " + name + "()");
        }
        List<String> inScope = new ArrayList<>();
        for (String scoped : libScope) {
            inScope.addAll(functionNames(scoped));
        }
        for (String scoped : resScope) {
            inScope.addAll(functionNames(scoped));
        }
        for (String function : declared) {
            if (inScope.contains(function)) {
                errors.put(lineOf(code, "function " + function), "Function " + function + " is already defined by another script");
            }
        }
        return errors;
    }

    public void addToLibScope(String code) {
        if (code != null) {
            libScope.add(code);
        }
    }

    public void addToResScope(String code) {
        if (code != null) {
            resScope.add(code);
        }
    }

    public void removeFromScope(String code) {
        // Removes the first entry equal to this code from each list, so the text must match what
        // was added exactly.
        libScope.remove(code);
        resScope.remove(code);
    }

    public void clear() {
        libScope.clear();
        resScope.clear();
    }

    /**
     * Words for the editor's auto-completion: the functions scripts in scope declare, and the
     * names every script can read.
     */
    public Map<String, List<String>> getNamesDefined() {
        List<String> functions = new ArrayList<>();
        for (String scoped : libScope) {
            functions.addAll(functionNames(scoped));
        }
        for (String scoped : resScope) {
            functions.addAll(functionNames(scoped));
        }
        Map<String, List<String>> names = new LinkedHashMap<>();
        names.put("functions", functions);
        names.put("variables", new ArrayList<>(List.of(BOUND_NAMES)));
        return names;
    }

    private static List<String> functionNames(String code) {
        List<String> names = new ArrayList<>();
        Matcher matcher = FUNCTION.matcher(code == null ? "" : code);
        while (matcher.find()) {
            names.add(matcher.group(1));
        }
        return names;
    }

    private static int lineOf(String code, String text) {
        int index = code.indexOf(text);
        if (index < 0) {
            return 1;
        }
        int line = 1;
        // Counts the newlines before the match: for "a\nfunction f(" the index is 2, one newline
        // precedes it, so the line is 2.
        for (int i = 0; i < index; i++) {
            if (code.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }
}
