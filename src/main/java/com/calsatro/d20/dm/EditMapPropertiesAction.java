package com.calsatro.d20.dm;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.console.MapPropertiesWRP;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.laf.ComponentProvider;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens the map properties dialog for whatever map is open when it is pressed; with no map open it
 * shows an error instead.
 */
public class EditMapPropertiesAction extends AbstractAction {
	private final DM _dm;
	private final ComponentProvider _anchor;

	/**
	 * Anchored on the main view.
	 */
	EditMapPropertiesAction(final DM dm) {
		this(dm, dm::accessMainView);
	}

	public EditMapPropertiesAction(final DM dm, final ComponentProvider anchor) {
		super("Edit Map Properties...");
		putValue(SHORT_DESCRIPTION, "Edit the colors, size, grid and layers of the current Map");
		_dm = dm;
		_anchor = anchor;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		GenericMapView mapView = _dm.accessMapView();

		if (mapView.hasMap())
			MapPropertiesWRP.showModifyMapWRP(_dm, (DMMapModel) mapView.accessMap(), _anchor.provideComponent());
		else
			D20LF.Dlg.showError(_anchor.provideComponent(), "A Map is not currently open");
	}
}
