package com.calsatro.d20.common.console;

import com.calsatro.d20.common.map.MapMarker;
import com.evrenix.jfx.thread.BlockerRegion;

import javafx.scene.control.Button;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/**
 * A JavaFX window that edits one map marker: buildPane lays out the editor for the marker,
 * loadData fills it and saveData writes the edits back. The stage, blocker and footer buttons are
 * held here for the concrete editor.
 */
public abstract class AbstractMapMarkerEditorPanel {
	protected Stage stage;
	protected BlockerRegion _blocker;
	protected Button ok;
	protected Button cancel;
	protected String title = "Map Marker: ";
	protected Double width = 755d;
	protected Double height = 840d;

	public abstract Pane buildPane(MapMarker data);

	public abstract void loadData(MapMarker data);

	public abstract void saveData(MapMarker data);

	public Double getWidth() {
		return width;
	}

	public Double getHeight() {
		return height;
	}
}
