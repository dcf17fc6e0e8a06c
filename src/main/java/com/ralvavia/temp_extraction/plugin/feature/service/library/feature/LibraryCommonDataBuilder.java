/*
 * Fills a FeatureLibraryCommonData with the option lists the feature editor offers, gathered from
 * three sources. The first is game list files, read line by line. The second is constants looked
 * up by name through Rules. The third is the DM app's other libraries. build() fills a fresh
 * object, while rebuild() empties an existing one and fills it again in place. setData runs one
 * setter per collection. Most setters that read Rules catch failures and put in built-in defaults
 * instead, so one missing rule leaves the rest of the data intact.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.feature;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectUseSave;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureLibraryCommonData;
import com.evrenix.common.FileCommon;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.skill.GenericSkillTemplate;
import com.calsatro.d20.common.game.spell.GenericSpell;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.dm.DM;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class LibraryCommonDataBuilder {
    private static final Logger lg = Logger.getLogger(LibraryCommonDataBuilder.class);
    /**
     * Source of game files, skills, statuses and the other libraries copied in.
     */
    private DM dm;

    public LibraryCommonDataBuilder(DM app) {
        this.dm = app;
    }

    public FeatureLibraryCommonData build() {
        FeatureLibraryCommonData featureLibraryCommonData = new FeatureLibraryCommonData();
        setData(featureLibraryCommonData);
        return featureLibraryCommonData;
    }

    /**
     * Refilling in place lets code already holding this object see the new data without swapping
     * references.
     */
    public FeatureLibraryCommonData rebuild(FeatureLibraryCommonData featureLibraryCommonData) {
        if (featureLibraryCommonData == null) {
            featureLibraryCommonData = build();
        } else {
            // Many setters use addAll or putAll, so skipping the clear would double every entry.
            clearData(featureLibraryCommonData);
            setData(featureLibraryCommonData);
        }
        return featureLibraryCommonData;
    }

    private void clearData(FeatureLibraryCommonData featureLibraryCommonData) {
        featureLibraryCommonData.getModifyGroupToTarget().clear();
        featureLibraryCommonData.getFeatureEffectModifyTypes().clear();
        featureLibraryCommonData.getFeatureClasses().clear();
        featureLibraryCommonData.getFeatureEffectUseSave().clear();
        featureLibraryCommonData.getFeatureEffectStatuses().clear();
        featureLibraryCommonData.getFeatureTriggers().clear();
        featureLibraryCommonData.getFeatureEffectActionTypes().clear();
        featureLibraryCommonData.getFeaturePools().clear();
        featureLibraryCommonData.getUsageNames().clear();
        featureLibraryCommonData.getBehaviors().clear();
    }

    private void setData(FeatureLibraryCommonData featureLibraryCommonData) {
        setModifyTypes(featureLibraryCommonData);
        setModifyGroupsAndTargets(featureLibraryCommonData);
        setFeatureClasses(featureLibraryCommonData);
        setFeatureUsages(featureLibraryCommonData);
        setStatuses(featureLibraryCommonData);
        setFeatureTriggers(featureLibraryCommonData);
        setFeatureBehaviors(featureLibraryCommonData);
        setActionAndTypes(featureLibraryCommonData);
        setPools(featureLibraryCommonData);
        setFeatureTriggers(featureLibraryCommonData);
        setScrypts(featureLibraryCommonData);
        // Use-save values come from the enum alone, added after all other sources.
        featureLibraryCommonData.getFeatureEffectUseSave().addAll(FeatureEffectUseSave.listValues());
    }

    private void setModifyTypes(FeatureLibraryCommonData featureLibraryCommonData) {
        // File entries come first, with repeated lines in the file dropped. The rules or default
        // types are appended after them.
        featureLibraryCommonData.getFeatureEffectModifyTypes().addAll(readListFile(AbstractApp.ManualGameCategory.MODIFY_TYPES, false));
        ArrayList<String> defaultModifyTypes = new ArrayList<>();
        defaultModifyTypes.add("None");
        defaultModifyTypes.add("Circumstance");
        defaultModifyTypes.add("Dodge");
        defaultModifyTypes.add("Competence");
        defaultModifyTypes.add("Deflection");
        defaultModifyTypes.add("Natural");
        defaultModifyTypes.add("Armor");
        defaultModifyTypes.add("Shield");
        defaultModifyTypes.add("Enhancement");

        ArrayList<String> fromRules = new ArrayList<>();

        try {
            // Any failure here, including a null map reaching the TreeMap constructor, leaves
            // fromRules empty and selects the defaults. The TreeMap sorts the keys alphabetically.
            Map<String, Boolean> types = (Map<String, Boolean>) Rules.getInstance().getFieldValue("Rules.ModifyType.MODIFY_TYPES");
            TreeMap<String, Boolean> sorted = new TreeMap<>(types);
            fromRules = new ArrayList<>(sorted.keySet());
        } catch (Exception ignored) {
        }

        // Uses either the rules' types or the nine defaults, never both.
        if (fromRules.isEmpty()){
            featureLibraryCommonData.getFeatureEffectModifyTypes().addAll(defaultModifyTypes);
        }else {
            featureLibraryCommonData.getFeatureEffectModifyTypes().addAll(fromRules);
        }
    }


    private void setFeatureUsages(FeatureLibraryCommonData featureLibraryCommonData) {
        try {
            // Any failure, whether the field is missing or is not a String[], falls back to the
            // five names below. Their order matters, since buildDefaultUsage takes the first.
            featureLibraryCommonData.getUsageNames().addAll(Arrays.asList(((String[]) Rules.getInstance().getFieldValue("Rules.Usage.NAMES"))));
        } catch (Exception e) {
            lg.warn("Failed to load usage names from rules");
            String[] NAMES = {"At Will", "Per Day", "Per Init", "Charge", "Recharge"};
            featureLibraryCommonData.getUsageNames().addAll(Arrays.asList(NAMES));
        }
    }

    private void setFeatureClasses(FeatureLibraryCommonData featureLibraryCommonData) {
        try {
            // Maps a feature type name to the class name that buildFeatureByType loads; the
            // fallback offers only "Feature" and "Spell".
            featureLibraryCommonData.getFeatureClasses().putAll((Map<String, String>) Rules.getInstance().getFieldValue("Rules.Features.CLASSES_MAP"));
        } catch (Exception e) {
            lg.warn("Failed to load classes_map from rules");
            Map<String, String> CLASSES_MAP = new HashMap<>();
            CLASSES_MAP.put("Feature", Feature.class.getCanonicalName());
            CLASSES_MAP.put("Spell", GenericSpell.class.getCanonicalName());
            featureLibraryCommonData.getFeatureClasses().putAll(CLASSES_MAP);
        }
    }

    private void setModifyGroupsAndTargets(FeatureLibraryCommonData featureLibraryCommonData) {
        try {
            // Rules entries are merged into the file map: values are appended to a key the file
            // already has, and a key only the rules have gets a copy of its list.
            Map<String, List<String>> basic = (Map<String, List<String>>) Rules.getInstance().getFieldValue("Rules.ModifyGroupsAndTargets.GROUP_TO_TARGET");
            Map<String, List<String>> file = loadActionsMapFile(AbstractApp.ManualGameCategory.MODIFY_GROUPS_TO_TARGETS);
            for (Map.Entry<String, List<String>> entry : basic.entrySet()) {
                if (file.containsKey(entry.getKey())) {
                    file.get(entry.getKey()).addAll(entry.getValue());
                } else {
                    file.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                }
            }

            List<String> skils = new ArrayList<>();
           for(GenericSkillTemplate skill : dm.accessBinder_Skill().accessSkills()) {
                skils.add(skill.getName());
            }

            // Both "Skill Rank" and "Skill Misc" must exist after the merge. If either is missing,
            // the exception skips the putAll below and the whole group map stays empty.
            file.get("Skill Rank").add("All Skills");
            file.get("Skill Rank").addAll(skils);

            file.get("Skill Misc").add("All Skills");
            file.get("Skill Misc").addAll(skils);

            featureLibraryCommonData.getModifyGroupToTarget().putAll(file);
        } catch (Exception e) {
            lg.warn("Failed to load modify types and/or abilities from rules");
        }
    }

    private void setActionAndTypes(FeatureLibraryCommonData featureLibraryCommonData) {
        try {
            Map<String, List<String>> file = loadActionsMapFile(AbstractApp.ManualGameCategory.ACTIONS);
            // Own try, so a failed rules lookup still keeps the entries read from the actions
            // file.
            try {
                Map<String, List<String>> basic = (Map<String, List<String>>) Rules.getInstance().getFieldValue("Rules.Actions.ACTIONS_MAP");
                for (Map.Entry<String, List<String>> entry : basic.entrySet()) {

                    if (file.containsKey(entry.getKey())) {
                        file.get(entry.getKey()).addAll(entry.getValue());
                    } else {
                        file.put(entry.getKey(), entry.getValue());
                    }
                }
            } catch (Exception e) {
                lg.error(e.getMessage());
            }
            featureLibraryCommonData.getFeatureEffectActionTypes().putAll(file);
        } catch (Exception e) {
            lg.error(e.getMessage());
        }
    }

    /**
     * Lines are trimmed, and blank lines or lines starting with "#" are skipped. With duplicates
     * false, only the first copy of a line is kept. On an IOException the lines read so far are
     * returned.
     */
    private List<String> readListFile(short id, boolean duplicates) {
        List<String> result = new ArrayList<>();
        File file = getFile(id);
        FileCommon.BufferedReaderProvider readerProvider = FileCommon.BuffereReaderProvider_UTF_8();
        BufferedReader reader = null;
        try {
            reader = readerProvider.provide(file);
            String line;
            Set<String> duplicateNamePreventer = new HashSet<>();
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    if (duplicates) {
                        result.add(line);
                    } else if (!duplicateNamePreventer.contains(line)) {
                        result.add(line);
                        duplicateNamePreventer.add(line);
                    } else {
                        lg.warn("Ignored duplicate by name: " + line);
                    }
                }
            }
        } catch (IOException e) {
            lg.warn("Failed to read file", e);
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (Exception e) {
                    lg.warn("Failed to close reader", e);
                }
        }
        return result;
    }

    /**
     * Parses blocks of the form "action:", one line of comma-separated keys, "types:", then value
     * lines up to the next "action:". Every key receives the same values. For example, "action:",
     * "Attack,Damage", "types:", "Melee", "Ranged" yields Attack=[Melee,Ranged] and
     * Damage=[Melee,Ranged].
     */
    private Map<String, List<String>> loadActionsMapFile(short id) {
        Map<String, List<String>> result = new HashMap<>();
        // Duplicates are kept here, since the same value line may belong to several blocks.
        List<String> fileString = readListFile(id, true);

        for (int i = 0; i < fileString.size(); ) {
            String[] keys = new String[]{};
            ArrayList<String> values = new ArrayList<>();

            if (fileString.get(i).contains("action:")) {
                // The keys sit on the line after the header; i then moves onto the line expected
                // to read "types:".
                keys = fileString.get(++i).split(",");
                i++;
            }
            if (fileString.get(i).contains("types:")) {
                i++;
                while (i < fileString.size() && !fileString.get(i).contains("action:")) {
                    values.add(fileString.get(i++));
                }
                for (String key : keys) {
                    // Each key gets its own copy, so adding to one key's list leaves the others.
                    result.put(key, new ArrayList<>(values));
                }
            } else if (!fileString.get(i).contains("action:")) {
                // A line that is neither a block header nor "types:" is skipped. An "action:" line
                // is left in place so the next pass starts a new block there.
                i++;
            }
        }
        return result;
    }

    private File getFile(short id) {
        try {
            // A null return on failure is passed on to readListFile as the file to open.
            return dm.accessGameFile(id);
        } catch (Exception e) {
            lg.warn("RES could not find classes file", e);
            return null;
        }
    }

    public void setStatuses(FeatureLibraryCommonData statuses) {
        // Status choices are the status binder's image names.
        statuses.getFeatureEffectStatuses().addAll(dm.accessBinder_Status().getImageNames());
    }

    public void setFeatureBehaviors(FeatureLibraryCommonData featureBehaviors) {
        // The setters from here down replace their list with a new list built from the library's
        // current contents, so later changes to a library do not show up until the next rebuild.
        featureBehaviors.setBehaviors(new ArrayList<>(dm.accessFeatureBehaviorLibrary().getFeatureBehaviorList()));
    }

    public void setPools(FeatureLibraryCommonData pools) {
        pools.setFeaturePools(new ArrayList<>(dm.accessPoolLibrary().getPools()));
    }

    public void setFeatureTriggers(FeatureLibraryCommonData featureTriggers) {
        featureTriggers.setFeatureTriggers(new ArrayList<>(dm.accessFeatureTriggerLibrary().getFeatureTriggers()));
    }

    public void setScrypts(FeatureLibraryCommonData scrypts) {
        scrypts.setScripts(new ArrayList<>(dm.accessScriptLibrary().getScripts()));
    }
}
