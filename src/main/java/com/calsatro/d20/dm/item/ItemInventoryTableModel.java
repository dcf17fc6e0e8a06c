/*
 * Table model for item inventories in which the table refuses every cell edit. Code can still call
 * setValueAt to write an image ID, name, weight or quantity into the row's ItemTemplate and signal
 * the change.
 */
package com.calsatro.d20.dm.item;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.item.GenericItemInventoryTableModel;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.common.logging.LoggingManager;

public class ItemInventoryTableModel extends GenericItemInventoryTableModel {
    public ItemInventoryTableModel(AbstractApp app) {
        super(app);
    }

    public ItemInventoryTableModel(ImageProvider imgProvider) {
        super(imgProvider);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // No cell is editable, so a JTable never starts an edit, and setValueAt is reached only by
        // direct calls.
        return false;
    }

    public final void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        try {
            ItemTemplate item = accessItem(rowIndex);
            // Columns 5, 2, 4 and 3 map to image ID, name, weight and quantity; any other column
            // changes nothing but still fires an update.
            if (columnIndex == 5) {
                item.assignImageID((Short) aValue);
            } else if (columnIndex == 2) {
                item.setName((String) aValue);
            } else if (columnIndex == 4) {
                item.assignWeight(Float.parseFloat(aValue.toString()));
            } else if (columnIndex == 3) {
                // Quantity is stored as text: both Integer 7 and "7" become "7".
                item.assignQuantity(Integer.toString(parseQuantity(aValue)));
            }
            fireTableCellUpdated(rowIndex, columnIndex);
        } catch (Exception e) {
            // Wrong value types and unparsable text end up here, and then no cell update is fired.
            LoggingManager.warn(ItemInventoryTableModel.class, "Failed to setValue()", e);
        }
    }

    private static int parseQuantity(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        if (value instanceof String) {
            return Integer.parseInt((String) value);
        }
        // Any other type, such as a Float 2.0, fails as a NumberFormatException, which setValueAt
        // catches.
        throw new NumberFormatException("Not an int: " + value);
    }
}
