/*
 * Builds a per-creature "Light" menu that is rebuilt on each update. It lists the creature's
 * lights with Visible and Public toggles, offers a Create submenu of preset radius pairs, and has
 * a Clear All item behind a confirm entry. Creating a light attaches it to the creature's light
 * and tether lists and, when the creature is on an open map, adds it to that map's lights.
 * updateLights then refreshes the fog-of-war console, dirties and repaints the map floor, and
 * broadcasts the map. The static helpers run before creatures are deleted: they pull those
 * creatures' lights off their maps, then give each light to the first surviving creature tethered
 * to it.
 */
package com.calsatro.d20.dm.creature.menu;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.menu.Menu_SingleCreature_Abstract;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.library.FixedTabGump;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.Tethered;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.fow.Console_FogOfWar;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.map.DMManyMapView;
import com.calsatro.d20.dm.map.DMMapModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.graphics.BlendComposite;

public class JudgeMenu_Creature_Light
		extends Menu_SingleCreature_Abstract<DM, CreatureInPlay> {

	private static final Logger lg = Logger.getLogger(JudgeMenu_Creature_Light.class);

	public JudgeMenu_Creature_Light(DM dm) {
		super("Light", dm);
	}

	/**
	 * Marks a preset with no second radius, which produces a single-radius light with a plain
	 * 10/90 gradient.
	 */
	private static final int NO_RADIUS = -1;

	@Override
	protected void updateMenu(CreatureInPlay ctr) {
		// Clears everything first so the menu always mirrors the creature's current lights rather
		// than appending to an earlier build.
		removeAll();

		{
			List<Light> lights = ctr.getLights();
			if (lights.isEmpty()) {
				JMenuItem itemNoLights = D20LF.Mn.menuItem("No Lights");
				itemNoLights.setEnabled(false);
				add(itemNoLights);
			} else {
				addExisting(lights);
			}
		}

		addSeparator();

		add(buildCreateMenu(ctr));

		addSeparator();

		add(clearLightsMenu(ctr));
	}

	private JMenu buildCreateMenu(CreatureInPlay ctr) {
		// Each row is {radius1, radius2} in grid units. Where a second radius is present it is
		// twice the first, for example {3, 6}.
		final int[][] presets = new int[][]{
				{1, NO_RADIUS},
				{1, 2},
				{2, NO_RADIUS},
				{2, 4},
				{3, 6},
				{4, NO_RADIUS},
				{4, 8},
				{6, NO_RADIUS},
				{6, 12},
				{8, NO_RADIUS},
				{8, 16},
				{12, NO_RADIUS},
				{12, 24},
				{24, NO_RADIUS},
				{24, 48}
		};

		JMenu menuCreate = D20LF.Mn.menu("Create");
		for (int i = 0; i < presets.length; i++) {
			final int[] radii = presets[i];
			// Raw preset values are passed in; the action's constructor applies the map's grid
			// scale.
			menuCreate.add(D20LF.Mn.menuItem(new CreatePresetAction(ctr, radii[0], radii[1])));
		}
		return menuCreate;
	}

	private JMenu clearLightsMenu(CreatureInPlay ctr) {

		JMenu menuClear = D20LF.Mn.menu("Clear All");
		menuClear.add(D20LF.Mn.menuItem(new CreateClearAction(ctr)));
		return menuClear;
	}

	/**
	 * Removes every light the creature owns, but only when the creature is not in limbo and its
	 * map is open; otherwise nothing changes, and a missing map is only logged.
	 */
	private class CreateClearAction extends AbstractAction {

		private final CreatureInPlay _ctr;

		CreateClearAction(CreatureInPlay ctr) {
			StringBuilder name = new StringBuilder();
			name.append("Confirm");
			putValue(AbstractAction.NAME, name.toString());
			this._ctr = ctr;
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			lg.debug("Processing Lights to be deleted from Creature: " + _ctr);
			List<Light> lightsOwned = _ctr.getLights();
			if (!_ctr.inLimbo()) {
				Long mapUIN = _ctr.getMapUIN();

				DM dm = peekApp();

				DMMapModel map = dm.accessMaps().accessOpenMap(mapUIN);

				List<Light> deletedLight = new ArrayList<>();
				if (null != map) {

					// Lights are untethered and copied into a separate list before removeAllLights
					// runs, and the map deletion then works from that copy.
					for (Light l : lightsOwned) {
						_ctr.removeTetherTo(l);
						deletedLight.add(l);
					}
					_ctr.removeAllLights();
					map.deleteLights(deletedLight);
					_ctr.notifyMobMoved();
					JudgeMenu_Creature_Light.updateLights(dm);
				} else
					lg.error("Failed to access Map: " + mapUIN);
			}
		}
	}

	private static final Color
			FILL_INNER = new Color(0xFF, 0xFF, 0xCC, 22),
			OUTLINE_INNER = new Color(0x78, 0x78, 0x78, 200),
			FILL_OUTER = null,
			OUTLINE_OUTER = new Color(0, 0, 0, 0);

	private class CreatePresetAction extends AbstractAction {

		private final CreatureInPlay _ctr;
		private final int _radius1;
		private final int _radius2;
		private String _name;

		/**
		 * At grid scale 1 the radii are used as given. Otherwise both are multiplied by the scale:
		 * with scale 5, preset {2, 4} stores radii 10 and 20 and labels them with formatUnits(10)
		 * and formatUnits(20).
		 */
		CreatePresetAction(CreatureInPlay ctr, int radius1, int radius2) {
			StringBuilder name = new StringBuilder();

			DM dm = peekApp();
			if (dm.accessMapView().getGridScale() == 1) {
				name.append(dm.formatUnits(radius1));
				name.append(" / ");
				if (radius2 != NO_RADIUS)
					name.append(dm.formatUnits(radius2));
				else
					name.append('-');
				putValue(AbstractAction.NAME, name.toString());
				this._ctr = ctr;
				this._radius1 = radius1;
				this._radius2 = radius2;

				// Unlike the menu label, the light's stored name omits the " / -" part when there
				// is no second radius.
				this._name = "" + dm.formatUnits(this._radius1);
				if (this._radius2 != NO_RADIUS)
					this._name += " / " + dm.formatUnits(this._radius2);
			} else {
				String r1 = dm.formatUnits(radius1 * dm.accessMapView().getGridScale());
				String r2 = "-";
				name.append(r1);
				radius1 *= dm.accessMapView().getGridScale();
				name.append(" / ");
				// Testing for NO_RADIUS before multiplying keeps the -1 marker unscaled, so the
				// check in actionPerformed still recognises it.
				if (radius2 != NO_RADIUS) {
					r2 = dm.formatUnits(radius2 * dm.accessMapView().getGridScale());
					name.append(r2);
					radius2 *= dm.accessMapView().getGridScale();
				} else
					name.append('-');

				putValue(AbstractAction.NAME, name.toString());
				this._ctr = ctr;
				this._radius1 = radius1;
				this._radius2 = radius2;

				this._name = "" + r1;
				if (this._radius2 != NO_RADIUS)
					this._name += " / " + r2;
			}

		}

		@Override
		public void actionPerformed(ActionEvent ae) {

			Light light = new Light();
			light.setName(_name + " (" + _ctr.getName() + ")");
			light.setFill(new Color(0, 0, 0, 0));

			Color ring = Rules.getInstance().getAbstractApp().accessMapView().accessMap().getMaskColor();
			// The ring takes the map's mask colour at alpha 20.
			ring = new Color(ring.getRed(), ring.getGreen(), ring.getBlue(), 20);
			light.setRing(ring);

			// In the two-radius case this value is overwritten by _radius2 below, so for {2, 4}
			// the light ends with radius 4.
			light.setRadius(_radius1);

			light.setUseGradient(peekApp().accessPreferences().accessBoolean("enableFOWUseGradients"));
			ArrayList<BlendComposite.BlendingMode> blends = new ArrayList<>();
			light.setBlendMode(blends);
			light.setBlendStr(1.0);

			if (_radius2 == NO_RADIUS) {
				light.setGP1(10);
				light.setGP2(90);
			} else {
				light.setRadius(_radius2);

				light.setInnerRing(ring.brighter());
				float innerRatio = 0.45f;
				light.setGP1(45);
				light.setGP2(55);
			}
			Color[] cs = light.getGradientColors();
			// The last gradient stop is replaced by the map's mask colour, and the gradient is
			// then reapplied with the chosen GP1/GP2 points.
			cs[cs.length - 1] = Rules.getInstance().getAbstractApp().accessMapView().accessMap().getMaskColor();
			light.setGradient(light.getGP1(), light.getGP2(), cs);

			List<Light> lightsOwned = _ctr.getLights();
			List<Tethered> tethers = _ctr.getTethers();

			// The light is attached to the creature before any map lookup, so a creature in limbo
			// or on an unopened map still owns and tethers it.
			lightsOwned.add(light);

			tethers.add(light);


			if (!_ctr.inLimbo()) {
				Long mapUIN = _ctr.getMapUIN();
				DM dm = peekApp();
				DMMapModel map = dm.accessMaps().accessOpenMap(mapUIN);

				if (null != map) {
					LinkedList<Light> lightsOnMap = map.getLights();
					lightsOnMap.add(light);

					_ctr.notifyMobMoved();
					JudgeMenu_Creature_Light.updateLights(dm);
				} else
					lg.error("Failed to access Map: " + mapUIN);
			}
		}
	}

	/**
	 * Refreshes, in order, the fog-of-war console in the "Draw Tools" gump, the map view's buffer
	 * and floor, and then the broadcast map; every light change in this class finishes here.
	 */
	public static void updateLights(DM dm) {
		FixedTabGump tools = dm.accessMenu().accessTools("Draw Tools");
		Console_FogOfWar fogOfWar = tools.accessConsole(Console_FogOfWar.class);
		fogOfWar.refresh();
		GenericMapView<?> mapView = dm.accessMapView();
		mapView.makeBufferDirty();
		mapView.repaintFloor();
		mapView.accessApp().broadcastMap(false, false);
	}

	private void addExisting(List<Light> lights) {
		for (final Light light : lights) {

			JMenu menuLight = D20LF.Mn.menu(light.getName());

			// Both toggles flip the light's current flag rather than reading the checkbox. Their
			// initial checked state is copied from the light when the menu is built.
			JCheckBoxMenuItem itemVisible = D20LF.Mn.menuCheckBoxItem(new AbstractAction("Visible") {
				@Override
				public void actionPerformed(ActionEvent ae) {
					light.setVisible(!light.isVisible());
					updateLights(peekApp());
				}
			});
			itemVisible.setSelected(light.isVisible());
			menuLight.add(itemVisible);

			JCheckBoxMenuItem itemPublic = D20LF.Mn.menuCheckBoxItem(new AbstractAction("Public") {
				@Override
				public void actionPerformed(ActionEvent ae) {
					light.setEnabled(!light.isEnabled());
					updateLights(peekApp());
				}
			});
			itemPublic.setSelected(light.isEnabled());
			menuLight.add(itemPublic);

			add(menuLight);
		}
	}

	/**
	 * Removes each doomed creature's lights from its open map, and collects every one of those
	 * lights, including lights of creatures in limbo, so they can be reassigned.
	 */
	static void processLightsForCreaturesAboutToBeDeleted(List<AbstractCreatureInPlay> creaturesToDelete, DM dm) {
		DMManyMapView maps = dm.accessMaps();

		List<Light> deletedLights = new ArrayList<>();
		for (int i = 0, numCreatures = creaturesToDelete.size(); i < numCreatures; i++) {
			CreatureInPlay creature = (CreatureInPlay) creaturesToDelete.get(i);
			lg.debug("Processing Lights for deleted Creature: " + creature);

			for (Light light : creature.getLights()) {
				lg.info("Deleting Light: " + light);
				if (!creature.inLimbo()) {
					Long mapUIN = creature.getMapUIN();

					DMMapModel map = maps.accessOpenMap(mapUIN);
					if (null != map) {
						boolean removed = map.getLights().remove(light);
						if (removed)
							lg.info("Removed Light: " + light + " from Map: " + map);
					} else
						lg.error("Missing map: " + mapUIN);
				}
				deletedLights.add(light);
			}

		}
		reassignOwnedLightsForDelete(deletedLights, creaturesToDelete, dm);
	}

	/**
	 * Each collected light goes to the first creature in iteration order that is not being deleted
	 * and whose tethers contain it. That creature adds the light to its own list and, if it is on
	 * an open map, to that map. A light with no such creature is left off every map.
	 */
	private static void reassignOwnedLightsForDelete(List<Light> deletedLights, List<AbstractCreatureInPlay> creaturesToDelete, DM dm) {
		DMManyMapView maps = dm.accessMaps();

		Set<Long> toDeleteUINs = new HashSet<>();
		for (AbstractCreatureInPlay ctr : creaturesToDelete) {
			toDeleteUINs.add(ctr.peekUIN());
		}

		Collection<AbstractCreatureInPlay> allCreatures = dm.accessGameNative()
				.accessMapOfAllCreatures()
				.values();

		for (Light light : deletedLights) {
			lg.debug("Examining previously owned Light: " + light);
			ScanCreatures:
			{
				for (AbstractCreatureInPlay ctr : allCreatures) {
					if (toDeleteUINs.contains(ctr.peekUIN())) {
						lg.debug("Creature: " + ctr + " is tethered but not a valid candidate because it will be deleted");
						continue;
					}
					List<Tethered> tethers = ctr.getTethers();
					if (tethers.contains(light)) {
						lg.info("Creature: " + ctr + " is tethered to this Light and will become the owner.");
						ctr.getLights().add(light);
						if (!ctr.inLimbo()) {
							Long mapUIN = ctr.getMapUIN();
							DMMapModel map = maps.accessOpenMap(mapUIN);
							if (null != map) {
								lg.debug("Light is reintroduced to Map: " + map.getName());
								map.getLights()
										.add(light);
								// Both labelled breaks stop the scan at the first match, so a
								// light gains at most one new owner, even when that owner's map
								// could not be opened.
								break ScanCreatures;
							} else
								lg.error("Failed to access open Map: " + mapUIN);
						}
						break ScanCreatures;
					}
				}
			}
		}
	}
}
