/*
 * Evaluates feature expressions and effect scripts in a JavaScript engine for a behavior in
 * progress. Each public entry point gathers the caster, targets and effect, builds a binding map
 * through initBinder, and gets a fresh engine with the app's script library loaded from
 * getScriptEngine. Numeric evaluation runs processDiceEntries, which rolls or rewrites dice(...)
 * groups, then processJSFunctionCalls, then removeLocksAndEval. The fields _inProgress and
 * _effectInProgress carry state between calls: rolls are recorded on that effect, and
 * _effectInProgress is set only by the overloads taking a FeatureEffect, so other entry points
 * reuse the last match.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.scripting;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.MultApplyType;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.gamelog.GameLogColors;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.roller.DieRollParser;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.apache.log4j.Logger;

public class FeatureScriptManager {

    public static final String WITH_DELIMITER = "((?<=%1$s)|(?=%1$s))";
    private static final org.apache.log4j.Logger lg = Logger.getLogger(FeatureScriptManager.class);
    private Set<String> methods;
    private Stack<String> _expression = new Stack<>();
    private Stack<String> _callType = new Stack<>();
    /**
     * Joined dice text of the last evaluation that rolled dice; processPublicExpression sets it
     * only when its result is non-empty, and only evalExpression(FeatureEffect, ...) resets it to
     * "" before evaluating, so other entry points can leave an older value here.
     */
    private String processedExpression = "";
    /**
     * Dice groups as they were rolled, pushed by processDiceEntries when it resolves rolls and
     * drained by processPublicExpression; processExpression truncates the stack back to its
     * starting depth so free text adds nothing to it.
     */
    private Stack<String> publicExpression = new Stack<>();
    private Stack<String> publicDice = new Stack<>();
    private AbstractApp abstractApp;
    /**
     * Output writer of the current engine; getScriptEngine replaces it after the script library
     * loads without error, and runEngine empties it after each game log entry.
     */
    private StringWriter stringWriter;
    private boolean _hasTargets = false;
    /**
     * Behavior whose effects receive the rolls made in processDiceEntries; every evalExpression
     * overload sets it, and processExpression holds it at null while free text is evaluated.
     */
    private FeatureBehaviorInProgress _inProgress;
    /**
     * Effect in progress matched by the overloads that take a FeatureEffect. Nothing here clears
     * it, so later calls for any behavior reuse it for targets, bindings and roll recording
     * whenever it is still among that behavior's effects in progress, and fall back to the
     * behavior's own effect otherwise.
     */
    private FeatureEffectInProgress _effectInProgress;

    public FeatureScriptManager(AbstractApp abstractApp) {
        this.abstractApp = abstractApp;
    }

    //Converts a script result to an Integer, e.g.
    //1 Float to Integer such as the mult
    //2 Long to Integer such as the .size() of an array/list
    //3 String to Integer by parsing it.
    //null and unknown types give 0.
    public static Integer castToInt(Object value) throws IllegalArgumentException {
        if (value == null) {
            return 0;
        }
        // Booleans are rejected rather than mapped to 0 or 1, so a script ending in a comparison
        // such as 1 < 2 makes evaluation throw IllegalArgumentException.
        if (Boolean.class == value.getClass()) {
            throw new IllegalArgumentException("Cant cast");
        } else if (byte.class == value.getClass()) {
            return Byte.toUnsignedInt((byte) value);
        } else if (Byte.class == value.getClass()) {
            // Read as signed: (byte) -1 gives -1.
            return (int) (byte) value;
        } else if (Short.class == value.getClass()) {
            // Read as signed: (short) -1 gives -1.
            return (int) (short) value;
        } else if (Integer.class == value.getClass()) {
            return (int) value;
        } else if (Long.class == value.getClass()) {
            // Throws ArithmeticException when the long does not fit in an int, for example
            // 3000000000L.
            return Math.toIntExact((long) value);
        } else if (Float.class == value.getClass()) {
            // Floats round to nearest with halves going up: 2.5f gives 3 and -2.5f gives -2.
            return Math.round((Float) value);
        } else if (Double.class == value.getClass()) {
            // Doubles are truncated toward zero instead of rounded, so 2.9 gives 2, -2.9 gives -2
            // and a script result of 3.5 gives 3.
            return ((Double) value).intValue();

        } else if (String.class == value.getClass()) {
            // Only plain integer text parses; text such as "2.5" or " 3" throws
            // NumberFormatException.
            return Integer.parseInt((String) value);
        }

        return 0;
    }

    private String[] splitKeepDelimiter(String line, String delimiter) {
        return line.split(String.format(WITH_DELIMITER, delimiter));
    }


    // Init the Javascript context binding, adding all the bindings from Java into context for JS to work with.
    private Map<String, Object> initBinder(AbstractCreatureInPlay caster, CreatureTemplate target, ArrayList<CreatureTemplate> targets, ArrayList<AbstractCreatureInPlay> targetsInPlay, FeatureEffect effect, FeatureBehaviorInProgress inProgress, CreatureClassBinder classBinder) {
        // Builds the script globals for feature evaluation. The caster is bound under both caster
        // and actor names, in template and in-play form, so it must be non-null. pool, the DM-only
        // handles and mult/classLevel are bound only when their conditions hold, so a script
        // naming them otherwise fails with a ScriptException that the calling step handles by
        // leaving the text as is or returning 0.
        Map<String, Object> bind = new HashMap<>();
        bind.put("console", abstractApp.accessMapConsoleView());
        bind.put("map", abstractApp.accessMapView().accessMap());
        bind.put("mapView", abstractApp.accessMapView());
        bind.put("role", abstractApp.accessRole());
        bind.put("gamelog", abstractApp.accessGameLog());
        bind.put("feature", inProgress);
        bind.put("caster", caster.getTemplate());
        bind.put("actor", caster.getTemplate());
        bind.put("casterInPlay", caster);
        bind.put("actorInPlay", caster);
        bind.put("classBinder", classBinder);
        bind.put("light", new Light());
        bind.put("target", target);
        bind.put("time", abstractApp.accessTime());
        bind.put("gameLogToken", new GameLogTokenFactory());
        // pool is left unbound when the behavior has no source pool, rather than bound to null.
        if (inProgress.getSourcePool() != null) {
            bind.put("pool", inProgress.getSourcePool());
        }
        // Channel, native game and map bindings exist only when this app is the DM; maps is bound
        // as an array of the stored maps.
        if (abstractApp instanceof DM) {
            bind.put("channels", ((DM) abstractApp).accessChannels());
            bind.put("gameNative", ((DM) abstractApp).accessGameNative());
            bind.put("maps", ((DM) abstractApp).accessGameNative().getMapMemory().getMaps().toArray());
        }
        bind.put("targetsInPlay", targetsInPlay);
        bind.put("targets", targets);
        bind.put("effect", effect);
        // For a multiple effect, mult and classLevel come from its multiplying settings; mult is
        // the value processDiceEntries and processJSFunctionCalls scale by.
        if (effect.isMultipleEffect()) {
            bind.put("mult", effect.getEffectMultiplyingSettings().getCalculatedMultipler());
            bind.put("classLevel", effect.getEffectMultiplyingSettings().getCalculatedClassLevel());
        }
        return bind;

    }

    /**
     * Evaluates free text with no creature, so caster, actor and target are not bound.
     */
    public String processExpression(String expression) {
        return processExpression(expression, null);
    }

    /**
     * Replaces the func(...) groups of a free text (e.g. a custom dice roll) by their values;
     * the creature, if given, is bound as caster, actor and target. Text that is not
     * JavaScript as a whole (such as 2d6+1) comes back with only the groups replaced.
     */
    public String processExpression(String expression, GenericCreatureModel creature) {
        // Null text returns an empty string without building an engine.
        if (null == expression) {
            return "";
        }
        // Only role, time and the class binder are bound here; console, map, feature, effect,
        // targets and mult are absent, so free text that uses them fails to run and comes back as
        // text.
        Map<String, Object> bind = new HashMap<>();
        bind.put("role", abstractApp.accessRole());
        bind.put("time", abstractApp.accessTime());
        bind.put("classBinder", abstractApp.accessBinder_CreatureClass());
        // An in-play creature supplies both its in-play and template bindings; any other model is
        // bound directly under caster, actor and target; with null none of them are bound.
        if (creature instanceof AbstractCreatureInPlay) {
            AbstractCreatureInPlay inPlay = (AbstractCreatureInPlay) creature;
            bind.put("casterInPlay", inPlay);
            bind.put("actorInPlay", inPlay);
            bind.put("caster", inPlay.getTemplate());
            bind.put("actor", inPlay.getTemplate());
            bind.put("target", inPlay.getTemplate());
        } else if (creature != null) {
            bind.put("caster", creature);
            bind.put("actor", creature);
            bind.put("target", creature);
        }
        // The current behavior is parked and _inProgress nulled so that dice rolled in this text
        // are not recorded on any effect; the finally block restores it even when evaluation
        // throws.
        FeatureBehaviorInProgress behavior = _inProgress;
        // Depth of publicExpression at entry; setSize in the finally block, which Stack inherits
        // from Vector, drops every dice group pushed while evaluating this text, so none of them
        // appear in the next processPublicExpression result.
        int depth = publicExpression.size();
        _inProgress = null;
        try {
            return evalFuncs(expression, getScriptEngine(bind));
        } finally {
            _inProgress = behavior;
            publicExpression.setSize(depth);
        }
    }

    /**
     * Evaluates an expression against a target and an explicit effect; mult scaling applies only
     * when that effect is multiple with the Multiply apply type.
     */
    public Integer evalExpression(CreatureTemplate target, String expression, FeatureEffect effect,
                                  FeatureBehaviorInProgress inProgress) {
        // target must be non-null, because its name is read for this log line.
        lg.debug("evalExpression - target, expression, inProgress" + expression + " " + target.getName());
        _inProgress = inProgress;
        // Remembers the last effect in progress whose effect equals the given one; when none
        // match, _effectInProgress keeps whatever an earlier call set.
        for(FeatureEffectInProgress e : inProgress.getEffectInProgresses()){
            if(e.getEffect().equals(effect)){
                _effectInProgress = e;
            }
        }
        // Null when no creature has the caster's UIN.
        AbstractCreatureInPlay caster = abstractApp.accessCreature(inProgress.getCasterUIN());
        ArrayList<AbstractCreatureInPlay> targetsInPlay = new ArrayList<>();

        ArrayList<CreatureTemplate> targets = new ArrayList<>();
        // Target selection repeated by the entry points below: when hasTargets(true) is false the
        // behavior's accessTargets(true) list is taken; otherwise the remembered effect in
        // progress supplies targets if it belongs to this behavior, else the first effect in
        // progress does, and get(0) throws IndexOutOfBoundsException if the behavior has none.
        if (!inProgress.hasTargets(true)) {

            inProgress.accessTargets(true, abstractApp).forEach(t -> {
                targetsInPlay.add(t);
                targets.add(t.getTemplate());
            });


        } else {
            //Start by getting the targets in this effect first.
            if (_effectInProgress != null && _inProgress.getEffectInProgresses().contains(_effectInProgress)){
                _effectInProgress.accessTargets(abstractApp).forEach(t -> {
                    targetsInPlay.add(t);
                    targets.add(t.getTemplate());
                });
            } else{
                //Otherwise go with the first effect in progress.
                inProgress.getEffectInProgresses().get(0).accessTargets(abstractApp).forEach(t -> {
                    targetsInPlay.add(t);
                    targets.add(t.getTemplate());
                });
            }

        }

        // When the chosen source gave no targets, accessTargets(false) is used; it is called once
        // per list, so the two lists are filled by separate calls.
        if (targetsInPlay.isEmpty()) {
            inProgress.accessTargets(false, abstractApp).forEach(t -> {
                targetsInPlay.add(t);
            });
            inProgress.accessTargets(false, abstractApp).forEach(t -> {
                targets.add(t.getTemplate());
            });
        }
        // On the DM side a missing caster is replaced by the DM's own creature; elsewhere it stays
        // null, which initBinder cannot bind.
        if (caster == null && abstractApp instanceof DM) {
            caster = ((DM) abstractApp).accessDMCreature();
        }
        // Unlike the other overloads, the given effect is bound rather than the remembered one.
        Map<String, Object> bind = initBinder(caster, target, targets, targetsInPlay, effect, inProgress,
                abstractApp.accessBinder_CreatureClass());

        // With mult true and a script value mult of 3, dice(1d6+2) is rewritten to 3d6+6 before
        // rolling and a call such as max(1,2) becomes lock(6).
        boolean mult = effect.isMultipleEffect() && effect.getEffectMultiplyingSettings().getMultApplyType().equals(MultApplyType.Multiply) ? true : false;

        ScriptEngine nashorn = getScriptEngine(bind);

        Integer retv = processDiceAndMult(expression, mult, nashorn);

        return retv;
    }

    /**
     * Runs the effect's attached script with the given targets, binding the first of them as
     * target; returns 0 when there are no targets, no script, or the script throws a
     * ScriptException.
     */
    public Integer runEffectScript(List<AbstractCreatureInPlay> targets, FeatureEffectInProgress effect) {
        AbstractCreatureInPlay caster = abstractApp.accessCreature(effect.getFeatureBehaviorInProgress().getCasterUIN());
        ArrayList<CreatureTemplate> cts = new ArrayList<>();
        targets.forEach(t -> {
            cts.add(t.getTemplate());
        });
        // Checked after cts is built; with no targets nothing is bound or evaluated.
        if (targets.isEmpty()) {
            return 0;
        }
        ArrayList<AbstractCreatureInPlay> targetsInPlay = new ArrayList<>();
        if (!targets.isEmpty()) {
            targets.forEach(t -> {
                targetsInPlay.add(t);
            });
        }
        CreatureTemplate target = null;
        if (!cts.isEmpty()) {
            target = cts.get(0);
        } else {
            target = new CreatureTemplate();
        }
        if (caster == null && abstractApp instanceof DM) {
            caster = ((DM) abstractApp).accessDMCreature();
        }
        Map<String, Object> bind = initBinder(caster, target, cts, targetsInPlay, effect.getEffect(),
                effect.getFeatureBehaviorInProgress(), abstractApp.accessBinder_CreatureClass());

        ScriptEngine nashorn = getScriptEngine(bind);


        // The script text is followed by a call to its name, so for a script named heal the engine
        // evaluates its text and then heal(), and that call's return value becomes the result
        // through castToInt; the text must therefore not end inside a line comment, which would
        // absorb the appended call.
        if (effect.getEffect().getScript() != null) {
            String call = effect.getEffect().getScript().getName() + "()";
            try {
                return runEngine(effect.getEffect().getScript().getScript() + call, nashorn);
            } catch (ScriptException e) {
                lg.error(e.getMessage());
                return 0;
            }
        }
        return 0;
    }

    /**
     * Same as the overload below with isAttack false.
     */
    public Integer evalExpression(CreatureTemplate target, String expression, FeatureBehaviorInProgress inProgress,
                                  CreatureClassBinder classBinder) {
        return evalExpression(target, expression, inProgress, classBinder, false);

    }

    /**
     * Evaluates with a caller-supplied class binder and no mult scaling; isAttack is passed on so
     * every roll recorded on the effect is tagged with it. This overload sets _inProgress but not
     * _effectInProgress.
     */
    public Integer evalExpression(CreatureTemplate target, String expression, FeatureBehaviorInProgress inProgress,
                                  CreatureClassBinder classBinder, boolean isAttack) {
        _inProgress = inProgress;
        AbstractCreatureInPlay caster = abstractApp.accessCreature(inProgress.getCasterUIN());
        lg.debug("evalExpression - target, expression, inProgress, classBinder" + expression);
        ArrayList<AbstractCreatureInPlay> targetsInPlay = new ArrayList<>();

        ArrayList<CreatureTemplate> targets = new ArrayList<>();
        if (!inProgress.hasTargets(true)) {
            inProgress.accessTargets(true, abstractApp).forEach(t -> {
                targetsInPlay.add(t);
                targets.add(t.getTemplate());
            });

        } else {
            //Start by getting the targets in this effect first.
            if (_effectInProgress != null && _inProgress.getEffectInProgresses().contains(_effectInProgress)){
                _effectInProgress.accessTargets(abstractApp).forEach(t -> {
                    targetsInPlay.add(t);
                    targets.add(t.getTemplate());
                });
            } else{
                //Otherwise go with the first effect in progress.
                inProgress.getEffectInProgresses().get(0).accessTargets(abstractApp).forEach(t -> {
                    targetsInPlay.add(t);
                    targets.add(t.getTemplate());
                });
            }

        }

        if (targetsInPlay.isEmpty()) {
            inProgress.accessTargets(false, abstractApp).forEach(t -> {
                targetsInPlay.add(t);
            });
            inProgress.accessTargets(false, abstractApp).forEach(t -> {
                targets.add(t.getTemplate());
            });

        }
        if (caster == null && abstractApp instanceof DM) {
            caster = ((DM) abstractApp).accessDMCreature();
        }
        Map<String, Object> bind = new HashMap<>();

        // Binds the remembered effect's FeatureEffect when it belongs to this behavior, else the
        // one returned by getEffectInProgress(); the entry points below make the same choice.
        if (_effectInProgress != null && _inProgress.getEffectInProgresses().contains(_effectInProgress)){
            bind = initBinder(caster, target, targets, targetsInPlay, _effectInProgress.getEffect(), inProgress, classBinder);
        }else{
            bind = initBinder(caster, target, targets, targetsInPlay, inProgress.getEffectInProgress(), inProgress, classBinder);
        }


        ScriptEngine nashorn = getScriptEngine(bind);

        return processDiceAndMult(expression, false, isAttack, nashorn);
    }


    /**
     * Evaluates an expression without an explicit target: the first collected target is bound, or
     * a new empty CreatureTemplate when there are none. No mult scaling applies and rolls are
     * recorded as non-attack rolls.
     */
    public Integer evalExpression(
            final String expression,
            FeatureBehaviorInProgress inProgress
    ) {
        _inProgress = inProgress;
        AbstractCreatureInPlay caster = abstractApp.accessCreature(inProgress.getCasterUIN());
        lg.debug("evalExpression - expression, inProgress" + expression);
        ArrayList<AbstractCreatureInPlay> targetsInPlay = new ArrayList<>();

        ArrayList<CreatureTemplate> targets = new ArrayList<>();
        if (!inProgress.hasTargets(true)) {
            inProgress.accessTargets(true, abstractApp).forEach(t -> {
                targetsInPlay.add(t);
                targets.add(t.getTemplate());
            });

        } else {
            //Start by getting the targets in this effect first.
            if (_effectInProgress != null && _inProgress.getEffectInProgresses().contains(_effectInProgress)){
                _effectInProgress.accessTargets(abstractApp).forEach(t -> {
                    targetsInPlay.add(t);
                    targets.add(t.getTemplate());
                });
            } else{
                //Otherwise go with the first effect in progress.
                inProgress.getEffectInProgresses().get(0).accessTargets(abstractApp).forEach(t -> {
                    targetsInPlay.add(t);
                    targets.add(t.getTemplate());
                });
            }

        }

        if (targetsInPlay.isEmpty()) {
            inProgress.accessTargets(false, abstractApp).forEach(t -> {
                targetsInPlay.add(t);
            });
            inProgress.accessTargets(false, abstractApp).forEach(t -> {
                targets.add(t.getTemplate());
            });

        }

        CreatureTemplate target = null;
        if (!targets.isEmpty()) {
            target = targets.get(0);
        } else {
            target = new CreatureTemplate();
        }
        if (caster == null && abstractApp instanceof DM) {
            caster = ((DM) abstractApp).accessDMCreature();
        }
        Map<String, Object> bind = new HashMap<>();

        if (_effectInProgress != null && _inProgress.getEffectInProgresses().contains(_effectInProgress)){
            bind = initBinder(caster, target, targets, targetsInPlay, _effectInProgress.getEffect(), inProgress,
                    abstractApp.accessBinder_CreatureClass());
        }else{
            bind = initBinder(caster, target, targets, targetsInPlay, inProgress.getEffectInProgress(), inProgress,
                    abstractApp.accessBinder_CreatureClass());

        }

        ScriptEngine nashorn = getScriptEngine(bind);

        return processDiceAndMult(expression, false, nashorn);
    }

    /**
     * Evaluates the effect's own action-value expression and stores the rolled dice text on the
     * effect; mult scaling follows this effect's settings.
     */
    public Integer evalExpression(FeatureEffect effect, FeatureBehaviorInProgress inProgress) {
        _inProgress = inProgress;
        for(FeatureEffectInProgress e : inProgress.getEffectInProgresses()){
            if(e.getEffect().equals(effect)){
                _effectInProgress = e;
            }
        }
        lg.debug("evalExpression - effect, inProgress");
        AbstractCreatureInPlay caster = abstractApp.accessCreature(inProgress.getCasterUIN());
        ArrayList<AbstractCreatureInPlay> targetsInPlay = new ArrayList<>();

        ArrayList<CreatureTemplate> targets = new ArrayList<>();
        Map<String, Object> bind = new HashMap<>();
        if (!inProgress.hasTargets(true)) {
            inProgress.accessTargets(true, abstractApp).forEach(t -> {
                targetsInPlay.add(t);
                targets.add(t.getTemplate());
            });

        } else {
            //Start by getting the targets in this effect first.
            if (_effectInProgress != null && _inProgress.getEffectInProgresses().contains(_effectInProgress)){
                _effectInProgress.accessTargets(abstractApp).forEach(t -> {
                    targetsInPlay.add(t);
                    targets.add(t.getTemplate());
                });
            } else{
                //Otherwise go with the first effect in progress.
                inProgress.getEffectInProgresses().get(0).accessTargets(abstractApp).forEach(t -> {
                    targetsInPlay.add(t);
                    targets.add(t.getTemplate());
                });
            }

        }

        if (targetsInPlay.isEmpty()) {
            inProgress.accessTargets(false, abstractApp).forEach(t -> {
                targetsInPlay.add(t);
            });
            inProgress.accessTargets(false, abstractApp).forEach(t -> {
                targets.add(t.getTemplate());
            });

        }

        CreatureTemplate target;
        if (!targets.isEmpty()) {
            target = targets.get(0);
        } else {
            target = new CreatureTemplate();
        }
        if (caster == null && abstractApp instanceof DM) {
            caster = ((DM) abstractApp).accessDMCreature();
        }
        if (_effectInProgress != null && _inProgress.getEffectInProgresses().contains(_effectInProgress)){
            bind = initBinder(caster, target, targets, targetsInPlay, _effectInProgress.getEffect(), inProgress,
                    abstractApp.accessBinder_CreatureClass());
        }else{
            bind = initBinder(caster, target, targets, targetsInPlay, inProgress.getEffectInProgress(), inProgress,
                    abstractApp.accessBinder_CreatureClass());

        }
        // Re-binds mult and classLevel from the given effect, since the bindings above may have
        // come from a different effect.
        if (effect.isMultipleEffect()) {
            bind.put("mult", effect.getEffectMultiplyingSettings().getCalculatedMultipler());
            bind.put("classLevel", effect.getEffectMultiplyingSettings().getCalculatedClassLevel());
        }

        boolean mult = effect.isMultipleEffect() && effect.getEffectMultiplyingSettings().getMultApplyType().equals(MultApplyType.Multiply) ? true : false;

        ScriptEngine nashorn = getScriptEngine(bind);

        processedExpression = "";
        int retv = processDiceAndMult(effect.getActionValue().getExpression(), mult, nashorn);

        // processedExpression changes only when dice were resolved, and is empty otherwise.
        effect.setPublicExpression(processedExpression);

        return retv;

    }


    private void bindTargetlist(FeatureBehaviorInProgress inProgress, Map<String, Object> bind) {
        boolean hasTargets = false;
        for (FeatureEffectInProgress fe : inProgress.getEffectInProgresses()) {
            if (fe.hasTargets()) {
                hasTargets = true;
            }
        }
        if (hasTargets) {
            bind.put("target", inProgress.accessTargets(true, abstractApp).stream().findFirst().get().getTemplate());
            ArrayList<CreatureTemplate> targets = new ArrayList<>();
            inProgress.accessTargets(true, abstractApp).forEach(t -> {

                targets.add(t.getTemplate());
            });
            bind.put("targets", targets);
        } else {
            AbstractCreatureInPlay temp = new CreatureInPlay();
            bind.put("target", temp.getTemplate());
        }
    }

    /**
     * Replaces each func(...) group with its value, nested groups first through recursion, then
     * tries the whole result as JavaScript. For func(1+2)*3 the group (1+2) evaluates to 3, giving
     * 3*3 and then 9. A group containing dice first has its dice rolled with resolve true, so
     * those rolls go onto publicExpression and, when _inProgress is set, onto an effect.
     */
    private String evalFuncs(String expression, ScriptEngine engine) {
        List<String> funcEquations = parseFunctionCallArgs(expression, "func");
        for (String funcEquation : funcEquations) {
            String funcResult = "";
            if (funcEquation.contains("dice")) {
                funcResult = evalFuncs(processDiceEntries(funcEquation, false, true, false, engine), engine);
            } else if (funcEquation.contains("func")) {
                funcResult = evalFuncs(funcEquation, engine);
            } else {
                funcResult = evalFuncs(funcEquation, engine);
            }
            // String.replace swaps every identical occurrence at once, so two equal func groups
            // share the first one's value and the later pass for the duplicate finds nothing left
            // to replace.
            expression = expression.replace("func" + funcEquation, funcResult);
        }


        String eval = null;
        // A numeric result comes back as integer text through castToInt, so 3.5 becomes 3.
        try {
            eval = String.valueOf(runEngine(expression, engine));
            return eval;
        } catch (ScriptException e) {
            return expression;
        }
    }

    private Integer runEngine(String expression, ScriptEngine engine) throws ScriptException {
        Integer eval = null;
        // Every result passes through castToInt, so a fractional double is truncated and a boolean
        // makes this method throw IllegalArgumentException rather than ScriptException.
        eval = castToInt(engine.eval(expression));
        // Logged only on the DM side, and only when this evaluation printed something. The writer
        // is cleared after each entry.
        if (abstractApp instanceof DM && stringWriter != null && stringWriter.getBuffer().length() > 0) {

            abstractApp.addToGameLog(new GameLogEntry(GameLogTokenFactory.buildText(stringWriter.toString(),
                    GameLogColors.INFO), "SCRIPTS"));
            stringWriter.getBuffer().setLength(0);
        }


        return eval;
    }

    /**
     * A new manager and engine are made for each call, so functions or variables a script defines
     * do not carry into the next entry point. The binding map becomes the engine scope before the
     * app's script library is evaluated, so library code sees those globals. If the library fails,
     * the error is logged and the engine is still returned without it.
     */
    private ScriptEngine getScriptEngine(Map<String, Object> bind) {
        ScriptEngineManager manager = new ScriptEngineManager();
        ScriptEngine nashorn = manager.getEngineByName("nashorn");
        Bindings bindings = new SimpleBindings(bind);
        try {
            nashorn.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
            nashorn.eval(abstractApp.accessScriptLibrary().accessScriptContext());
            // Reached only when the library evaluated without error, so library output is not
            // captured, and after a library failure the field still holds the previous engine's
            // writer.
            stringWriter = new StringWriter();
            nashorn.getContext().setWriter(stringWriter);


        } catch (ScriptException e) {
            lg.error(e.getMessage());
        }
        return nashorn;
    }

    private void parseExpression(String expression) {

        String regex = "([.a-zA-Z0-9]+?[\\(])";
        Pattern funcPattern = Pattern.compile(regex);
        Matcher m = funcPattern.matcher(expression);
        int level = 0;
        String attrname, content = "";
        while (m.find()) {
            level++;
            String type = m.group(1);
            attrname = type.substring(0, type.length() - 1);
            content = expression.substring(m.end());
            if (type != null) {
                _callType.push(type);
            }
            if (content != null) {
                _expression.push(content);
            }

        }
        for (; level > 0; level--) {
            String type = _callType.pop();
            content = _expression.pop();

        }
    }

    /**
     * Returns the parenthesized argument text after each occurrence of functionName, outer
     * parentheses included. The scan jumps past the name, records each '(' position and, on the
     * ')' that closes the first one, cuts from it: dice(1d6)+dice((2)d4) gives (1d6) and ((2)d4).
     * Calls nested inside a captured group are not reported separately, and the name also matches
     * inside longer words.
     */
    private List<String> parseFunctionCallArgs(String expression, String functionName) {
        Stack<Integer> level = new Stack<Integer>();
        List<String> params = new ArrayList<>();
        for (int i = 0; i < expression.length(); i++) {
            if (i + functionName.length() <= expression.length() && expression.substring(i, i + functionName.length()).equals(functionName)) {

                i = i + functionName.length();

                for (; i < expression.length(); i++) {
                    if (expression.charAt(i) == '(') {
                        level.add(i);
                    }
                    if (expression.charAt(i) == ')') {
                        if (level.size() == 1) {
                            String exp = expression.substring(level.pop(), i + 1);
                            params.add(exp);
                            break;

                        } else {
                            level.pop();

                        }

                    }
                }


            }

        }

        return params;
    }

    /**
     * Resolves a text once for a behavior: dice groups are kept as dice(...) with any func parts
     * evaluated, and other top-level calls are evaluated by JavaScript. It reads the remembered
     * _effectInProgress but sets neither it nor _inProgress.
     */
    public String processRollOnceDiceExpressions(
            String expression,
            FeatureEffect effect,
            FeatureBehaviorInProgress inProgress
    ) {
        AbstractCreatureInPlay caster = abstractApp.accessCreature(inProgress.getCasterUIN());
        ArrayList<AbstractCreatureInPlay> targetsInPlay = new ArrayList<>();

        ArrayList<CreatureTemplate> targets = new ArrayList<>();
        if (!inProgress.hasTargets(true)) {
            inProgress.accessTargets(true, abstractApp).forEach(t -> {
                targetsInPlay.add(t);
                targets.add(t.getTemplate());
            });

        } else {
            //Start by getting the targets in this effect first.
            if (_effectInProgress != null && inProgress.getEffectInProgresses().contains(_effectInProgress)){
                _effectInProgress.accessTargets(abstractApp).forEach(t -> {
                    targetsInPlay.add(t);
                    targets.add(t.getTemplate());
                });
            } else{
                //Otherwise go with the first effect in progress.
                inProgress.getEffectInProgresses().get(0).accessTargets(abstractApp).forEach(t -> {
                    targetsInPlay.add(t);
                    targets.add(t.getTemplate());
                });
            }

        }

        if (targetsInPlay.isEmpty()) {
            inProgress.accessTargets(false, abstractApp).forEach(t -> {
                targetsInPlay.add(t);
            });
            inProgress.accessTargets(false, abstractApp).forEach(t -> {
                targets.add(t.getTemplate());
            });

        }
        CreatureTemplate target = null;
        if (!targets.isEmpty()) {
            target = targets.get(0);
        } else {
            target = new CreatureTemplate();
        }
        if (caster == null && abstractApp instanceof DM) {
            caster = ((DM) abstractApp).accessDMCreature();
        }
        Map<String, Object> bind = new HashMap<>();
        if (_effectInProgress != null && inProgress.getEffectInProgresses().contains(_effectInProgress)){
            bind = initBinder(caster, target, targets, targetsInPlay, _effectInProgress.getEffect(), inProgress,
                    abstractApp.accessBinder_CreatureClass());
        }else{
            bind = initBinder(caster, target, targets, targetsInPlay, inProgress.getEffectInProgress(), inProgress,
                    abstractApp.accessBinder_CreatureClass());
        }

        return runRollEachTimeProessing(expression, bind);

    }


    /**
     * Reduces an expression to a plain dice string for the behavior, built only from its dice
     * groups.
     */
    public String resolveToOldDiceFormat(String expression, FeatureBehaviorInProgress inProgress) {
        AbstractCreatureInPlay caster = abstractApp.accessCreature(inProgress.getCasterUIN());
        ArrayList<AbstractCreatureInPlay> targetsInPlay = new ArrayList<>();

        ArrayList<CreatureTemplate> targets = new ArrayList<>();
        if (!inProgress.hasTargets(true)) {
            inProgress.accessTargets(true, abstractApp).forEach(t -> {
                targetsInPlay.add(t);
                targets.add(t.getTemplate());
            });

        } else {
            //Start by getting the targets in this effect first.
            if (_effectInProgress != null && inProgress.getEffectInProgresses().contains(_effectInProgress)){
                _effectInProgress.accessTargets(abstractApp).forEach(t -> {
                    targetsInPlay.add(t);
                    targets.add(t.getTemplate());
                });
            } else{
                //Otherwise go with the first effect in progress.
                inProgress.getEffectInProgresses().get(0).accessTargets(abstractApp).forEach(t -> {
                    targetsInPlay.add(t);
                    targets.add(t.getTemplate());
                });
            }

        }

        if (targetsInPlay.isEmpty()) {
            inProgress.accessTargets(false, abstractApp).forEach(t -> {
                targetsInPlay.add(t);
            });
            inProgress.accessTargets(false, abstractApp).forEach(t -> {
                targets.add(t.getTemplate());
            });

        }
        CreatureTemplate target = null;
        if (!targets.isEmpty()) {
            target = targets.get(0);
        } else {
            target = new CreatureTemplate();
        }
        if (caster == null && abstractApp instanceof DM) {
            caster = ((DM) abstractApp).accessDMCreature();
        }
        Map<String, Object> bind = new HashMap<>();
        if (_effectInProgress != null && inProgress.getEffectInProgresses().contains(_effectInProgress)){
            bind = initBinder(caster, target, targets, targetsInPlay, _effectInProgress.getEffect(), inProgress,
                    abstractApp.accessBinder_CreatureClass());
        }else{
            bind = initBinder(caster, target, targets, targetsInPlay, inProgress.getEffectInProgress(), inProgress,
                    abstractApp.accessBinder_CreatureClass());
        }
        String resolved = runRollEachTimeProessing(expression, bind);

        // The processing above resolves no dice. The dice groups left in its result are joined as
        // processPublicExpression does, and the JS calls in expression are still run.
        StringBuilder dice = new StringBuilder();
        // For dice(1d6)+dice(2d4)+3 the groups join as (1d6)(2d4), become (1d6+2d4) and then
        // 1d6+2d4; the +3 outside any group is dropped, and text without dice groups yields an
        // empty result.
        for (String group : parseFunctionCallArgs(resolved, "dice")) {
            dice.append(group);
        }
        return dice.toString().replaceAll("\\)\\(", "+").replaceAll("[()]", "");
    }

    /**
     * Same as the three-argument form, without an effect parameter.
     */
    public String processRollOnceDiceExpressions(
            final String expression,
            FeatureBehaviorInProgress inProgress
    ) {
        AbstractCreatureInPlay caster = abstractApp.accessCreature(inProgress.getCasterUIN());
        ArrayList<AbstractCreatureInPlay> targetsInPlay = new ArrayList<>();

        ArrayList<CreatureTemplate> targets = new ArrayList<>();
        if (!inProgress.hasTargets(true)) {
            inProgress.accessTargets(true, abstractApp).forEach(t -> {
                targetsInPlay.add(t);
                targets.add(t.getTemplate());
            });

        } else {
            //Start by getting the targets in this effect first.
            if (_effectInProgress != null && inProgress.getEffectInProgresses().contains(_effectInProgress)){
                _effectInProgress.accessTargets(abstractApp).forEach(t -> {
                    targetsInPlay.add(t);
                    targets.add(t.getTemplate());
                });
            } else{
                //Otherwise go with the first effect in progress.
                inProgress.getEffectInProgresses().get(0).accessTargets(abstractApp).forEach(t -> {
                    targetsInPlay.add(t);
                    targets.add(t.getTemplate());
                });
            }

        }

        if (targetsInPlay.isEmpty()) {
            inProgress.accessTargets(false, abstractApp).forEach(t -> {
                targetsInPlay.add(t);
            });
            inProgress.accessTargets(false, abstractApp).forEach(t -> {
                targets.add(t.getTemplate());
            });

        }
        CreatureTemplate target = null;
        if (!targets.isEmpty()) {
            target = targets.get(0);
        } else {
            target = new CreatureTemplate();
        }
        if (caster == null && abstractApp instanceof DM) {
            caster = ((DM) abstractApp).accessDMCreature();
        }
        Map<String, Object> bind = new HashMap<>();

        if (_effectInProgress != null && inProgress.getEffectInProgresses().contains(_effectInProgress)){
            bind = initBinder(caster, target, targets, targetsInPlay, _effectInProgress.getEffect(), inProgress,
                    abstractApp.accessBinder_CreatureClass());
        }else{
            bind = initBinder(caster, target, targets, targetsInPlay, inProgress.getEffectInProgress(), inProgress,
                    abstractApp.accessBinder_CreatureClass());
        }

        return runRollEachTimeProessing(expression, bind);

    }

    private String runRollEachTimeProessing(String expression, Map<String, Object> bind) {

        ScriptEngine nashorn = getScriptEngine(bind);
        if (null == expression) {
            return "";
        }
        // With resolve false each dice group keeps its dice prefix and only func parts inside it
        // are evaluated, so dice(func(1+1)d6) becomes dice(2d6) and the group itself is not
        // rolled.
        expression = processDiceEntries(expression, false, false, false, nashorn);
        lg.debug("Called from rollEachTimeProcessing (not always used)");
        // processJSFunctionCalls skips groups mentioning dice, so dice(2d6) survives; mult is
        // false here.
        expression = processJSFunctionCalls(expression, false, nashorn);

        return expression;
    }

    private Integer processDiceAndMult(String expression, boolean mult, ScriptEngine nashorn) {
        return processDiceAndMult(expression, mult, false, nashorn);
    }

    /**
     * The order matters: dice are rolled first, and under mult their totals are wrapped in
     * lock(...), which processJSFunctionCalls skips so they are not evaluated or scaled again;
     * removeLocksAndEval then unwraps them and evaluates everything left.
     */
    private Integer processDiceAndMult(String expression, boolean mult, boolean isAttack, ScriptEngine nashorn) {
        expression = processDiceEntries(expression, mult, true, isAttack, nashorn);
        lg.debug("[processDiceEntries] " + expression);
        lg.debug("(before process JS) Expression is " + expression);
        expression = processJSFunctionCalls(expression, mult, nashorn);
        lg.debug("[processJSFunctionCalls] " + expression);
        Integer retv = removeLocksAndEval(expression, nashorn);
        return retv;
    }

    /**
     * Evaluates each top-level call span that mentions neither lock nor dice and puts its value in
     * place; a failing span is printed and left as text, so the final evaluation meets it again.
     */
    private String processJSFunctionCalls(String expression, boolean mult, ScriptEngine nashorn) {
        lg.debug("START PROCESS JS MATH EQUATION  " + expression);
        List<String> tops = findTopFunctions(expression);
        for (String top : tops) {
            if (!top.contains("lock") && !top.contains("dice")) {
                try {
                    String eval = "0";
                    // With mult the span is evaluated times mult and its value wrapped in
                    // lock(...) like a multiplied dice total, so removeLocksAndEval later turns it
                    // back into a plain parenthesized value.
                    if (mult) {
                        lg.debug("JSMult " + top + " * " + "mult");
                        eval = String.valueOf(runEngine(top + "*" + "mult", nashorn));
                        expression = expression.replace(top, "lock(" + eval + ")");
                        lg.debug("JSExpr " + expression);
                        continue;
                    }
                    eval = String.valueOf(runEngine(top, nashorn));
                    // String.replace swaps every identical occurrence, so repeated identical spans
                    // share one evaluation.
                    expression = expression.replace(top, eval);

                } catch (ScriptException e) {
                    e.printStackTrace();
                }
            }
        }
        return expression;
    }

    /**
     * Rolls or rewrites each dice(...) group. With resolve true the group, after func and mult
     * processing, is parsed and rolled, its text pushed to publicExpression and the first matching
     * dice group replaced by the total; with resolve false only the text inside is rewritten and
     * the dice prefix is kept.
     */
    private String processDiceEntries(String expression, boolean mult, boolean resolve, boolean isAttack, ScriptEngine nashorn) {
        List<String> diceEquations = parseFunctionCallArgs(expression, "dice");
        // Groups are handled last to first; because publicExpression is drained by popping,
        // processPublicExpression then emits them in source order.
        Collections.reverse(diceEquations);
        for (String diceEquation : diceEquations) {
            String rollResult = expression;


            // For (func(1+1)d6) evalFuncs swaps the func group for 2, cannot run 2d6 as
            // JavaScript, and returns (2d6).
            if (diceEquation.contains("func")) {
                rollResult = evalFuncs(diceEquation, nashorn);
            } else {
                rollResult = diceEquation;
            }
            // Scales the dice text through multDiceEquation; with mult 2, (1d6+2) becomes (2d6+4).
            if (mult) {
                lg.debug("DiceMult " + rollResult.substring(1, rollResult.length() - 1));
                rollResult = multDiceEquation(nashorn, rollResult);
                lg.debug("RollResult after Multiply is " + rollResult);
            }
            // Resolve the roll if resolve
            if (resolve) {
                Dice dice = new Dice();
                DieRollParser rollParser = null;
                ArrayList<Dice> rolls = new ArrayList<>();
                // Dice.ParseDice is tried first; when it rejects the text with
                // DiceFormatException, rolls stays empty and the branch below evaluates a
                // DieRollParser built from the same text.
                try {
                    rolls = dice.ParseDice(rollResult);
                } catch (DiceFormatException e) {
                    rollParser = new DieRollParser(rollResult);
                }
                // Zero-count dice are dropped from the public text only, while the roll still uses
                // rollResult: (1d6+0d4) is pushed as (1d6). The contains test also matches 10d6,
                // but the regex needs a sign or the start of text before the 0, so such text is
                // pushed unchanged.
                if (!rollResult.toLowerCase().contains("0d")) {
                    publicExpression.push(rollResult);
                } else {
                    String regex = "((?:[+-])0(?:[dD])\\d*)|^0(?:[dD])\\d*";
                    String rr = rollResult;
                    rr = rr.replaceAll(regex, "");
                    lg.debug("pushing rr as " + rr);
                    publicExpression.push(rr);
                }
                // Each parsed term is rolled on a copy and recorded with isAttack on an effect.
                // That is the matched effect in progress when it belongs to _inProgress, and the
                // behavior's effect in progress otherwise. Free text from processExpression has no
                // _inProgress, and its rolls are not recorded.
                if (!rolls.isEmpty()) {
                    lg.debug("Using dice method");
                    int rollValue = 0;
                    for (Dice roll : rolls) {
                        Dice r = new Dice(roll);

                        Dice.RollResult result = r.roll();
                        rollValue += result.total();
                        if (_inProgress == null) {
                            continue;
                        }
                        if (_effectInProgress != null && _inProgress.getEffectInProgresses().contains(_effectInProgress)){
                            int idx = _inProgress.getEffectInProgresses().indexOf(_effectInProgress);
                            _inProgress.getEffectInProgresses().get(idx).getEffect().setDiceAndRolls(r, result, isAttack);
                        }else{
                            _inProgress.getEffectInProgress().setDiceAndRolls(r, result, isAttack);
                        }

                    }
                    // The group's value is the sum over parsed terms, so terms rolling 4 and 3
                    // give 7.
                    rollResult = String.valueOf(rollValue);
                } else {
                    lg.debug("Using roll parser");
                    rollResult = rollParser.getTree().eval().toString();
                }
                lg.debug("rollparser after " + rollResult);
                if (mult) {
                    // The lock wrapper marks this total as already scaled for the later stages.
                    rollResult = "lock(" + rollResult + ")";

                }
                // Only the first matching group is swapped, so each of dice(1d6)+dice(1d6) gets
                // its own roll.
                expression = expression.replaceFirst(Pattern.quote("dice" + diceEquation), Matcher.quoteReplacement(rollResult));
            } else {
                // Here replace swaps every identical occurrence, unlike the replaceFirst used when
                // rolling.
                expression = expression.replace("dice" + diceEquation, "dice" + rollResult);
            }


        }
        return expression;
    }

    /**
     * Multiplies the counts and constants in a dice text by the engine's mult, keeping die sizes;
     * when mult is not bound the ScriptException is ignored and the multiplier stays 1.
     */
    private String multDiceEquation(ScriptEngine nashorn, String rollResult) {
        int multiplier = 1;
        try {
            multiplier = Integer.valueOf(runEngine("mult", nashorn));
        } catch (ScriptException e) {
        }

        lg.debug("found multiplier of " + multiplier);
        // Each match takes an optional parenthesis, an optional operator, an optional number and
        // an optional lowercase d with its size; only the number is multiplied, so with mult 3
        // (1d6+2) becomes (3d6+6). Only a lowercase d is recognized as a die marker.
        Pattern p = Pattern.compile("([()])?([-+/*])?([0-9]*)?([d][0-9]*)?");
        rollResult = rollResult.replaceAll("\\s+", "");
        lg.debug("whitespace trimmed rollResult " + rollResult);
        Matcher m = p.matcher(rollResult);
        ArrayList<String> results = new ArrayList<>();
        while (m.find()) {
            String item = "";
            if (m.group(1) != null && !m.group(1).isEmpty()) {
                item += m.group(1);
            }
            if (m.group(2) != null && !m.group(2).isEmpty()) {
                item += m.group(2);
            }
            if (m.group(3) != null && !m.group(3).isEmpty()) {
                item += String.valueOf(Integer.valueOf(m.group(3)) * multiplier);
            }
            if (m.group(4) != null && !m.group(4).isEmpty()) {
                item += m.group(4);
            }

            results.add(item);
        }
        String retv = "";
        for (int i = 0; i < results.size(); i++) {
            retv += results.get(i);
        }

        lg.info("MULT DICE RESULT " + retv);
        return retv;

    }

    /**
     * Pops every pushed group into one string and turns it into plain dice text: (1d6) and (2d4)
     * give (1d6)(2d4), then 1d6+2d4 once ")(" becomes "+" and parentheses are removed, and a
     * trailing + is cut. The stack is left empty, and processedExpression changes only for a
     * non-empty result.
     */
    private String processPublicExpression() {
        String retv = "";
        while (!publicExpression.isEmpty()) {
            retv += publicExpression.pop();
        }

        retv = retv.replaceAll("\\)\\(", "+");
        retv = retv.replaceAll("\\(", "");
        retv = retv.replaceAll("\\)", "");
        retv = retv.replaceAll("\\+$", "");

        if (!retv.isEmpty()) {
            processedExpression = retv;
        }
        return retv;
    }

    private int removeLocksAndEval(String expression, ScriptEngine nashorn) {
        // Removes the lock marker before each lock( group, leaving other names intact.
        expression = expression.replaceAll("\\block\\(", "(");
        // Called for its side effects of setting processedExpression and emptying
        // publicExpression; its return value is unused.
        processPublicExpression();
        try {
            // For lock(7)+3 the text is now (7)+3 and evaluates to 10; a ScriptException is
            // printed and gives 0.
            return runEngine(expression, nashorn);
        } catch (ScriptException e) {
            e.printStackTrace();
            return 0;
        }
    }

    private String multiplyNotLockedValues(String expression, boolean mult, ScriptEngine nashorn) {
        if (mult) {
            String[] split = splitKeepDelimiter(expression, "[-+*/]");
            StringBuilder builder = new StringBuilder(64);
            for (String val : split) {
                if (val.contains("lock") || val.matches("[-+*/]")) {
                    builder.append(val);
                } else {
                    try {
                        builder.append(String.valueOf(runEngine(val + "*" + "mult", nashorn)));
                    } catch (ScriptException e) {
                        e.printStackTrace();
                    }
                }
            }
            return builder.toString();
        }
        return expression;
    }

    /**
     * Returns each span that starts at a letter and runs to the ')' closing the first '(' after
     * it. The span begins at the first letter reached, not at a call's name, so mult+max(1,2)
     * gives the whole text, while lock(7)+max(1,2) gives lock(7) and max(1,2). A letter with no
     * parenthesis anywhere after it consumes the rest of the text without adding anything.
     */
    private List<String> findTopFunctions(String expression) {
        Stack<Integer> level = new Stack<Integer>();
        List<String> params = new ArrayList<>();

        for (int i = 0; i < expression.length(); i++) {
            if (Character.isLetter(expression.charAt(i))) {
                int methodStart = i;
                for (; i < expression.length(); i++) {
                    if (expression.charAt(i) == '(') {
                        level.add(i);
                    }
                    if (expression.charAt(i) == ')') {
                        if (level.size() == 1) {
                            params.add(expression.substring(methodStart, i + 1));
                            level.pop();
                            break;

                        } else {
                            level.pop();

                        }

                    }
                }
            }

        }
        return params;

    }
}
