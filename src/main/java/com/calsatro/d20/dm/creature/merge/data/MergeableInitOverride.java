/*
 * Maps the creature's initiative override to and from text. A stored -127 means "no override" and
 * is shown as an empty string.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

import org.apache.log4j.Logger;

final class MergeableInitOverride
        extends MergeableLabeledValue<String> {
    private static final Logger lg = Logger.getLogger(MergeableInitOverride.class);

    @Override
    protected String peekLabelText() {
        return "Init Override";
    }

    @Override
    String peekData(CreatureTemplate template) {
        short initOverride = template.getInitOverride();
        return initOverride != -127 ? Integer.toString(initOverride) : "";
    }

    @Override
    void pokeData(CreatureTemplate template, String data) {
        // Empty text stores -127, and so does text that fails to parse as a short (logged at warn
        // level). For example, "abc" stores -127 while "3" stores 3.
        if (data.isEmpty())
            template.setInitOverride((short) -127);
        else {
            try {
                template.setInitOverride(Short.parseShort(data));
            } catch (Exception e) {
                lg.warn("Failed to parse: " + data);
                template.setInitOverride((short) -127);
            }
        }
    }
}
