package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.common.game.effect.SavedEffectModel;
import com.lorbenix.common.control.exception.UserVisibleException;

/**
 * An editor that can hand its effect to the catalog and load one back from it.
 */
public interface SavedEffectConsumer {
    SavedEffectModel provideEffectToSave() throws UserVisibleException;

    void conformTo(SavedEffectModel model);
}
