package com.calsatro.d20.common.live;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.D20;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.dm.DM;
import com.ralvavia.temp_extraction.feature.library.ui.fx.creatureclasstemplate.editor.CreatureClassTemplateEditorWindow;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.panel.FeatureEditorWindow;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.layout.Region;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Rules Library's editors and entries on the game master's app started behind the licence
 * check, in a JVM whose working folder holds the program's res/.
 */
@Timeout(180)
class RulesLibraryTest {

	@TempDir
	static Path dir;

	private static Process dm;
	private static String out;

	@BeforeAll
	static void launch() throws Exception {
		dm = AppLaunch.fork(dir, RulesLibraryTest.class, AppLaunch.freePort(), AppLaunch.freePort());
		out = AppLaunch.await(dm, dir, "READY", 150);
	}

	@AfterAll
	static void stop() throws Exception {
		AppLaunch.stop(dm);
	}

	@Test
	void featureEditorDrawsItsNodesAndConnectors() {
		assertTrue(out.contains("FEATURE EDITOR nodes=3 skinned=3 connectors drawn=true"), out);
	}

	@Test
	void classTemplateEditorOpens() {
		assertTrue(out.contains("CLASS TEMPLATE EDITOR showing=true"), out);
	}

	@Test
	void exportedFeatureKeepsItsDurationAndNoSave() {
		assertTrue(out.contains("IMPORTED duration=3 Rounds saves=false"), out);
	}

	/** Runs the work on the JavaFX thread and hands back its result. */
	private static <T> T onFx(Callable<T> work) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(work.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(60, TimeUnit.SECONDS);
	}

	/**
	 * Runs in the forked JVM: the launch as LaunchTask.logic() and LivePanel_LaunchJudge.launch()
	 * make it, then what the Rules Library's Create, edit and Export/Import buttons call.
	 */
	public static void main(String[] args) throws Exception {
		D20.initLog4J();
		DM dm = AppLaunch.launchDM("GM", Integer.parseInt(args[0]), Integer.parseInt(args[1]), "");

		FeatureBehavior feature = onFx(() -> dm.accessFeatureBehaviorLibrary().createInStorage());
		System.out.println(onFx(() -> {
			FeatureEditorWindow editor = new FeatureEditorWindow(null, feature, dm, true);
			editor.build();
			Parent root = editor.getStage().getScene().getRoot();
			root.applyCss();
			root.layout();
			int nodes = 0, skinned = 0;
			for (Node window : root.lookupAll(".window")) {
				nodes++;
				skinned += ((Control) window).getSkin() != null ? 1 : 0;
			}
			boolean drawn = !root.lookupAll(".vnode-connector").isEmpty();
			for (Node connector : root.lookupAll(".vnode-connector"))
				drawn &= ((Region) connector).getBackground() != null;
			editor.getStage().hide();
			return "FEATURE EDITOR nodes=" + nodes + " skinned=" + skinned + " connectors drawn=" + drawn;
		}));

		System.out.println(onFx(() -> {
			CreatureClassTemplate template = dm.accessCreatureClassTemplateLibrary().createInStorage();
			CreatureClassTemplateEditorWindow editor = new CreatureClassTemplateEditorWindow(new ArrayList<>(), template,
					dm.accessFeatureBehaviorLibrary().getFeatureBehaviorList(), dm.accessFeatureTriggerLibrary().getEnabledFeatureTriggers(), dm, true);
			return "CLASS TEMPLATE EDITOR showing=" + editor.build().isShowing();
		}));

		FeatureUsage usage = feature.getFeatureUsage();
		usage.getDuration().setValueOrExpression(3);
		usage.setDurationMode("Rounds");
		File file = new File("feature.xml");
		dm.accessFeatureBehaviorLibrary().exportToXML(feature, file);
		FeatureUsage back = dm.accessFeatureBehaviorLibrary().importFromXML(file).getFeatureUsage();
		System.out.println("IMPORTED duration=" + back.getDuration() + " " + back.getDurationMode() + " saves=" + back.hasSavingThrow());
		System.out.println("READY");
	}
}
