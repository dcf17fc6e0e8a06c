/*
 * Drives the game master's app through one fixed sequence of Rules Library actions in main,
 * printing one tagged line per scenario and READY at the end; each test method only searches the
 * inherited out text for its line. The scenarios share state in order: the first behavior created
 * becomes Shield of Faith, and the cleric and its template carry on through the trait sync, Smite,
 * the saves, and the pool steps. JavaFX work is passed through onFx and Swing work through
 * SwingUtilities.invokeAndWait, with fixed sleeps where the app finishes work in the background.
 */
package com.calsatro.d20.common.live;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Abilities;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.AbstractGameModel;
import com.calsatro.d20.common.game.GameModelListener;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.target.Target_MultipleCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionSubBody_Saves;
import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionVC_ApplyFeature;
import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionVC_UseFeature;
import com.ralvavia.temp_extraction.feature.library.ui.fx.ObjectUpdateListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.TemplateSettingsHBox;
import com.ralvavia.temp_extraction.feature.library.ui.fx.creatureclasstemplate.editor.CreatureClassTemplateEditorWindow;
import com.ralvavia.temp_extraction.feature.library.ui.fx.feature.FeatureBehaviorTableWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.importing.ImportLibraryObjectService;
import com.ralvavia.temp_extraction.feature.library.ui.fx.importing.ImportTypes;
import com.ralvavia.temp_extraction.feature.library.ui.fx.pool.PoolTableWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.NodeDataModelFactory;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.panel.FeatureEditorWindow;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.ValueOrExpression;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;
import com.ralvavia.temp_extraction.plugin.feature.service.library.creatureclasstemplate.CreatureClassTemplateLibraryService_DM;
import com.ralvavia.temp_extraction.plugin.feature.service.library.sync.LibrarySynchronizationTool;
import com.ralvavia.temp_extraction.plugin.feature.util.file.RulesLibraryResourceLoader;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The Rules Library's editors and entries on the game master's app started behind the licence
 * check, in a JVM whose working folder holds the program's res/.
 */
@Timeout(180)
class RulesLibraryTest extends ForkedGameMasterTest {

	/**
	 * Expects every node of a new behavior's editor to have a skin once CSS and layout have run,
	 * and every connector region to have a background.
	 */
	@Test
	void featureEditorDrawsItsNodesAndConnectors() {
		assertTrue(out.contains("FEATURE EDITOR nodes=3 skinned=3 connectors drawn=true"), out);
	}

	/**
	 * The Save node's data model, built for the "Primary" save, lists these three defenses as its
	 * available attacks.
	 */
	@Test
	void saveNodeAddedInTheFeatureEditorOffersTheDefenses() {
		assertTrue(out.contains("SAVE NODE attacks=[AC, Flat, Touch]"), out);
	}

	@Test
	void classTemplateEditorOpens() {
		assertTrue(out.contains("CLASS TEMPLATE EDITOR showing=true"), out);
	}

	/**
	 * The first template was deleted after its exported copy was imported as new, so only the
	 * imported object is left; both checks compare object identity.
	 */
	@Test
	void classTemplateImportedAsNewBesideOneOfItsNameStaysWhenThatOneIsDeleted() {
		assertTrue(out.contains("CLASS TEMPLATES first=false imported=true"), out);
	}

	/**
	 * The duration of 3 Rounds is set on the behavior before export and read back from the newly
	 * imported object; no save was configured.
	 */
	@Test
	void exportedFeatureKeepsItsDurationAndNoSave() {
		assertTrue(out.contains("IMPORTED duration=3 Rounds saves=false"), out);
	}

	/**
	 * The three lines are printed in this order: the use adds +3 AC for 3 rounds, one added round
	 * leaves 2, and the console's cancel button removes both the modifier and the applied
	 * behavior.
	 */
	@Test
	void featureUsedOnACreatureTicksAndIsCancelledFromItsEffectsTab() {
		assertTrue(out.contains("USED ac=3 rounds=3"), out);
		assertTrue(out.contains("TICKED rounds=2"), out);
		assertTrue(out.contains("CANCELLED ac=0 effects=0"), out);
	}

	/**
	 * The 1 is the difference between the "Use Feature" labels counted before and after the Smite
	 * menu item is clicked.
	 */
	@Test
	void abilitiesMenuUsesALibraryFeatureOfALevel() {
		assertTrue(out.contains("ABILITIES MENU feature decisions=1"), out);
	}

	@Test
	void savesEditorOpensForAFeatureWithoutASave() {
		assertTrue(out.contains("SAVES EDITOR built=true"), out);
	}

	/**
	 * The primary DC of 12 is typed over with 15 and committed; the secondary DC of 14 does not
	 * show up here.
	 */
	@Test
	void primarySaveEditedBesideASecondOneIsKept() {
		assertTrue(out.contains("SAVES EDITED primary=15"), out);
	}

	/**
	 * The burst's vector x of 6 comes back from saveTemplateSettings after the row is switched
	 * active.
	 */
	@Test
	void templateSizeStaysWhenTheTemplateIsSwitchedOn() {
		assertTrue(out.contains("TEMPLATE SIZE 6"), out);
	}

	/**
	 * The Latin-1 traits file must exist and match its original bytes exactly after Alpha is
	 * archived.
	 */
	@Test
	void legacyTraitsFileNotInUtf8IsKeptWhenAnEntryIsArchived() {
		assertTrue(out.contains("ARCHIVED kept=true"), out);
	}

	/**
	 * Apply saves the group change, then OK saves the name change, and both are read back from
	 * storage.
	 */
	@Test
	void featureEditedWithApplyThenOkKeepsBothChanges() {
		assertTrue(out.contains("APPLY THEN OK group=Applied name=Then OK"), out);
	}

	/**
	 * The filter is typed as "Beast" and then "Beasts"; the first of the two new behaviors has a
	 * null group.
	 */
	@Test
	void libraryFilterFindsAGroupAfterABehaviorWithoutOne() {
		assertTrue(out.contains("FILTERED by group rows=1"), out);
	}

	/** In the editor, types the text into the field that shows the old text, then presses the button. */
	private static void edit(FeatureEditorWindow editor, String old, String text, String button) throws Exception {
		// Every text field showing the old text gets the new text, and every button with that
		// label is fired, so duplicates are all affected.
		onFx(() -> {
			Parent root = editor.getStage().getScene().getRoot();
			for (Node field : root.lookupAll(".text-field"))
				if (old.equals(((TextField) field).getText()))
					((TextField) field).setText(text);
			for (Node b : root.lookupAll(".button"))
				if (button.equals(((Button) b).getText()))
					((Button) b).fire();
			return null;
		});
		// The sleep runs off the JavaFX thread, which leaves that thread free to run those tasks.
		Thread.sleep(2000); // the table's update and refresh tasks
	}

	/**
	 * The carried pool starts with only the library pool's name; Sync All must copy the library's
	 * total and remaining charges of 3 onto it.
	 */
	@Test
	void poolLibrarysSyncAllBringsACreaturesPoolToTheLibraryTotal() {
		assertTrue(out.contains("POOLS SYNCED total=3 remaining=3"), out);
	}

	/**
	 * Passes only if the sync throws nothing, copies the library description onto the cleric's own
	 * trait, and calls population listeners on the Swing event thread alone.
	 */
	@Test
	void traitSyncedFromItsRowReachesTheCreatureAndTellsTheListenersOnTheEventThread() {
		assertTrue(out.contains("SYNCED thrown=none desc=Sees in the dark told on the event thread=true"), out);
	}

	/**
	 * Adds up the template's byte AC modifiers and gives 0 when there are none; after the +3
	 * deflection use this gives 3.
	 */
	private static int acMods(CreatureInPlay creature) {
		int sum = 0;
		for (byte mod : creature.getTemplate().getCreatureTemplateModifiers().getACMods())
			sum += mod;
		return sum;
	}

	/** The first button under the component whose tool tip is the text. */
	private static AbstractButton button(java.awt.Component c, String tip) {
		if (c instanceof AbstractButton && tip.equals(((AbstractButton) c).getToolTipText()))
			return (AbstractButton) c;
		if (c instanceof java.awt.Container)
			for (java.awt.Component k : ((java.awt.Container) c).getComponents()) {
				AbstractButton b = button(k, tip);
				if (b != null)
					return b;
			}
		return null;
	}

	/** How many labels among the components and under them read the text. */
	private static int labels(java.awt.Component[] components, String text) {
		int n = 0;
		for (java.awt.Component c : components) {
			n += c instanceof JLabel && text.equals(((JLabel) c).getText()) ? 1 : 0;
			if (c instanceof java.awt.Container)
				n += labels(((java.awt.Container) c).getComponents(), text);
		}
		return n;
	}

	/** Types the text into the text fields under the component that show the old text. */
	private static void typeOver(java.awt.Component c, String old, String text) {
		if (c instanceof JTextField && old.equals(((JTextField) c).getText()))
			((JTextField) c).setText(text);
		if (c instanceof java.awt.Container)
			for (java.awt.Component k : ((java.awt.Container) c).getComponents())
				typeOver(k, old, text);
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
		// The DM launched here is shared by every scenario that follows.
		DM dm = AppLaunch.<DM>launchDM();

		// the Create button, then the table's refresh
		FeatureBehavior feature = onFx(() -> {
			dm.accessFeatureBehaviorLibrary().createInStorage();
			return dm.accessFeatureBehaviorLibrary().reloadFromStorage().get(0);
		});
		System.out.println(onFx(() -> {
			FeatureEditorWindow editor = new FeatureEditorWindow(null, feature, dm, true);
			editor.build();
			Parent root = editor.getStage().getScene().getRoot();
			// applyCss creates the controls' skins and styles, so the skin and background checks
			// below need it to run first.
			root.applyCss();
			root.layout();
			int nodes = 0, skinned = 0;
			for (Node window : root.lookupAll(".window")) {
				nodes++;
				skinned += ((Control) window).getSkin() != null ? 1 : 0;
			}
			// Starts false when there are no connectors, so an editor with no connectors reports
			// false; otherwise every connector must have a background.
			boolean drawn = !root.lookupAll(".vnode-connector").isEmpty();
			for (Node connector : root.lookupAll(".vnode-connector"))
				drawn &= ((Region) connector).getBackground() != null;
			editor.getStage().hide();
			return "FEATURE EDITOR nodes=" + nodes + " skinned=" + skinned + " connectors drawn=" + drawn;
		}));
		// the editor's new Save / Attack node
		System.out.println("SAVE NODE attacks=" + NodeDataModelFactory.featureSavingThrowDataModel(null, null, dm, "Primary").getValue("save_available_attacks"));

		System.out.println(onFx(() -> {
			CreatureClassTemplate template = dm.accessCreatureClassTemplateLibrary().createInStorage();
			CreatureClassTemplateEditorWindow editor = new CreatureClassTemplateEditorWindow(new ArrayList<>(), template,
					dm.accessFeatureBehaviorLibrary().getFeatureBehaviorList(), dm.accessFeatureTriggerLibrary().getEnabledFeatureTriggers(), dm, true);
			return "CLASS TEMPLATE EDITOR showing=" + editor.build().isShowing();
		}));

		// Create three times, the first one exported and imported again as new, then the first deleted
		System.out.println(onFx(() -> {
			// Three templates are created so that the deleted first one is not the only one in the
			// library.
			CreatureClassTemplateLibraryService_DM library = dm.accessCreatureClassTemplateLibrary();
			CreatureClassTemplate first = library.createInStorage();
			library.createInStorage();
			library.createInStorage();
			// The XML file is written to the working folder of the forked JVM.
			library.exportToXML(first, new File("template.xml"));
			CreatureClassTemplate imported = library.importFromXML(new File("template.xml"));
			ImportLibraryObjectService.importObjects(library, List.of(imported), ImportTypes.ADD_AS_NEW);
			library.deleteFromStorage(List.of(first));
			List<CreatureClassTemplate> left = library.getCreatureClassTemplates();
			return "CLASS TEMPLATES first=" + left.stream().anyMatch(t -> t == first) + " imported=" + left.stream().anyMatch(t -> t == imported);
		}));

		// usage belongs to feature, so these settings go into the export below.
		FeatureUsage usage = feature.getFeatureUsage();
		usage.getDuration().setValueOrExpression(3);
		usage.setDurationMode("Rounds");
		File file = new File("feature.xml");
		dm.accessFeatureBehaviorLibrary().exportToXML(feature, file);
		FeatureUsage back = dm.accessFeatureBehaviorLibrary().importFromXML(file).getFeatureUsage();
		System.out.println("IMPORTED duration=" + back.getDuration() + " " + back.getDurationMode() + " saves=" + back.hasSavingThrow());

		// a creature with the special ability, and the library's feature of that name: +3 deflection
		// to AC for 3 rounds
		feature.setName("Shield of Faith");
		feature.getFeature().setFeatureName("Shield of Faith");
		FeatureEffect effect = feature.getFeatureEffects().get(0);
		effect.setModifyGroup("AC");
		effect.setModifyTarget("Deflection");
		effect.setModifyType("Deflection");
		effect.setActionValue(new ValueOrExpression(3));
		effect.setHealing(true);
		usage.setActionWord("casts");
		// The changes are persisted before the reloaded copy is enabled.
		dm.accessFeatureBehaviorLibrary().updateInStorage(feature);
		// the table refreshes after each change, then its Enable button
		dm.accessFeatureBehaviorLibrary().enableAndDisableSame(dm.accessFeatureBehaviorLibrary().reloadFromStorage().get(0));
		CreatureTemplate template = new CreatureTemplate();
		template.setName("Cleric");
		template.getSpecialAbilities().addAbility(new SpecialAbility("Shield of Faith"));
		// The UIN is assigned because the decisions below find the creature by it.
		CreatureInPlay cleric = new CreatureInPlay(template);
		cleric.setUIN(GameModel.generateUIN(GameModel.UINType.Creature));
		// The library sync has to put the behavior into the template's own behaviors before the
		// use decision below looks it up there.
		SwingUtilities.invokeAndWait(() -> {
			dm.accessGameNative().addCreature(cleric);
			// as the creature editor's OK does
			dm.accessFeatureBehaviorLibrary().syncCreatureWithLibrary(template);
		});
		// what the creature menu's Abilities item opens for an ability with an enabled behavior
		DecisionVC_UseFeature use = DecisionVC_UseFeature.buildUseFeature(dm, cleric.getUIN(),
				template.getFeatureBehaviors().findBehavoirForFeture(new Feature("Shield of Faith")));
		// The sleep gives the decision time to come up before its targets are assigned.
		dm.demandDecision(use);
		Thread.sleep(2000);
		SwingUtilities.invokeAndWait(() -> {
			// commit throws checked exceptions, which a Runnable cannot pass on, so they are
			// wrapped.
			use.assignTargets(List.of(cleric));
			try {
				use.commit();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		System.out.println("USED ac=" + acMods(cleric) + " rounds=" + cleric.getAppliedFeatureBehaviorList().get(0).getRoundsRemaining());
		// Adds one round, which takes the remaining rounds from 3 to 2.
		SwingUtilities.invokeAndWait(() -> dm.accessTime().addRound(1, true));
		System.out.println("TICKED rounds=" + cleric.getAppliedFeatureBehaviorList().get(0).getRoundsRemaining());
		// the creature's console, its Effects tab's X
		SwingUtilities.invokeAndWait(() -> dm.demandCreatureConsole(cleric));
		// A one-element array lets the lambda hand the button back. The loop polls up to 40 times
		// at 250 ms, about 10 seconds, across the showing windows; if nothing is found,
		// cancel[0]::doClick throws NullPointerException when the reference is evaluated.
		AbstractButton[] cancel = new AbstractButton[1];
		for (int i = 0; i < 40 && cancel[0] == null; i++) {
			Thread.sleep(250);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (cancel[0] == null && w.isShowing())
						cancel[0] = button(w, "Cancel Shield of Faith on this Creature");
			});
		}
		SwingUtilities.invokeAndWait(cancel[0]::doClick);
		System.out.println("CANCELLED ac=" + acMods(cleric) + " effects=" + cleric.getAppliedFeatureBehaviorList().size());

		// the Save row of the game master's decision on a player's use, for a feature without a save
		SwingUtilities.invokeAndWait(() -> System.out.println("SAVES EDITOR built=" + (null != new DecisionSubBody_Saves(new DecisionVC_ApplyFeature(dm,
				dm.accessFeatureBehaviorManager().buildInProgress(dm, cleric.getUIN(), feature, null), true)).provideContent())));

		// the Feature Library table's editor on its entry: a change and Apply, a further change and OK
		FeatureBehavior entry = dm.accessFeatureBehaviorLibrary().reloadFromStorage().get(0);
		FeatureEditorWindow editor = onFx(() -> {
			// peekNode builds the table's node before the table is passed to the editor as its
			// update listener.
			FeatureBehaviorTableWrap table = new FeatureBehaviorTableWrap(dm, dm.accessFeatureBehaviorLibrary().getFeatureBehaviorList(), null, "Feature");
			table.peekNode();
			FeatureEditorWindow window = new FeatureEditorWindow(new ObjectUpdateListener[] {table}, entry, dm, true);
			window.build();
			return window;
		});
		// The old group and name are the texts that pick out which field edit types into.
		edit(editor, entry.getGroup(), "Applied", "Apply");
		edit(editor, entry.getName(), "Then OK", "OK");
		// The result is read back from storage, not from the entry object that the editor changed.
		FeatureBehavior stored = dm.accessStoredFeatureBehavior().get(0).accessObject(true);
		System.out.println("APPLY THEN OK group=" + stored.getGroup() + " name=" + stored.getName());

		// a library trait synced to the cleric by its row's sync button, on the JavaFX thread
		GenericTrait trait = (GenericTrait) dm.accessFeatureTriggerLibrary().createInStorage(GenericTrait.TYPE_TRAIT);
		trait.setName("Darkvision");
		trait.setLongDescription("Sees in the dark");
		// The cleric's own copy of Darkvision has no description; the sync must fill it in from
		// the library trait.
		GenericTrait owned = new GenericTrait();
		owned.setName("Darkvision");
		template.getTraits().put(GenericTrait.makeKey(owned), owned);
		// told[0] counts listener calls on the Swing event thread and told[1] counts calls on any
		// other thread.
		int[] told = new int[2];
		dm.accessGameNative().addGameModelListener(new GameModelListener() {
			public void populationChanged(AbstractGameModel model) {
				told[SwingUtilities.isEventDispatchThread() ? 0 : 1]++;
			}
			public void activesChanged(AbstractGameModel model) {}
			public void initModeChanged(AbstractGameModel model) {}
		});
		// A RuntimeException is turned into its string so it shows in the printed line rather than
		// ending main.
		String thrown = onFx(() -> {
			try {
				dm.accessFeatureTriggerLibrary().performSyncSequence(trait, LibrarySynchronizationTool.findCreaturesWith(trait, dm), false, true);
				return "none";
			} catch (RuntimeException e) {
				return e.toString();
			}
		});
		// This empty task runs only after everything already queued on the event thread, so
		// listener calls posted by the sync are counted before the line is printed.
		SwingUtilities.invokeAndWait(() -> {});
		System.out.println("SYNCED thrown=" + thrown + " desc=" + owned.getLongDescription() + " told on the event thread=" + (told[0] > 0 && told[1] == 0));

		// a special ability, then the library's feature of its name at level 3 enabled: the library's
		// sync hands it to the cleric, and the creature's Abilities menu opens it as a feature
		template.getSpecialAbilities().addAbility(new SpecialAbility("Smite"));
		// Reloading refreshes the library list after the create, as the table does.
		FeatureBehavior smite = onFx(() -> {
			FeatureBehavior created = dm.accessFeatureBehaviorLibrary().createInStorage();
			dm.accessFeatureBehaviorLibrary().reloadFromStorage();
			return created;
		});
		smite.setName("Smite");
		smite.getFeature().setLevel(3);
		dm.accessFeatureBehaviorLibrary().updateInStorage(smite);
		// Every library entry named Smite is enabled, matching the template's new special ability.
		for (FeatureBehavior library : dm.accessFeatureBehaviorLibrary().reloadFromStorage())
			if ("Smite".equals(library.getName()))
				dm.accessFeatureBehaviorLibrary().enableAndDisableSame(library);
		int[] decisions = new int[2];
		SwingUtilities.invokeAndWait(() -> {
			// Counts the existing "Use Feature" labels first, so decisions left open by earlier
			// scenarios do not change the result.
			decisions[0] = labels(Window.getWindows(), "Use Feature");
			Menu_Creature_Abilities abilities = new Menu_Creature_Abilities(dm);
			abilities.assignTarget(new Target_MultipleCreatureInPlay(List.<AbstractCreatureInPlay>of(cleric)));
			for (java.awt.Component item : ((JMenu) abilities.getMenuComponent(0)).getMenuComponents())
				if ("Smite".equals(((JMenuItem) item).getText()))
					((JMenuItem) item).doClick();
		});
		Thread.sleep(2000);
		SwingUtilities.invokeAndWait(() -> decisions[1] = labels(Window.getWindows(), "Use Feature"));
		System.out.println("ABILITIES MENU feature decisions=" + (decisions[1] - decisions[0]));

		// the feature editor's template row for a 6-square burst, its Use template box ticked
		MapTemplate burst = new MapTemplate();
		// The vector's x of 6 is the size the check below expects to survive.
		burst.setVector(6, 0);
		System.out.println(onFx(() -> {
			TemplateSettingsHBox row = new TemplateSettingsHBox(dm, burst);
			row.buildTemplateTypeSettings();
			row.setActive(true);
			return "TEMPLATE SIZE " + row.saveTemplateSettings().getVector().x;
		}));

		// the game master's decision on a feature with two saves: its Saves row's primary DC 12
		// typed over with 15, then committed
		FeatureBehavior twoSaves = dm.accessFeatureBehaviorLibrary().buildDefaultBehavior("Feature");
		// The two DCs differ, so the text "12" singles out the primary save's field.
		twoSaves.getFeatureUsage().getPrimarySave().setSaveDC(12);
		twoSaves.getFeatureUsage().getSecondarySave().setSaveDC(14);
		twoSaves.getFeatureUsage().getSecondarySave().setSaveResult("Half");
		DecisionVC_ApplyFeature apply = new DecisionVC_ApplyFeature(dm, dm.accessFeatureBehaviorManager().buildInProgress(dm, cleric.getUIN(), twoSaves, null), false);
		dm.demandDecision(apply);
		// The sleep gives the decision time to show before its Saves row is built.
		Thread.sleep(2000);
		SwingUtilities.invokeAndWait(() -> {
			DecisionSubBody_Saves saves = new DecisionSubBody_Saves(apply);
			typeOver(saves.provideContent(), "12", "15");
			try {
				saves.commit();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		System.out.println("SAVES EDITED primary=" + apply.accessFeatureInProgress().getBehavior().getFeatureUsage().getPrimarySave().getSaveDC());

		// the Feature Library table's filter typed twice, over a feature without a group and one grouped Beasts
		FeatureBehavior[] grouped = onFx(() -> {
			// Both behaviors are created on the JavaFX thread and the list is reloaded as the
			// table would; their groups are set and stored afterwards.
			FeatureBehavior[] created = {dm.accessFeatureBehaviorLibrary().createInStorage(), dm.accessFeatureBehaviorLibrary().createInStorage()};
			dm.accessFeatureBehaviorLibrary().reloadFromStorage();
			return created;
		});
		grouped[0].setGroup(null);
		grouped[1].setGroup("Beasts");
		for (FeatureBehavior behavior : grouped)
			dm.accessFeatureBehaviorLibrary().updateInStorage(behavior);
		// The table starts from an empty list, so the rows it shows come from its own first load.
		FeatureBehaviorTableWrap filtered = onFx(() -> new FeatureBehaviorTableWrap(dm, new ArrayList<>(), null, "Feature"));
		onFx(filtered::peekNode);
		Thread.sleep(2000); // the table's first load
		for (String text : new String[] {"Beast", "Beasts"}) {
			// Each text is set on the JavaFX thread, and the one-second pause lets the filter
			// apply before the next text.
			onFx(() -> { filtered.peekFilter().peekTextProperty().set(text); return null; });
			Thread.sleep(1000);
		}
		System.out.println("FILTERED by group rows=" + onFx(() -> filtered.peekTable().getItems().size()));

		// Import legacy content's archive of a selected trait, from a traits file in Latin-1
		File traits = dm.accessGameFile(AbstractApp.ManualGameCategory.FEATS);
		// In ISO-8859-1 the é is a single byte, so the file is not valid UTF-8.
		byte[] legacy = "SRD|Alpha\nSRD|Caf\u00e9\nSRD|Beta\n".getBytes(StandardCharsets.ISO_8859_1);
		Files.write(traits.toPath(), legacy);
		GenericTrait alpha = new GenericTrait();
		alpha.setName("Alpha");
		// Alpha is the first name in the file; archiving it must leave the legacy file
		// byte-for-byte unchanged.
		new RulesLibraryResourceLoader(dm).archive(Map.of("Trait", List.of(alpha)));
		System.out.println("ARCHIVED kept=" + (traits.exists() && Arrays.equals(legacy, Files.readAllBytes(traits.toPath()))));

		// the pool table's Sync All (its task, past the confirmation), the cleric carrying 10 of a
		// library pool whose total is now 3
		Pool pool = onFx(() -> dm.accessPoolLibrary().createInStorage());
		pool.setTotalCharges(3);
		pool.setRemainingCharges(3);
		pool.setEnabled(true);
		dm.accessPoolLibrary().updateInStorage(pool);
		// Only the name links the carried pool to the library pool.
		Pool carried = new Pool();
		carried.setName(pool.getName());
		template.getCreaturePoolContainer().getLocalPools().add(carried);
		Runnable syncAll = onFx(() -> {
			// SyncAllTask is a nested class of PoolTableWrap; its constructor takes the table, so
			// reflection with setAccessible builds it and the confirmation step is skipped.
			Constructor<?> task = Class.forName(PoolTableWrap.class.getName() + "$SyncAllTask").getDeclaredConstructor(PoolTableWrap.class);
			task.setAccessible(true);
			return (Runnable) task.newInstance(new PoolTableWrap(dm, dm.accessPoolLibrary().getPools(), null));
		});
		// The task runs on the calling thread, so its results can be read right after it returns.
		syncAll.run();
		System.out.println("POOLS SYNCED total=" + carried.getTotalCharges() + " remaining=" + carried.getRemainingCharges());
		// Marks that main reached the end of every scenario.
		System.out.println("READY");
	}
}
