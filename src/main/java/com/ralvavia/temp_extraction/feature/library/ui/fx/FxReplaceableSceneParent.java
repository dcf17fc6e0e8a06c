/*
 * Lets a scene parent be swapped for a temporary one and restored later.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx;

import javafx.scene.Parent;

public interface FxReplaceableSceneParent {
    void setTempParent(Parent parent);
    void restoreParent();
}
