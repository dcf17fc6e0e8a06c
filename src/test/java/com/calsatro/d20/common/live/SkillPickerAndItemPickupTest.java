package com.calsatro.d20.common.live;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.decision.game.DecisionVC_ChooseSkill;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.lf.TabbedStackView;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * In the game master's app started behind the licence check: the skill picker offers every group
 * of a skills file without Other or Saves groups, and on a free-movement map a creature next to
 * the one that dropped an item has it in reach and takes it; its skill roll, resolved, shows each
 * token of the log as a label that a click overrides.
 */
@Timeout(240)
class SkillPickerAndItemPickupTest extends ForkedGameMasterTest {

	@Test
	void skillPickerOffersEveryGroup() {
		assertTrue(out.contains("PICKER [ Recent,  Athletics,  Social,  Subterfuge,  Other,  All]"), out);
	}

	@Test
	void neighbourReachesAndTakesTheDroppedItem() {
		assertTrue(out.contains("IN REACH dropper=1 neighbour=1 TAKEN Rope"), out);
	}

	@Test
	void resolvedSkillCardShowsTheTokensToOverride() {
		assertTrue(out.contains("TOKEN LABEL rolls"), out);
	}

	private static void labels(Component c, List<String> texts) {
		if (c instanceof JLabel && ((JLabel) c).getText().startsWith(" "))
			texts.add(((JLabel) c).getText());
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				labels(k, texts);
	}

	/** Runs in the forked JVM. */
	public static void main(String[] args) throws Exception {
		DM dm = AppLaunch.<DM>launchDM();

		// the campaign's skills file as the user supplies it: three groups, none of them Other or Saves
		File skills = dm.accessGameFile(AbstractApp.ManualGameCategory.SKILLS);
		Files.writeString(skills.toPath(), "Climb|Str|Athletics\nSwim|Str|Athletics\nDiplomacy|Cha|Social\nBluff|Cha|Social\nStealth|Dex|Subterfuge\n");
		dm.accessBinder_Skill().load(skills);
		SwingUtilities.invokeAndWait(() -> dm.demandDecision(new DecisionVC_ChooseSkill(dm, new CreatureInPlay(new CreatureTemplate()))));
		TabbedStackView stack = AppLaunch.await(c -> c instanceof TabbedStackView ? (TabbedStackView) c : null);
		List<String> picker = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> labels(stack, picker));
		System.out.println("PICKER " + picker);

		// a free-movement map, as the map wizard makes it: each square is 10 cells; the second
		// creature stands one square right of the first
		DMMapModel free = new DMMapModel("Field", "Test", new Dimension(300, 300));
		free.pokeGridScale(10);
		StoredMapReference reference = new StoredMapReference(free);
		dm.addStoredMap(reference);
		Console_MapLibrary.showMap(dm, reference, dm.accessAppBlockerView());
		CreatureInPlay[] placed = new CreatureInPlay[1];
		ItemTemplate rope = new ItemTemplate();
		rope.assignName("Rope");
		CreatureTemplate dropper = new CreatureTemplate();
		dropper.getItems().addItem(rope);
		SwingUtilities.invokeAndWait(() -> {
			DMMapModel map = dm.accessMapViewNative().accessMap();
			CreatureInPlay first = dm.accessGameNative().addCreature(dropper, map, new Point(0, 0), null, false);
			CreatureInPlay second = placed[0] = dm.accessGameNative().addCreature(new CreatureTemplate(), map, new Point(10, 0), null, false);
			dm.dropItems(first.getUIN(), List.of(rope), List.of(1));
			List<PublicItemInPlay> near = dm.accessMapView().accessItemsNearCreature(second);
			String reach = "IN REACH dropper=" + dm.accessMapView().accessItemsNearCreature(first).size() + " neighbour=" + near.size();
			if (!near.isEmpty())
				dm.takeItem(second, Map.of(near.get(0).getUIN(), 1), false);
			System.out.println(reach + " TAKEN " + second.getTemplate().getItems().getItems().stream().map(ItemTemplate::getName).findFirst().orElse("-"));
		});

		SwingUtilities.invokeAndWait(() -> dm.recognizeSkillRoll(placed[0], new GenericSkill("Climb", (byte) 0, "Athletics")));
		AbstractButton success = AppLaunch.await(c -> c instanceof AbstractButton && String.valueOf(((AbstractButton) c).getToolTipText()).contains("normal <B>SUCCESS</B>") ? (AbstractButton) c : null);
		SwingUtilities.invokeAndWait(success::doClick);
		AppLaunch.await(c -> c instanceof JLabel && "Actor Action Log".equals(((JLabel) c).getText().trim()) ? c : null);
		JLabel token = AppLaunch.shown(c -> c instanceof JLabel && "rolls".equals(((JLabel) c).getText()) && ((JLabel) c).getCursor().getType() == Cursor.HAND_CURSOR ? (JLabel) c : null);
		System.out.println("TOKEN LABEL " + (null != token ? token.getText() : "none"));
		System.out.println("READY");
	}
}
