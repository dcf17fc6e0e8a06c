/*
 * Judge-side map marker console that extends the shared marker console with two additions: sending
 * a marker's description to the game log as boxed text, and cloning markers onto the map. Boxed
 * text can be sent from a console button that is enabled while a marker is selected, from a
 * right-click popup on the marker table, and from the map instrument's marker popup and menu.
 * Every marker counts as owned, and releasing the left button on a marker broadcasts the game and
 * map.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_MapMarker_Abstract;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.instrument.MapInstrument_MapMarker;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.lf.table.MultiSortTable;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class Console_MapMarker_Judge extends Console_MapMarker_Abstract<DM> {

	public Console_MapMarker_Judge(DM app) {
		super(app);
	}

	/**
	 * Returns true for every marker, so the judge is treated as owning all of them.
	 */
	public boolean isMarkerOwned(MapMarker markerID) {
		return true;
	}

	@Override
	protected void modifyTable(MultiSortTable table) {
		// The Popper listener adds the boxed-text popup for right-clicks on table rows.
		table.addMouseListener(new Popper());
	}

	@Override
	protected String accessFixedType() {
		return null;
	}

	/**
	 * Created in buildConsole and toggled in recognizeSelectionAdditional, which dereferences it
	 * and so must not run before buildConsole.
	 */
	private JButton _buttonBoxText;

	@Override
	protected ArrayList<JComponent> buildConsole() {
		class BoxMarkerAction extends AbstractAction {
			BoxMarkerAction() {
				super("As Boxed Text");
				putValue(
						AbstractAction.SHORT_DESCRIPTION,
						"Click to send the Description of the selected Marker as Box Text");
			}

			public void actionPerformed(ActionEvent e) {
				// Runs only while the button is enabled, which recognizeSelectionAdditional allows
				// only for a non-null selection; a null description shows an error dialog instead
				// of logging.
				String description = getSelectedMarker().getTextDescription();
				if (null != description) {
					accessApp().addBoxedTextToGameLog(description);
				} else {
					D20LF.Dlg
							.showError(
									accessApp().accessFrame(),
									"This map marker has no description.  Edit it to add a description and try again.");
				}
			}
		}

		_buttonBoxText = LAF.Button.common(new BoxMarkerAction());
		_buttonBoxText.setEnabled(false);

		ArrayList<JComponent> console = super.buildConsole();

		console.add(_buttonBoxText);

		return console;
	}

	@Override
	protected void recognizeSelectionAdditional(MapMarker selected) {
		this._buttonBoxText.setEnabled(null != selected);
	}

	@Override
	protected MapInstrument_MapMarker<DM> buildInstrument(DM app) {
		return new InstrumentJudge(app);
	}

	/**
	 * Popup action for one table row; it holds the marker found under the click, not the current
	 * selection.
	 */
	private class SubmitBoxedTextAction extends AbstractAction {
		private final MapMarker _marker;

		private SubmitBoxedTextAction(MapMarker marker) {
			super("Use description as boxed text");
			_marker = marker;
		}

		public void actionPerformed(ActionEvent ae) {

			String description = _marker.getTextDescription();
			if (null != description) {
				accessApp().addBoxedTextToGameLog(description);
			} else {
				D20LF.Dlg
						.showError(
								accessApp().accessFrame(),
								"This map marker has no description.  Edit it to add a description and try again.");
			}
		}
	}

	private class Popper extends MouseAdapter {
		/**
		 * Both press and release are checked because platforms differ in which of the two is the
		 * popup trigger.
		 */
		public void mousePressed(MouseEvent me) {
			maybeShowPopup(me);
		}

		public void mouseReleased(MouseEvent me) {
			maybeShowPopup(me);
		}

		protected void maybeShowPopup(MouseEvent me) {
			if (me.isPopupTrigger()) {
				// No popup appears when accessMarker finds no marker for the event.
				MapMarker marker = accessMarker(me);
				if (null != marker) {
					JPopupMenu popup = D20LF.Mn.popup();
					popup.add(D20LF.Mn.menuItem(new SubmitBoxedTextAction(
							marker)));
					popup.show(me.getComponent(), me.getX(), me.getY());
				}
			}
		}
	}

	private class InstrumentJudge extends MapInstrument_MapMarker<DM> {

		private InstrumentJudge(AbstractApp<?> app) {
			super(app, Console_MapMarker_Judge.this);
		}

		protected void leftReleasedLogicImpl(MouseEvent me) {
			MapMarker marker = accessMarker();
			if (null != marker) {
				DM app = Console_MapMarker_Judge.this.accessApp();
				// Broadcasting happens only when the instrument has a marker after the release.
				app.broadcastGameAndMap();
			}
		}

		protected void addToPopup(JPopupMenu menu, MapMarker marker) {
			class BoxTextAction extends AbstractAction {
				BoxTextAction() {
					super("Use as Box Text");
					putValue(
							AbstractAction.SHORT_DESCRIPTION,
							"This Marker's description will be sent to Box Text");
				}

				public void actionPerformed(ActionEvent e) {
					Console_MapMarker_Judge.this.accessApp().addBoxedTextToGameLog(marker.getTextDescription());
				}
			}
			menu.add(D20LF.Mn.menuItem(new BoxTextAction()));

			menu.addSeparator();
		}

		@Override
		protected void addToMenu(JMenu menu, MapMarker marker) {
			class BoxTextAction extends AbstractAction {
				BoxTextAction() {
					super("Use as Box Text");
					putValue(
							AbstractAction.SHORT_DESCRIPTION,
							"This Marker's description will be sent to Box Text");
				}

				public void actionPerformed(ActionEvent e) {
					Console_MapMarker_Judge.this.accessApp().addBoxedTextToGameLog(marker.getTextDescription());
				}
			}
			menu.add(D20LF.Mn.menuItem(new BoxTextAction()));

			menu.addSeparator();
		}

		public JMenu addToEmptySpacePopup(GenericMapModel map, Point at) {
			// Submenu for the empty-space popup: one clone entry per marker on the map, labelled
			// "name | type", or disabled when the map has no markers or returns null.
			JMenu menuClone = D20LF.Mn.menu("Clone Marker");

			List<MapMarker> markers = map.accessMarkers();
			if (null != markers && !markers.isEmpty()) {
				for (final MapMarker marker : markers) {
					class CloneMarkerAction extends AbstractAction {

						private final MapMarker _marker;

						CloneMarkerAction(MapMarker marker) {
							super(marker.getName() + " | " + marker.getType());
							_marker = marker;
						}

						@Override
						public void actionPerformed(ActionEvent ae) {
							// The pixel point where the popup was opened is converted to map
							// coordinates when the action runs, and the clone is placed there.
							Point2D.Float mapAt = accessMapView()
									.resolveMapLocationFromPixelLocation(at);

							Object deepCloneUsingSerialization = ObjectLibrary.deepCloneUsingSerialization(_marker);
							MapMarker clone = (MapMarker) deepCloneUsingSerialization;
							clone.setX(mapAt.x);
							clone.setY(mapAt.y);

							GenericMapView mapView = accessMapView();
							// The view's map must be a DMMapModel, otherwise the cast throws
							// ClassCastException.
							DMMapModel map = (DMMapModel) mapView.accessMap();
							// The clone gets a name from findName, computed against the current
							// map and the source marker, rather than keeping the source's name.
							String name = Console_MapMarker_Abstract.findName(map, _marker);
							clone.setName(name);

							map.addMarker(clone, false);
							// Repaint and updateModel run after addMarker so both see the added
							// clone.
							mapView.repaint();
							_console.updateModel();
						}
					}

					menuClone.add(D20LF.Mn.menuItem(new CloneMarkerAction(
							marker)));
				}
			} else {
				menuClone.setEnabled(false);
			}

			return menuClone;
		}
	}

}
