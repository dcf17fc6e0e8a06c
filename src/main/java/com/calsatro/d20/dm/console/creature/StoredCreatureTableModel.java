/*
 * Table model for stored creature template references, one row per reference. Its columns show
 * picture, name, module, a team colour strip and a lock icon for encrypted entries. The
 * constructor is private, so buildTable is how a table gets this model; it also sizes and sets
 * renderers on the picture, team and lock columns. resolveValue wraps picture and team data so
 * those renderers get typed values. The static helpers match references against an upper-cased
 * filter and collect the module names present in a list.
 */
package com.calsatro.d20.dm.console.creature;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20LFTableCellRenderer;
import com.calsatro.d20.common.lf.ImageCellWrapper;
import com.calsatro.d20.common.lf.ScaledIconByCreatureImageIDCellRenderer;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.awt.Component;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public final class StoredCreatureTableModel extends AbstractTableModelBackedByList {
	public static class Cols {
		/**
		 * Each index must equal the position of its header in ALL; the team and protected columns
		 * have empty headers.
		 */
		public static final int PIC = 0, NAME = 1, MODULE = 2, TEAM = 3, PROTECTED = 4;
		
		public static final String[] ALL = new String[] { "Pic", "Name", "Module", "", "" };
	}
	
	private StoredCreatureTableModel() {
	}
	
	@Override
	public String[] declareColumns() {
		return Cols.ALL;
	}
	
	@Override
	public Object resolveValue(Object row, int column) {
		StoredCreatureTemplateReference reference = (StoredCreatureTemplateReference) row;
		
		switch (column) {
		case Cols.PIC:
			// The picture renderer receives this CreatureTemplate, built from name, image ID and
			// team, as its cell value.
			return new CreatureTemplate(reference.getCreatureName(), reference.getImageID(),reference.getTeam());
		case Cols.NAME:
			return reference.getCreatureName();
		case Cols.MODULE:
			String txt = reference.getCreatureModuleName();
			return null != txt ? txt : "";
		case Cols.TEAM:
				// TeamCellRenderer reads the id from this wrapper, and its toString gives text
				// views a "Team: name" string.
				return new TeamWrapper(reference.getTeam());
		case Cols.PROTECTED:
			return reference.isEncrypted() ? ImageCellWrapper.LOCKED : ImageCellWrapper.UNLOCKED;
		default:
			return "";
		}
	}
	
	public static MultiSortTable buildTable(DM dm) {
		MultiSortTable table = D20LF.Tbl.common();
		table.setModel(new StoredCreatureTableModel());
		
		// A row height of 32 matches the picture column's maximum width of 32, so icon cells come
		// out square.
		table.setRowHeight(32);
		
		TableColumnModel columns = table.getColumnModel();
		
		TableColumn colTeam = columns.getColumn(Cols.TEAM);
		colTeam.setMaxWidth(4);
		colTeam.setCellRenderer(new TeamCellRenderer());
		
		TableColumn columnPic = columns.getColumn(Cols.PIC);
		columnPic.setMaxWidth(32);
		columnPic.setCellRenderer(new ScaledIconByCreatureImageIDCellRenderer(dm.accessImageProvider()));

		TableColumn columnProt= columns.getColumn(Cols.PROTECTED);
		columnProt.setMaxWidth(16);
	
		return table;
	}
	
	private static class TeamWrapper {
		private final byte _teamId;
		
		TeamWrapper(byte team) {
			_teamId = team;
		}
		
		@Override
		public String toString() {
			return "Team: " + D20LF.Team.name(_teamId);
		}
	}
	
	private static class TeamCellRenderer extends D20LFTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The background is applied first so the selection state and row show behind the
			// colour block.
			applyBackground(table, isSelected, row);

			// The cast holds only for values from resolveValue's TEAM case; any other value type
			// throws ClassCastException.
			byte teamId = ((TeamWrapper) value)._teamId;
			setIcon(new ImageIcon(JAdvImageFactory.newFilled(12, 28, D20LF.Team.color(teamId))));
			return this;
		}
	}
	
	/**
	 * @param upperCasedFilter
	 *            The filter, precompiled with toUpperCase, that will be used for comparison.
	 */
	public static boolean isFilterSurvivor(String upperCasedFilter, StoredCreatureTemplateReference ref) {
		// Only the candidate text is upper-cased here, so a caller passing a mixed-case filter
		// gets misses. An empty filter matches every reference. For example, the filter "ORC"
		// matches the name "Orc Chief".
		if(ref.getCreatureName().toUpperCase().contains(upperCasedFilter))
			return true;
		
		// The module name may be null, so it is checked before matching.
		String module = ref.getCreatureModuleName();
		if(null != module && module.toUpperCase().contains(upperCasedFilter))
			return true;
		
		return false;
	}
	
	public static Set<String> declareFilterCategories(List<StoredCreatureTemplateReference> rows) {
		// The HashSet drops duplicate module names and keeps no order. A reference without a
		// module adds a null element.
		Set<String> cats = new HashSet<String>();
		
		for(StoredCreatureTemplateReference ref:rows)
			cats.add(ref.getCreatureModuleName());
		
		return cats;
	}
}
