/*
 * Shows a creature's trait map as a one-column table of trait names, so traits can be merged
 * between templates. Merging puts every incoming trait into the existing map by key. A
 * double-click on a row opens a pool assignment editor for the "gm" role, or a read-only
 * description window for any other role. A synchronized set of row indices stops a second window
 * from opening for a row that already has one open, and each window's hiding handler frees its
 * row.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.ralvavia.temp_extraction.feature.library.ui.fx.elements.WebViewWindow;
import com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.AssignAndEditPoolWindow;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class MergeableGenericTraitList extends MergeableTable<Map<String,GenericTrait>, GenericTrait>{
    private static final Logger lg = Logger.getLogger(MergeableGenericTraitList.class);

    /**
     * Rebuilt from the map's values on every buildListForTable call, in the map's iteration order.
     */
    private ArrayList<GenericTrait> traitList;
    private AbstractTableModelBackedByList<GenericTrait> traitTable;
    /**
     * Records the last template passed to peekData. The gm editor reads its local pools from it,
     * so peekData must have run before a gm double-click.
     */
    private CreatureTemplate creatureTemplate;

    /**
     * Created lazily and synchronized, because rows are added on the calling thread and removed by
     * handlers on the JavaFX thread.
     */
    private Set<Integer> linesLockedByEditor;

    @Override
    public String peekTitle() {
        return "Traits";
    }

    @Override
    protected ArrayList<GenericTrait> buildListForTable(Map<String,GenericTrait> data) {
        traitList = new ArrayList<>(data.values());
        return traitList;
    }

    @Override
    protected AbstractTableModelBackedByList<GenericTrait> buildTableModel() {
        traitTable = new TraitTableModel();
        return traitTable;
    }

    @Override
    Map<String,GenericTrait> peekData(CreatureTemplate template) {
        creatureTemplate = template;
        return template.getTraits();
    }

    @Override
    void pokeData(CreatureTemplate template, Map<String,GenericTrait> data) {
        template.setTraits(data);
    }

    @Override
    MergeOp[] supportedOps() {
        return CAN_MERGE;
    }


    @Override
    Map<String,GenericTrait> merge(Map<String, GenericTrait> incomingModel, Map<String,GenericTrait> existingModel) {

        // The existing map is updated in place and returned. On a key present in both maps the
        // incoming trait wins, so existing {A, B} with incoming {B', C} gives {A, B', C}.
        final Map<String,GenericTrait> result = existingModel;
        for(Map.Entry<String, GenericTrait> entry : incomingModel.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    @Override
    protected void recognizeTableDoubleClick() {
        final int line = super.getSelected();

        if(linesLockedByEditor == null) linesLockedByEditor = Collections.synchronizedSet(new HashSet<>());

        // add returns false when the row is already locked, so repeated double-clicks while its
        // window is open do nothing.
        if(!linesLockedByEditor.add(line)) return;

        // The row is read now, before scheduling, and captured by both lambdas.
        GenericTrait traitTemplate = traitTable.accessRow(line);

        AbstractApp abstractApp = Rules.getInstance().getAbstractApp();

        // The comparison ignores case, so "GM" also opens the editor.
        if(abstractApp.accessRole().equalsIgnoreCase("gm")) {

            // Windows are built on the JavaFX thread. The row is locked before the window is
            // scheduled, and its hiding handler releases it.
            JFXThread.runSafe(() -> {

                List<Feature> featureList = new ArrayList<>();
                // Features are taken from cloned behaviors, so the editor does not receive the
                // library's own behavior objects.
                for(FeatureBehavior behavior : abstractApp.accessFeatureBehaviorLibrary().getClonedFeatureBehaviors()) {
                    featureList.add(behavior.getFeature());
                }

                List<Pool> localPools = new ArrayList<>();
                localPools.addAll(creatureTemplate.getCreaturePoolContainer().getLocalPools());

                final AssignAndEditPoolWindow poolWindow = new AssignAndEditPoolWindow(traitTemplate,
                        localPools, featureList, abstractApp,false);

                linesLockedByEditor.add(line);

                poolWindow.build();

                poolWindow.getStage().setOnHiding(event -> linesLockedByEditor.remove(line));
            });

        } else {

            JFXThread.runSafe(() -> {

                // The window title is the trait name and the body is its long description.
                WebViewWindow info = new WebViewWindow(traitTemplate.getLongDescription());
                info.setTitle(traitTemplate.getName());

                linesLockedByEditor.add(line);

                info.show();

                info.getStage().setOnHiding(event -> linesLockedByEditor.remove(line));
            });

        }
    }

    /**
     * Has a single column, and resolveValue returns the trait name whatever column index is asked
     * for.
     */
    private static class TraitTableModel extends MergeableTableModel<GenericTrait> {

        @Override
        public String[] declareColumns() {
            return new String[]{"Trait Name"};
        }

        @Override
        public Object resolveValue(GenericTrait row, int column) {
            return row.getName();
        }
    }
}
