/*
 * Starts the game master's app in a forked JVM and shows a save-bin panel for one feature target
 * in its own frame. It then prints whether the target's name label has a width. The test method
 * looks for that line in the fork's output, held in out.
 */
package com.calsatro.d20.common.live;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.ralvavia.temp_extraction.feature.library.ui.decision.CreatureSaveBinPanel;
import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionSubBody_FeatureImpact;
import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionVC_ApplyFeature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;

import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * In the game master's app: the save bins of a feature's impact show each target's row across the
 * bin when the panel is first shown.
 */
@Timeout(240)
class CreatureSaveBinPanelTest extends ForkedGameMasterTest {

	@Test
	void targetRowHasWidthWhenFirstShown() {
		assertTrue(out.contains("ROW WIDTH OK"), out);
	}

	/** Runs in the forked JVM. */
	public static void main(String[] args) throws Exception {
		DM dm = AppLaunch.<DM>launchDM();
		CreatureTemplate template = new CreatureTemplate();
		template.setName("Binned Target");
		CreatureInPlay target = new CreatureInPlay(template);
		// The target gets a new creature UIN before it is added to the game.
		target.setUIN(GameModel.generateUIN(GameModel.UINType.Creature));
		// The feature in progress is built from the library's default behavior named "Feature",
		// using the UIN of the DM's own creature.
		FeatureBehaviorInProgress inProgress = dm.accessFeatureBehaviorManager().buildInProgress(dm, dm.accessDMCreature().getUIN(), dm.accessFeatureBehaviorLibrary().buildDefaultBehavior("Feature"), null);
		// Adding the creature and building and showing the panel all run on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			dm.accessGameNative().addCreature(target);
			DecisionVC_ApplyFeature apply = new DecisionVC_ApplyFeature(dm, inProgress, false);
			apply.assignTargets(List.of(target));
			JFrame frame = new JFrame();
			frame.add(new CreatureSaveBinPanel(new DecisionSubBody_FeatureImpact(apply, null)));
			frame.setSize(300, 200);
			frame.setVisible(true);
		});
		// AppLaunch.await checks every 100 ms, newest window first, and gives up after three
		// minutes.
		JLabel name = AppLaunch.await(c -> c instanceof JLabel && "Binned Target".equals(((JLabel) c).getText()) ? (JLabel) c : null);
		// After one more second the width is read. A zero width is printed in place of OK, so the
		// failure message shows it.
		Thread.sleep(1000);
		System.out.println("ROW WIDTH " + (name.getWidth() > 0 ? "OK" : name.getWidth()));
		System.out.println("READY");
	}
}
