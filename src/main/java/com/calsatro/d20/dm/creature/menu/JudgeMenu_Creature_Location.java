/*
 * Builds the judge's "Location" menu for creatures, with triggers that change elevation, send
 * creatures to the map or to limbo, and save templates or their items to the library. Each trigger
 * reaches the DM through the enclosing menu's accessDM. The elevation triggers follow one order:
 * set the elevation, refresh the map view, send the creature over the channels (a failure is only
 * logged), re-seat any tethered lights, log the change, and mark the map buffer dirty.
 */
package com.calsatro.d20.dm.creature.menu;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.menu.CreatureTrigger_Abstract;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.console.creature.CreateCreatureTask;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.instrument.MapInstrument_CreatureTransfer;
import com.evrenix.jfx.thread.JFXThread;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.ralvavia.temp_extraction.feature.library.ui.fx.trigger.Console_ItemsLibrary;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class JudgeMenu_Creature_Location extends JudgeMenu_Creature_Abstract {
	public JudgeMenu_Creature_Location(DM dm) {
		super(dm);
	}

	@Override
	protected String declareName() {
		return "Location";
	}

	@Override
	protected Component[] buildItems() {
		// Array order is menu order, and the null entries fall between the elevation, movement and
		// saving groups.
		return new Component[] { addTrigger(new CreatureTrigger_Elevation()),
				addTrigger(new BumpElevationTrigger("Sink", -1F, JudgeHotKeys.Creature.SINK, '-')),
				addTrigger(new BumpElevationTrigger("Raise", 1F, JudgeHotKeys.Creature.RAISE, '=')), null,

				addTrigger(new CreatureTrigger_ToMap(JudgeHotKeys.Creature.MOVE_TO, 'M')),
				addTrigger(new CreatureTrigger_ToLimbo()), null,

				addTrigger(new CreatureTrigger_SaveToLibrary()), addTrigger(new CreatureTrigger_SaveItems())

		};
	}

	/**
	 * Acts only on the first targeted creature, through a decision dialog that edits elevation in
	 * the user's preferred units.
	 */
	private class CreatureTrigger_Elevation extends CreatureTrigger_Abstract {
		private CreatureTrigger_Elevation() {
			super("Elevation", -1, JudgeMenu_Creature_Location.this.accessDM());
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			accessDM().demandDecision(new ElevationDecisionVC((CreatureInPlay) targetedCreatures[0]));
		}

		private class ElevationDecisionVC extends DecisionVC implements D20TumblerListener {
			private final CreatureInPlay _creature;
			private int _elevation;

			private ElevationDecisionVC(CreatureInPlay creature) {
				super("Elevation");
				_creature = creature;

				// The cast to int drops any fractional part of the elevation in squares before it
				// is converted to units, so 1.5 squares is treated as 1.
				_elevation = CreatureTrigger_Elevation.this.accessApp().accessPreferences().accessUnits().fromSquaresToUnits((int) creature.getElevation());
			}

			@Override
			protected JComponent buildContent_Body() {
				JTextField text = D20LF.T.fieldAnyInt(Integer.toString(_elevation), 12);
				text.setHorizontalAlignment(JTextField.RIGHT);
				// The tumbler step is the units multiplier cut to an int, and deltas come back to
				// this object through recognizeTumblerDelta.
				_tumbler = new D20TextFieldWithTumbler(text, (int) CreatureTrigger_Elevation.this.accessApp().accessPreferences().accessUnits().getMultiplier(), this);
				_tumbler.accessTextField().addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ae) {
						// Pressing Enter in the field commits straight away, without a separate
						// confirm step.
						doClick_Commit();
					}
				});

				JComponent area = D20LF.Pnl.labeled("Elevation for " + _creature.getName(), _tumbler);
				area.setBorder(D20LF.Brdr.padded(4));
				return area;
			}

			/**
			 * Assigned only in buildContent_Body, so resolveElevation, recognizeTumblerDelta and
			 * commit need the body to be built first.
			 */
			private D20TextFieldWithTumbler _tumbler;

			/**
			 * Falls back to the last stored value when the text is not an integer, so typing "abc"
			 * after 20 yields 20.
			 */
			public int resolveElevation() {
				try {
					return Integer.parseInt(_tumbler.getText());
				} catch (NumberFormatException nfe) {
					return _elevation;
				}
			}

			@Override
			public void recognizeTumblerDelta(int delta) {
				// Re-reads the field before adding the delta so a typed value is kept; typed 20
				// plus a delta of 5 shows 25.
				_elevation = resolveElevation();
				_elevation += delta;

				_tumbler.setText(Integer.toString(_elevation));
			}

			@Override
			public void commit() {
				// Converts the entered units back to squares, and the lights below read this
				// stored value.
				_creature.setElevation(CreatureTrigger_Elevation.this.accessApp().accessPreferences().accessUnits().fromUnitsToSquares(resolveElevation()));
				accessDM().accessMapView().refresh();

				try {
					// A failed send is only logged, so the lights, map buffer and game log are
					// still updated.
					accessDM().accessChannels().sendCreature(_creature);
				} catch (Exception e) {
					LoggingManager.warn(JudgeMenu_Creature_Location.class, "[DM] failed to send creature for elevation update", e);
				}

				// Re-Seat Lights, if any
				_creature.getTethers().forEach(t -> {
					// Only Light tethers are touched: each one takes the creature's new elevation
					// and then recomputes its placement.
					if (t instanceof Light) {
						((Light) t).setElevation(_creature.getElevation());
						t.recognizeMobMoved(_creature);
					}
				});

				accessDM().accessMapView().makeBufferDirty();
				accessDM().addToGameLog(GameLogTokenFactory.Move.buildElevationChange(_creature));
			}

			@Override
			public void cleanup() {
				// Do Nothing
			}
		}
	}

	/**
	 * Adds a fixed delta in squares, with no unit conversion, to every targeted creature.
	 */
	private class BumpElevationTrigger extends CreatureTrigger_Abstract {
		private final float _delta;

		private BumpElevationTrigger(String name, float delta, KeyStroke key, char override) {
			super(name, key, JudgeMenu_Creature_Location.this.accessDM());
			// Replaces the accelerator given to super with Ctrl plus the override character.
			overrideAccelerator(KeyStroke.getKeyStroke(new Character(override), InputEvent.CTRL_DOWN_MASK));
			_delta = delta;

			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			for (AbstractCreatureInPlay ctr : targetedCreatures) {
				// The delta is added to the stored elevation as is, so Sink takes 2.0 to 1.0.
				ctr.setElevation(ctr.getElevation() + _delta);
				accessDM().accessMapView().refresh();

				try {
					// The cast sits inside the try, so a creature that is not a CreatureInPlay is
					// logged and the loop goes on.
					accessDM().accessChannels().sendCreature((CreatureInPlay) ctr);
				} catch (Exception e) {
					LoggingManager.warn(JudgeMenu_Creature_Location.class, "[DM] failed to send creature for elevation update", e);
				}

				// Re-Seat Lights, if any
				ctr.getTethers().forEach(t -> {
					if (t instanceof Light) {
						((Light) t).setElevation(ctr.getElevation());
						t.recognizeMobMoved(ctr);
					}
				});

				accessDM().addToGameLog(GameLogTokenFactory.Move.buildElevationChange(ctr));
			}

			// The buffer is marked dirty once, after every creature has been changed.
			accessDM().accessMapView().makeBufferDirty();
		}
	}

	/**
	 * Moves nothing itself: it arms a map instrument with the targeted creatures, and placement
	 * happens when that instrument is used. Its accelerator is the bare character, with no
	 * modifier.
	 */
	private class CreatureTrigger_ToMap extends CreatureTrigger_Abstract {
		private CreatureTrigger_ToMap(KeyStroke key, char override) {
			super("Move to Map", key, JudgeMenu_Creature_Location.this.accessDM());
			overrideAccelerator(KeyStroke.getKeyStroke(new Character(override).charValue()));
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			DM dm = accessDM();
			dm.accessMapConsoleView().assignInstrument(
					new MapInstrument_CreatureTransfer(dm, toList(targetedCreatures)));
		}
	}

	private class CreatureTrigger_ToLimbo extends CreatureTrigger_Abstract {
		private CreatureTrigger_ToLimbo() {
			super("Move to Limbo", JudgeHotKeys.Creature.TO_LIMBO, JudgeMenu_Creature_Location.this.accessDM());
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			DM dm = accessDM();
			GenericMapView mapView = dm.accessMapView();

			// The message counts the targets, for example "Remove 1 Creature…" versus "Remove 3
			// Creatures…".
			StringBuilder msg = new StringBuilder("Remove ");
			msg.append(targetedCreatures.length).append(" Creature");
			if (targetedCreatures.length != 1)
				msg.append('s');
			msg.append(" from this Map and place them in Limbo?");
			// Declining the dialog returns before any creature is changed.
			if (!D20LF.Dlg.showConfirmation(mapView, msg.toString()))
				return;

			for (int i = 0; i < targetedCreatures.length; i++) {
				CreatureInPlay creature = (CreatureInPlay) targetedCreatures[i];

				DMMapModel map = (DMMapModel) mapView.accessMap();
				// Removal and sending share one try, so a failed removal skips the send for that
				// creature only.
				try {
					map.removeCreature(creature);

					dm.accessChannels().sendCreature(creature);
				} catch (Exception e) {
					LoggingManager.severe(CreatureTrigger_ToLimbo.class, "Failed to remove creature from map", e);
				}
			}

			// Population is announced once, after the loop, and then the view is redrawn.
			dm.accessGameNative().notifyPopulationChanged();

			mapView.makeBufferDirty();
			mapView.repaintFloor();
			mapView.refresh();
		}
	}

	/**
	 * Asks once for each targeted creature whose template has items, and skips a null or empty
	 * item list.
	 */
	private class CreatureTrigger_SaveItems extends CreatureTrigger_Abstract {
		private CreatureTrigger_SaveItems() {
			super("Save Items", -1, JudgeMenu_Creature_Location.this.accessDM());
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			DM dm = accessDM();
			for (int i = 0; i < targetedCreatures.length; i++) {
				CreatureInPlay creature = (CreatureInPlay) targetedCreatures[i];

				CreatureTemplate template = creature.getTemplate();
				// The items come from the creature's template, not from anything the creature
				// gained in play.
				List<ItemTemplate> items = template.getItems().accessItems();
				if (items != null && !items.isEmpty()) {
					// The prompt reads like "Save 3 Item(s) of 'Goblin' to Library?".
					StringBuffer msg = new StringBuffer("Save ");
					msg.append(items.size()).append(" Item(s) of '");
					msg.append(template.getName()).append("' to Library?");
					if (D20LF.Dlg.showConfirmation(dm.accessFrame(), msg.toString())) {
						// The library's storage refuses the event thread, so it runs on the JavaFX
						// thread that the Items Library's own table uses.
						JFXThread.runSafe(() -> {
							try {
								// The ItemTemplate list is passed through a raw List cast, and the
								// library console's table is then reloaded so it shows the new
								// entries.
								dm.accessFeatureTriggerLibrary().addToStorage((List) items);

								Console_ItemsLibrary console = dm.accessMenu().accessLibrary().accessConsole(Console_ItemsLibrary.class);
								console.reloadTable();
							} catch (UserVisibleException uve) {
								D20LF.Dlg.showError(dm.accessFrame(), uve.getMessage());
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Saves each targeted creature's template to the library after its own confirmation.
	 */
	private class CreatureTrigger_SaveToLibrary extends CreatureTrigger_Abstract {
		private CreatureTrigger_SaveToLibrary() {
			super("Save Creature", -1, JudgeMenu_Creature_Location.this.accessDM());
			assignMaxTargetsToCeiling();
		}

		@Override
		protected void trigger(AbstractCreatureInPlay[] targetedCreatures) {
			DM dm = accessDM();
			for (int i = 0; i < targetedCreatures.length; i++) {
				CreatureInPlay creature = (CreatureInPlay) targetedCreatures[i];
				// The note from timestampTemplate is added to the cloneTemplate result, before the
				// confirmation.
				CreatureTemplate template = creature.cloneTemplate();

				timestampTemplate(template);

				if (D20LF.Dlg.showConfirmation(dm.accessFrame(), "Save Creature '" + template.getName() + "' to Library?"))
					new CreateCreatureTask(dm, template, dm.accessAppBlockerView(), false, true);
			}
		}

		private void timestampTemplate(CreatureTemplate template) {
			Date now = new Date(System.currentTimeMillis());
			// The leading newline puts the note on its own line after any existing notes, and the
			// date uses the default locale's date-time format.
			template.addToNotes("\nSaved from Game on " + DateFormat.getDateTimeInstance().format(now));
		}
	}
}
