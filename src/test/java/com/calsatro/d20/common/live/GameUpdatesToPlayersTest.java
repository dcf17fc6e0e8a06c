package com.calsatro.d20.common.live;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;
import com.calsatro.d20.dm.creature.menu.JudgeMenu_Creature_Main;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.calsatro.d20.pc.PC;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.script.Script;

import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Game updates from the game master to a player on this machine, each app in its own JVM as the
 * launch panel starts it (the player as LivePanel_LaunchPlayerTest starts one): the creatures on the
 * map when the player joins, at the first F2; a creature placed
 * on a newly opened map and broadcast with F2 before it ever moved, a player's Ready in combat, a
 * creature deleted, and
 * a script the game master adds while the player's periodic library check runs, the game master's
 * sheet using an ability that has a library feature, the ability scores of the player's copy, and a
 * creature sent to Limbo.
 */
@Timeout(400)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameUpdatesToPlayersTest {

	@TempDir
	static Path dir;

	private static Path dmDir, pcDir;

	private static Process dm, pc;

	@BeforeAll
	static void start() throws Exception {
		dmDir = Files.createDirectory(dir.resolve("gm"));
		pcDir = Files.createDirectory(dir.resolve("player"));
		int port = AppLaunch.freePort();
		dm = AppLaunch.fork(dmDir, GameUpdatesToPlayersTest.class, "GM", "secret", port, AppLaunch.freePort(), "dm");
		AppLaunch.await(dm, dmDir, "OPENED Cave", 180);
		command(dm, "place Orc");
		pc = AppLaunch.fork(pcDir, GameUpdatesToPlayersTest.class, "Player1", "secret", port, AppLaunch.freePort(), "pc");
		AppLaunch.await(pc, pcDir, "READY", 180);
		command(dm, "broadcast");
		AppLaunch.await(pc, pcDir, "MAP Cave", 30);
	}

	@AfterAll
	static void stop() throws Exception {
		AppLaunch.stop(pc);
		AppLaunch.stop(dm);
	}

	@Test
	@Order(0)
	void aPlayerWhoJoinedSeesTheCreaturesOnTheMapAtTheFirstBroadcast() throws Exception {
		ask("shown", "SHOWS Cave [Orc]", 30);
	}

	@Test
	@Order(1)
	void aCreaturePlacedAndBroadcastShowsOnThePlayersMap() throws Exception {
		command(dm, "open Arena");
		AppLaunch.await(dm, dmDir, "OPENED Arena", 30);
		command(dm, "place Goblin");
		ask("shown", "SHOWS Arena [Goblin]", 30);
	}

	@Test
	@Order(2)
	void aPlayersReadyIsSentBackToThePlayers() throws Exception {
		command(dm, "fight Hero");
		ask("ready", "EFFECTS [Ready]", 30);
	}

	@Test
	@Order(3)
	void scriptsAddedLaterReachThePlayerWithoutBroadcast() throws Exception {
		AppLaunch.await(pc, pcDir, "Starting common data sync from PC side.", 60);
		ask("scripts", "SCRIPTS [" + scriptsCreated(1) + "]", 30);
		// the player's check asks again within its 5 seconds, its copy now current
		Thread.sleep(6000);
		ask("scripts", "SCRIPTS [" + scriptsCreated(2) + "]", 30);
	}

	@Test
	@Order(4)
	void aCreatureDeletedLeavesThePlayersMapWithoutBroadcast() throws Exception {
		command(dm, "delete Goblin");
		ask("shown", "SHOWS Arena [Hero]", 30);
		// once the player's map has painted again, the creature is still gone
		Thread.sleep(2000);
		command(pc, "shown");
		Thread.sleep(1000);
		String out = Files.readString(pcDir.resolve("out.txt"));
		assertTrue(out.substring(out.lastIndexOf("SHOWS ")).startsWith("SHOWS Arena [Hero]"), out);
	}

	@Test
	@Order(5)
	void aFeatureEnabledInTheLibraryReachesThePlayersCreatureWithoutBroadcast() throws Exception {
		command(dm, "feature Hero");
		ask("abilities", "BEHAVIORS [Smite]", 30);
	}

	@Test
	@Order(6)
	void theSheetsUseOfAnAbilityWithAnEnabledFeatureOpensUseFeature() throws Exception {
		command(dm, "sheet Hero Smite");
		AppLaunch.await(dm, dmDir, "DECISION Use Feature", 60);
	}

	@Test
	@Order(7)
	void aPlayersCopyOfACreatureWorksOutItsAbilityScores() throws Exception {
		ask("scores", "SCORES [10, 10, 10, 10, 10, 10]", 30);
	}

	@Test
	@Order(8)
	void aCreatureSentToLimboLeavesThePlayersMap() throws Exception {
		command(dm, "limbo Hero");
		ask("shown", "SHOWS Arena []", 30);
	}

	/** The game master presses Create in the script library; the names of all it created. */
	private static String scriptsCreated(int count) throws Exception {
		command(dm, "script");
		List<String> added = List.of();
		for (int i = 0; i < 30 && added.size() < count; i++) {
			Thread.sleep(1000);
			added = Pattern.compile("SCRIPT (\\S+)").matcher(Files.readString(dmDir.resolve("out.txt"))).results()
					.map(m -> m.group(1)).sorted().collect(Collectors.toList());
		}
		return String.join(", ", added);
	}

	private static void command(Process app, String line) throws Exception {
		app.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
		app.getOutputStream().flush();
	}

	/** Asks the player once a second until its answer is in its output. */
	private static void ask(String line, String answer, int seconds) throws Exception {
		for (int i = 0; i < seconds && !Files.readString(pcDir.resolve("out.txt")).contains(answer); i++) {
			command(pc, line);
			Thread.sleep(1000);
		}
		AppLaunch.await(pc, pcDir, answer, 1);
	}

	/**
	 * Runs in the forked JVMs: "dm" (the game master opens a map as the map library
	 * does) or "pc"; then each line read is what the user does.
	 */
	public static void main(String[] args) throws Exception {
		if (args[0].equals("dm"))
			openMap(AppLaunch.<DM>launchDM(), "Cave");
		else
			new Thread(() -> {
				try {
					LivePanel_LaunchPlayerTest.main(args);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			String[] command = line.split(" ");
			if (command[0].equals("open"))
				openMap((DM) Rules.getInstance().getAbstractApp(), command[1]);
			else if (command[0].equals("script"))
				addScript((DM) Rules.getInstance().getAbstractApp());
			else if (command[0].equals("feature"))
				addFeature((DM) Rules.getInstance().getAbstractApp(), command[1]);
			else if (command[0].equals("sheet"))
				useFromSheet((DM) Rules.getInstance().getAbstractApp(), command[1], command[2]);
			else
				SwingUtilities.invokeAndWait(() -> {
					if (Rules.getInstance().getAbstractApp() instanceof DM)
						gameMasterDoes((DM) Rules.getInstance().getAbstractApp(), command);
					else
						playerDoes((PC) Rules.getInstance().getAbstractApp(), command[0]);
				});
		}
	}

	/** A new raw map stored as CreateRawMapWRP stores one and opened as the map library opens it. */
	static void openMap(DM dm, String name) throws Exception {
		StoredMapReference reference = new StoredMapReference(new DMMapModel(name, "Test", new Dimension(6, 4)));
		dm.addStoredMap(reference);
		Console_MapLibrary.showMap(dm, reference, dm.accessAppBlockerView());
		System.out.println("OPENED " + name);
	}

	/** Create in the script library, off the event thread as its task runs. */
	private static void addScript(DM dm) throws Exception {
		Script script = dm.accessScriptLibrary().createInStorage();
		dm.accessScriptLibrary().reloadFromStorage();
		dm.accessScriptLibrary().refreshAfterStorageChanged();
		System.out.println("SCRIPT " + script.getName());
	}

	/**
	 * The creature's special ability, then Create, the editor's name and Enable in the feature
	 * library, off the event thread as its tasks run; the library syncs the creatures in the game.
	 */
	private static void addFeature(DM dm, String creature) throws Exception {
		for (AbstractCreatureInPlay c : dm.accessGameNative().getAllCreatures())
			if (c.getName().equals(creature))
				c.getTemplate().getSpecialAbilities().addAbility(new SpecialAbility("Smite"));
		FeatureBehavior smite = dm.accessFeatureBehaviorLibrary().createInStorage();
		dm.accessFeatureBehaviorLibrary().reloadFromStorage();
		smite.setName("Smite");
		dm.accessFeatureBehaviorLibrary().updateInStorage(smite);
		for (FeatureBehavior entry : dm.accessFeatureBehaviorLibrary().reloadFromStorage())
			if ("Smite".equals(entry.getName()))
				dm.accessFeatureBehaviorLibrary().enableAndDisableSame(entry);
	}

	/**
	 * Talk on the creature's token opens its sheet; its Abilities tab, then Use on the ability's
	 * row; the title of the decision that opens.
	 */
	private static void useFromSheet(DM dm, String creature, String ability) throws Exception {
		for (AbstractCreatureInPlay c : dm.accessGameNative().getAllCreatures())
			if (c.getName().equals(creature))
				SwingUtilities.invokeAndWait(() -> dm.demandCreatureConsole(c));
		JTabbedPane tabs = AppLaunch.await(c -> c instanceof JTabbedPane && ((JTabbedPane) c).indexOfTab("Abilities") >= 0 ? (JTabbedPane) c : null);
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab("Abilities")));
		JLabel row = AppLaunch.await(c -> c instanceof JLabel && String.valueOf(((JLabel) c).getText()).startsWith(ability) ? (JLabel) c : null);
		SwingUtilities.invokeAndWait(() -> AppLaunch.button(row.getParent(), "Use").doClick());
		JLabel title = AppLaunch.await(c -> c instanceof JLabel && List.of("Use Feature", "Use Special Ability").contains(((JLabel) c).getText()) ? (JLabel) c : null);
		System.out.println("DECISION " + title.getText());
	}

	/**
	 * broadcast: F2, as its key trigger does; place: a creature dropped from the creature library on
	 * the map shown (DMMapView's import), made visible, then F2; fight: the same with the creature
	 * given to the player, in initiative and in combat mode; delete: the creature menu's Delete,
	 * confirmed; limbo: the creature menu's To Limbo, confirmed.
	 */
	private static void gameMasterDoes(DM dm, String[] command) {
		if (command[0].equals("broadcast")) {
			dm.accessMaps().broadcast(null);
			return;
		}
		if (command[0].equals("limbo")) {
			for (AbstractCreatureInPlay c : List.copyOf(dm.accessMapViewNative().accessCreatures()))
				if (c.getName().equals(command[1])) {
					((DMMapModel) dm.accessMapView().accessMap()).removeCreature((CreatureInPlay) c);
					dm.accessChannels().sendCreature((CreatureInPlay) c);
				}
			return;
		}
		if (command[0].equals("delete")) {
			JudgeMenu_Creature_Main.deleteCreatures(dm.accessMapViewNative().accessCreatures().stream()
					.filter(c -> c.getName().equals(command[1])).collect(Collectors.toList()), dm);
			return;
		}
		CreatureTemplate template = new CreatureTemplate();
		template.setName(command[1]);
		template.restoreTransientReferences(dm);
		boolean fight = command[0].equals("fight");
		CreatureInPlay creature = dm.accessGameNative().addCreature(template, (DMMapModel) dm.accessMapView().accessMap(), new Point(fight ? 3 : 1, 1), null, fight);
		creature.setVisible(false);
		dm.accessChannels().sendCreature(creature);
		creature.setVisible(true);
		if (fight) {
			creature.setOwner("Player1");
			dm.accessGameNative().setInInit(true);
		}
		dm.accessGameNative().notifyPopulationChanged();
		dm.accessMaps().broadcast(null);
	}

	/**
	 * shown and scripts: the map the player shows and its rules library; abilities: the features
	 * its creatures carry; scores: Hero's ability scores; ready: the Ready button.
	 */
	private static void playerDoes(PC pc, String command) {
		List<AbstractCreatureInPlay> shown = pc.accessMapView().accessCreatures();
		if (command.equals("shown"))
			System.out.println("SHOWS " + pc.accessMapView().accessMap().getName() + " " + shown.stream().map(c -> c.getName()).collect(Collectors.toList()));
		else if (command.equals("scripts"))
			System.out.println("SCRIPTS " + pc.accessScriptLibrary().getScripts().stream().map(Script::getName).sorted().collect(Collectors.toList()));
		else if (command.equals("abilities"))
			System.out.println("BEHAVIORS " + shown.stream().flatMap(c -> c.getTemplate().getFeatureBehaviors().getBehaviors().stream())
					.map(FeatureBehavior::getName).collect(Collectors.toList()));
		else if (command.equals("scores"))
			System.out.println("SCORES " + shown.stream().filter(c -> c.getName().equals("Hero")).flatMap(c -> IntStream.range(0, 6)
					.mapToObj(i -> c.getTemplate().getAbilityScore((byte) i))).collect(Collectors.toList()));
		else if (command.equals("ready")) {
			AppLaunch.button(pc.accessMainView().accessCombatCommands(), "Ready").doClick();
			List<?> actives = pc.accessGameNative().getActives();
			System.out.println("EFFECTS " + actives.stream().filter(a -> a instanceof GenericEffectModel)
					.map(a -> ((GenericEffectModel) a).getName()).collect(Collectors.toList()));
		}
	}
}
