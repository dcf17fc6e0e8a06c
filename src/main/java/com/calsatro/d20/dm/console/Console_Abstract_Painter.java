/*
 * Base for floor-painting map consoles. The constructor builds the subclass's painter instrument
 * once, and demandInstrument hands that same instance to the map view. buildContent_Initial wraps
 * the subclass's center content with a z-order combo. That combo writes the paintCellsAbove
 * preference when changed, and activate reads the preference back into it. activate needs the
 * combo, so it works only after buildContent_Initial has run.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.instrument.MapInstrument_FloorPainter;
import com.calsatro.d20.laf.ComponentProvider;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public abstract class Console_Abstract_Painter extends Console_Abstract_Draw
{
	protected final DM _dm;
	
	private JComboBox _comboChoice;

	protected final MapInstrument_FloorPainter _instrument;
	

	public Console_Abstract_Painter(DM dm)
	{
		_dm = dm;	
		// buildInstrument runs during the superclass constructor, before any subclass fields are
		// assigned.
		_instrument = buildInstrument();
	}
	
	public final void demandInstrument()
	{
		_dm.accessMapConsoleView().assignInstrument(_instrument);
	}

	protected abstract MapInstrument_FloorPainter buildInstrument();	

	protected abstract JComponent buildContent_Center();

	private static enum Choices
	{
		Above("Paint Above Tiles"),
		Below("Paint Below Tiles");

		private final String _name;

		Choices(String name)
		{
			_name = name;
		}

		public String toString()
		{
			return _name;
		}
	}

	protected final JComponent buildContent_Initial()
	{
		_comboChoice = D20LF.Spcl.combo(Choices.values());
		_comboChoice.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Index 0 is Above only because of the declaration order in Choices. Reordering
				// the constants would invert the stored preference.
				boolean on = _comboChoice.getSelectedIndex() == 0;
				_dm.accessPreferences().assignBoolean("paintCellsAbove", on);
				if (!on) {
					_dm.triggerHint("paint_below_tiles", _dm.accessAppBlockerView());
				}
			}
		});

		JComponent area = LAF.Area.clear(new BorderLayout(0, 2));
		area.add(buildContent_Center());
		area.add(D20LF.Pnl.labeled("Z-Order ", _comboChoice), BorderLayout.SOUTH);
		return MapPropertiesWRP.attachEditButton(_dm, new ComponentProvider.MVC(this), area);
	}

	public void activate()
	{
		_comboChoice.setSelectedIndex(_dm.accessPreferences().areCellsPaintedAbove() ? 0 : 1);
	}
}
