package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.effect.EffectModifiers;

import javax.swing.JComponent;

/**
 * One tab of the effect editor. initialize builds the view from the model; commit writes the
 * widgets back into a model and conformTo loads a model into the widgets.
 */
public interface CreateEffectView_Abstract {
    String formatName();

    JComponent initialize(AbstractApp<?> app, EffectModifiers model, boolean wide);

    void commit(EffectModifiers model);

    void conformTo(EffectModifiers model);
}
