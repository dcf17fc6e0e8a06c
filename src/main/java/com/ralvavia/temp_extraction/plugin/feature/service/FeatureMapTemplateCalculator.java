/*
 * Finds how creatures relate to the map templates of active feature effects. Each public method
 * walks the applied feature effects held by the DM's native game and keeps only those whose usage
 * is a template with duration. findEnterExitTriggers turns a creature's movement into a cell path
 * through lastSteps and calculatePathPoints, then records where that path crosses template
 * borders. The other methods test creatures' current locations with isCellCovered. Results are
 * built fresh on each call, and nothing is kept between calls.
 */
package com.ralvavia.temp_extraction.plugin.feature.service;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.dm.DM;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeatureMapTemplateCalculator {

    /**
     * Returns the grid cells between the creature's location and the end of its movement path,
     * truncated to int. The list is reversed, so it runs from the path end back to the current
     * location. With no movement the list is empty.
     */
    private static List<Point> lastSteps(AbstractCreatureInPlay wanderer) {
        List<Point> fullPath = new ArrayList<>();
        if (null != wanderer.getMovement()) {
            fullPath.addAll(calculatePathPoints((int) wanderer.getLocation().getX(), (int) wanderer.getLocation().getY(), (int) wanderer.getMovement().accessEndOfPath().getX(), (int) wanderer.getMovement().accessEndOfPath().getY()));
        }
        Collections.reverse(fullPath);
        System.out.println(fullPath.toString());
        return fullPath;
    }

    /**
     * Builds the cell path from the current location to the last return point, then through the
     * return points back to the first one, and prints it. Neighbouring segments share their
     * joining cell, so that cell appears twice. With fewer than two return points it goes straight
     * to the start of the path. It calls getMovement without a null check, so the creature must
     * have a movement.
     */
    private static void totalPathWithAllReturnPoints(AbstractCreatureInPlay wanderer) {
        List<Point> steps = wanderer.getMovement().accessReturnPath();
        List<Point> fullPath = new ArrayList<>();

        if (steps.size() >= 2) {
            fullPath.addAll(calculatePathPoints((int) wanderer.getLocation().getX(), (int) wanderer.getLocation().getY(), (int) steps.get(steps.size() - 1).getX(), (int) steps.get(steps.size() - 1).getY()));
            for (int i = steps.size() - 1; i > 0; i--) {
                fullPath.addAll(calculatePathPoints((int) steps.get(i).getX(), (int) steps.get(i).getY(), (int) steps.get(i - 1).getX(), (int) steps.get(i - 1).getY()));
            }
        } else
            fullPath.addAll(calculatePathPoints((int) wanderer.getLocation().getX(), (int) wanderer.getLocation().getY(), (int) wanderer.getMovement().accessStartOfPath().getX(), (int) wanderer.getMovement().accessStartOfPath().getY()));
        System.out.println(fullPath.toString());
    }

    // Bresenham line: every grid cell from (x1, y1) to (x2, y2), both ends included
    private static List<Point> calculatePathPoints(int x1, int y1, int x2, int y2) {
        List<Point> path = new ArrayList<>();
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = (x1 < x2) ? 1 : -1;
        int sy = (y1 < y2) ? 1 : -1;
        // err tracks the distance from the ideal line, and each step moves x, y or both. Example
        // from (0,0) to (3,1): dx=3, dy=1 and err=2, which gives the cells (0,0), (1,0), (2,1),
        // (3,1). Equal endpoints give a single cell.
        int err = dx - dy;
        while (true) {
            path.add(new Point(x1, y1));
            if (x1 == x2 && y1 == y2) {
                break;
            }
            int e2 = 2 * err;
            if (e2 > -dy) {
                err -= dy;
                x1 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y1 += sy;
            }
        }
        return path;
    }

    /**
     * Maps each qualifying effect to the ordered OnEnter and OnExit events met along the
     * creature's path. Effects the path never crosses still get an empty list.
     */
    public static Map<AppliedFeatureBehavior, List<FeatureEffectTrigger>> findEnterExitTriggers(DM dm, AbstractCreatureInPlay creatureInPlay) {
        List<Point> creaturesPath = lastSteps(creatureInPlay);

        Map<AppliedFeatureBehavior, List<FeatureEffectTrigger>> eventsAppeared = new HashMap<>();
        for (AppliedFeatureBehavior effect : dm.accessGameNative().accessAppliedFeatureEffects()) {
            if (effect.getFeatureBehaviorInProgress().getBehavior().getFeatureUsage().isTemplate() && effect.getFeatureBehaviorInProgress().getBehavior().getFeatureUsage().getMapTemplate().isUseDuration()) {
                List<FeatureEffectTrigger> triggersSequence = new ArrayList<>();
                Set<Point2D> templatePoints = effect.getFeatureBehaviorInProgress().getBehavior().getFeatureUsage().getMapTemplate().accessCells();
                System.out.println("--- --- effect -- -- " + effect.getName());
                for (int i = 0; i < creaturesPath.size(); i++) {
                    // Cell 0 has no predecessor, so a path that starts inside a template raises no
                    // OnEnter. Example: cells out, in, in, out yield OnEnter then OnExit. The
                    // integer Points are looked up in the Point2D set by coordinates, since Point
                    // hashes and compares like any Point2D.
                    if ((i > 0) && (templatePoints.contains(creaturesPath.get(i)) && !templatePoints.contains(creaturesPath.get(i - 1)))) {
                        triggersSequence.add(FeatureEffectTrigger.OnEnter);
                        System.out.println("on enter ");
                    } else if ((i > 0) && (!templatePoints.contains(creaturesPath.get(i)) && templatePoints.contains(creaturesPath.get(i - 1)))) {
                        triggersSequence.add(FeatureEffectTrigger.OnExit);
                        System.out.println("on exit ");
                    }
                }
                eventsAppeared.put(effect, triggersSequence);
            }
        }
        System.out.println("total --- " + eventsAppeared.toString());
        return eventsAppeared;
    }

    /**
     * Maps each qualifying effect to the active creatures whose location it covers. Effects that
     * cover nobody are left out, so an empty map means no creature stands in any such template.
     */
    public static Map<AppliedFeatureBehavior, List<AbstractCreatureInPlay>> findCreaturesInTemplateArea(DM dm) {
        Map<AppliedFeatureBehavior, List<AbstractCreatureInPlay>> creaturesInTemplates = new HashMap<>();
        List<AbstractCreatureInPlay> creatureInPlay = dm.accessGame().getActiveCreatures();


        for (AppliedFeatureBehavior effect : dm.accessGameNative().accessAppliedFeatureEffects()) {
            if (effect.getFeatureBehaviorInProgress().getBehavior().getFeatureUsage().isTemplate() && effect.getFeatureBehaviorInProgress().getBehavior().getFeatureUsage().getMapTemplate().isUseDuration()) {
                List<AbstractCreatureInPlay> creatures = new ArrayList<>();
                for (AbstractCreatureInPlay creature : creatureInPlay) {
                    if (effect.getFeatureBehaviorInProgress().getBehavior().getFeatureUsage().getMapTemplate().isCellCovered(creature.getLocation())) {
                        creatures.add(creature);
                    }
                }
                if (!creatures.isEmpty()) {
                    creaturesInTemplates.put(effect, creatures);
                }

            }
        }

        return creaturesInTemplates;
    }

    /**
     * Lists the qualifying effects that cover the creature's location and have at least one
     * feature effect triggered OnStay. The && chain skips the trigger scan when a template check
     * fails.
     */
    public static List<AppliedFeatureBehavior> findOnStayAppliedEffectsForCreature(AbstractCreatureInPlay creatureInPlay, DM dm) {
        List<AppliedFeatureBehavior> effectss = new ArrayList<>();
        for (AppliedFeatureBehavior effect : dm.accessGameNative().accessAppliedFeatureEffects()) {
            if (effect.getFeatureBehaviorInProgress().getBehavior().getFeatureUsage().isTemplate() && effect.getFeatureBehaviorInProgress().getBehavior().getFeatureUsage().getMapTemplate().isUseDuration() &&
                    effect.getFeatureBehaviorInProgress().getBehavior().getFeatureUsage().getMapTemplate().isCellCovered(creatureInPlay.getLocation()) &&
                    checkFeatureHaveEffectsWithTrigger(effect, FeatureEffectTrigger.OnStay)) {
                effectss.add(effect);
            }
        }
        return effectss;
    }


    /**
     * Returns true at the first feature effect whose trigger equals the given one. It returns
     * false if none match or the list is empty.
     */
    private static boolean checkFeatureHaveEffectsWithTrigger(AppliedFeatureBehavior appliedFeatureEffect, FeatureEffectTrigger trigger) {
        for (FeatureEffect effect : appliedFeatureEffect.getFeatureBehaviorInProgress().getBehavior().getFeatureEffects()) {
            if ((effect.getTrigger().equals(trigger))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creatures of the game standing on a cell the template covers.
     */
    public static List<AbstractCreatureInPlay> findTargetedCreaturesUnderTemplate(MapTemplate template, AbstractApp app) {
        List<AbstractCreatureInPlay> targets = new ArrayList<>();
        // Elements are iterated as Object and filtered with instanceof. Creatures with no location
        // are skipped before isCellCovered is called.
        for (Object o : app.accessGame().getActiveCreatures()) {
            if (o instanceof AbstractCreatureInPlay) {
                AbstractCreatureInPlay creature = (AbstractCreatureInPlay) o;
                if (creature.getLocation() != null && template.isCellCovered(creature.getLocation())) {
                    targets.add(creature);
                }
            }
        }
        return targets;
    }
}
