package com.calsatro.d20;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.calsatro.d20.common.geometry.Light;

import javafx.collections.FXCollections;
import javafx.embed.swing.JFXPanel;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

class JFXLAFTest {

	@Test
	void iconButtonCellsHoldTheLightOfTheirRow() {
		new JFXPanel(); // starts JavaFX, as the app's Swing-hosted scenes do
		Light torch = new Light(), lantern = new Light();
		// as the Lights table of the Fog of War tool lays out its visibility, enabled and focus columns
		TableView<Light> table = new TableView<>(FXCollections.observableArrayList(torch, lantern));
		TableColumn<Light, Light> visibility = JFXLAF.Tbl.iconButtonColumn();
		table.getColumns().add(visibility);

		assertSame(torch, visibility.getCellData(0));
		assertSame(lantern, visibility.getCellData(1));
	}
}
