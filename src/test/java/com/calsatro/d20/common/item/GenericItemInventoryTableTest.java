/*
 * Renders the image column of a one-item table and checks that the cell is a label showing an icon
 * and no text.
 */
package com.calsatro.d20.common.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.calsatro.d20.common.util.ImageProvider;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The item table as a creature's items tab and the item chooser show it.
 */
class GenericItemInventoryTableTest {

	@Test
	void imageColumnShowsTheItemImageAsAnIcon() throws Exception {
		// the built-in item images only; nothing is read from a campaign
		ImageProvider images = new ImageProvider() {
			@Override
			public Image getEntityAsImage(String category, short id) {
				return null;
			}

			@Override
			public byte[] getRawEntityData(String category, short id) {
				return null;
			}

			@Override
			public ImageIcon getImageIcon(String category, short id) {
				return null;
			}
		};
		// An assertion that fails inside invokeAndWait comes back wrapped in an
		// InvocationTargetException, which still fails the test.
		SwingUtilities.invokeAndWait(() -> {
			GenericItemInventoryTableModel model = new GenericItemInventoryTableModel(images);
			ItemTemplate sword = new ItemTemplate();
			sword.assignName("Sword");
			// The list is wrapped in an ArrayList, so the model receives a mutable list rather
			// than the immutable List.of.
			model.assignList(new ArrayList<>(List.of(sword)));
			GenericItemInventoryTable table = new GenericItemInventoryTable(model);

			// Cols.IMAGE is a model index, and convertColumnIndexToView maps it to where that
			// column sits in the view.
			int column = table.convertColumnIndexToView(GenericItemInventoryTableModel.Cols.IMAGE);
			// prepareRenderer returns the renderer component configured for row 0, the same one
			// the table paints.
			JLabel cell = (JLabel) table.prepareRenderer(table.getCellRenderer(0, column), 0, column);
			assertNotNull(cell.getIcon());
			assertEquals("", cell.getText());
		});
	}
}
