package com.ralvavia.temp_extraction.feature.library.ui.fx.importing.common;

import java.util.List;

import javafx.scene.Node;

/**
 * One tab of an import window: what it offers and what the user chose to import.
 */
public interface CommonImportTabPanel<T> {

    Node build();

    List<T> getSelected();
}
