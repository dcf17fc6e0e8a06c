/*
 * Drives the game master's app through a fixed run of user actions and prints one tagged line for
 * each, such as DRAWS, PASSIVES or SOUNDS; the tests only search that captured output. The base
 * class forks this class's main and waits for READY, which main prints last, so every tag is
 * already in the output when any test reads it. Main's order matters: the map "Cave" is opened
 * first because the creature steps place creatures on the map view. Lambdas that run on the event
 * thread share results with main through one-element arrays.
 */
package com.calsatro.d20.common.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.extensions.web.WebExtensionsGump;
import com.calsatro.d20.common.extensions.web.manager.WebExtension;
import com.calsatro.d20.common.gamelog.EnhancedGameLogGump;
import com.calsatro.d20.common.gamelog.EnhancedGameLogInputPanel;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.options.Console_OptionsContent_Sounds;
import com.calsatro.d20.common.rules.DeathConditionRule;
import com.calsatro.d20.common.rules.DeathCondition_PercSaves;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.d20.dm.options.Console_DMOptions;
import com.calsatro.d20.dm.options.Console_OptionsContent_Network;
import com.calsatro.d20.dm.product.ProductPublisherWRP;
import com.evrenix.jfx.thread.JFXThread;
import com.ralvavia.temp_extraction.common.jxbrowser.JxBrowserBasicPanel;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The game master's commands, keys and openers, used in the app started behind the licence check:
 * /draw in the game log, Ctrl+U and F4, Clear Passive Roster and a sound's reset and volume in the
 * options, Publish in My Content, the game log as it first shows, a creature's Ranged Touch, a web
 * extension tab with no creature, and the death conditions the options' Rules tab offers.
 */
@Timeout(180)
class JudgeCommandsKeysAndOpenersTest extends ForkedGameMasterTest {

	@Test
	void drawTwiceLogsTwoCardsOfTheDeck() {
		// Group 1 is a single-digit count, followed by exactly two draw entries; for example
		// "DRAWS 2 GM [GM] draws "Ace of Spades" GM [GM] draws "Two of Hearts"" matches.
		Matcher m = Pattern.compile("DRAWS (\\d) GM \\[GM\\] draws \"(.+?)\" GM \\[GM\\] draws \"(.+?)\"").matcher(out);
		assertTrue(m.find(), out);
		assertEquals("2", m.group(1));
		// The two cards must differ, and each must read as "word of word".
		assertTrue(!m.group(2).equals(m.group(3)) && m.group(2).matches("\\w+ of \\w+"), m.group());
	}

	@Test
	void ctrlUOpensTheRulesLibraryAndF4Pauses() {
		assertTrue(out.contains("RULES LIBRARY shown=true"), out);
		assertTrue(out.contains("F4 paused=true preference=true"), out);
	}

	@Test
	void clearPassiveRosterEmptiesItAndTheMap() {
		// This also fails if an IllegalMonitorStateException was printed anywhere in the output
		// during the run.
		assertTrue(out.contains("PASSIVES before=3 after=0 on map=0") && !out.contains("IllegalMonitorStateException"), out);
	}

	@Test
	void publishInMyContentOpensThePublisher() {
		assertTrue(out.contains("PUBLISHER showing=true title=true"), out);
	}

	@Test
	void webExtensionWithoutCreatureGetsTheBridge() {
		assertTrue(out.contains("EXTENSION bridged=true"), out);
	}

	@Test
	void gameLogShowsEachEntryOnce() {
		assertTrue(out.contains("GAME LOG new sessions=1"), out);
	}

	@Test
	void deathSavesRuleInForceLeavesPercentOfMaxOffered() {
		// Main lists the simple class name of every rule offered; the test only requires PercMax
		// to be among them while PercSaves is in force.
		assertTrue(out.contains("DEATH RULES [") && out.contains("DeathCondition_PercMax"), out);
	}

	/**
	 * Walks the tree depth first. An empty combo, or one whose first item is not a
	 * DeathConditionRule, adds nothing, but the walk still goes into it because JComboBox is a
	 * Container.
	 */
	private static void deathRules(Component c, StringBuilder offered) {
		if (c instanceof JComboBox && ((JComboBox<?>) c).getItemCount() > 0 && ((JComboBox<?>) c).getItemAt(0) instanceof DeathConditionRule)
			for (int i = 0; i < ((JComboBox<?>) c).getItemCount(); i++)
				offered.append(' ').append(((JComboBox<?>) c).getItemAt(i).getClass().getSimpleName());
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				deathRules(k, offered);
	}

	@Test
	void soundRowResetResetsOnlyThatSound() {
		assertTrue(out.contains("SOUNDS reset dice=[dice1.wav, dice2.wav, dice3.wav] chat=[mychat.wav]"), out);
	}

	@Test
	void soundRowSliderSetsThatSoundsVolume() {
		assertTrue(out.contains("SOUNDS slider possibleCrit=80.0 miss=50.0"), out);
	}

	@Test
	void rangedTouchFromTheFirstCreatureMenuAddsTheDexterityModifier() {
		// The trailing space pins the modifier to exactly +4, so a longer number such as +40 would
		// not match. A base score of 18 gives (18 - 10) / 2 = 4.
		assertTrue(out.contains("RANGED TOUCH 1d20+4 "), out);
	}

	/**
	 * Any nonzero modifiers value adds a Ctrl press before the key and a Ctrl release after it;
	 * the key press itself carries the modifiers. No release is sent for the key itself.
	 */
	private static void key(DM dm, int modifiers, int code) {
		Component source = dm.accessFrame().getRootPane();
		if (0 != modifiers)
			dm.dispatchKeyEvent(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, modifiers, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
		dm.dispatchKeyEvent(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED));
		if (0 != modifiers)
			dm.dispatchKeyEvent(new KeyEvent(source, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
	}

	/** The component in the row of the Sounds options that shows the label, which the match accepts. */
	private static Component soundRow(Component c, String label, Predicate<Component> match) {
		// Once the label is found, the row's other components are its siblings that sit at the
		// same y.
		if (c instanceof JLabel && label.equals(((JLabel) c).getText())) {
			Container rows = c.getParent();
			// The options content is built but never shown, so its children have no bounds until
			// the parent is laid out here. Without this layout every y would be 0, and a matching
			// component from any row would be returned.
			rows.setSize(rows.getPreferredSize());
			rows.doLayout();
			for (Component k : rows.getComponents())
				if (k.getY() == c.getY() && match.test(k))
					return k;
		}
		// The first hit in depth-first order wins; null means no row with that label holds a
		// match.
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				Component hit = soundRow(k, label, match);
				if (null != hit)
					return hit;
			}
		return null;
	}

	/**
	 * Returns the first JMenuItem whose text matches exactly, or null. A JMenu is a JMenuItem, so
	 * submenus are found too.
	 */
	static MenuElement item(MenuElement[] items, String text) {
		for (MenuElement e : items)
			if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText()))
				return e;
		return null;
	}

	/** Runs in the forked JVM. */
	public static void main(String[] args) throws Exception {
		DM dm = AppLaunch.<DM>launchDM();
		GameUpdatesToPlayersTest.openMap(dm, "Cave");

		// Index 0 holds the passive count before Clear and index 1 the creatures on the map after
		// it; -1 marks a value not yet measured.
		int[] passives = { 0, -1 };
		SwingUtilities.invokeAndWait(() -> {
			EnhancedGameLogGump log = (EnhancedGameLogGump) dm.accessTabletop().retrieveGump(EnhancedGameLogGump.class);
			JTextComponent shown = log.accessGameLogPane().getGameLogTextPane();
			// The limit of -1 keeps trailing empty parts, so the number of parts minus one is the
			// number of occurrences. For example, text holding "New session" once splits into 2
			// parts, giving 1.
			System.out.println("GAME LOG new sessions=" + (shown.getText().split("New session", -1).length - 1));

			EnhancedGameLogInputPanel input = new EnhancedGameLogInputPanel(dm.accessGameLogInputController());
			for (int i = 0; i < 2; i++) {
				input.getInputText().setText("/draw");
				input.getInputText().postActionEvent();
			}

			key(dm, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_U);
			System.out.println("RULES LIBRARY shown=" + dm.accessMenu().accessRulesLibrary().accessFrame(dm.accessTabletop()).isOnTabletop());
			key(dm, 0, KeyEvent.VK_F4);
			System.out.println("F4 paused=" + dm.isPaused() + " preference=" + dm.accessPreferences().accessBoolean("useCupHolder"));

			// dropped on the map from the creature library: DMMapView's import, then its refresh
			DMMapView view = dm.accessMapViewNative();
			for (int i = 0; i < 3; i++) {
				CreatureTemplate template = new CreatureTemplate();
				template.setName("Goblin");
				template.restoreTransientReferences(dm);
				dm.accessGameNative().addCreature(template, view.accessMap(), new Point(i, 1), null, false);
			}
			view.makeBufferDirty();
			passives[0] = dm.accessGame().getPassives().size();
			// The click is queued so that it runs after this block has returned. The confirmation
			// it opens is then found by the polling loop below.
			AbstractButton clear = AppLaunch.button(new Console_OptionsContent_Network(dm).buildContent(), "Clear Passive Roster");
			SwingUtilities.invokeLater(clear::doClick);
		});
		// the confirmation it asks for
		AbstractButton[] yes = { null };
		// Checks every 300 ms with no limit of its own; only the class's Timeout ends a run whose
		// dialog never appears.
		while (null == yes[0]) {
			Thread.sleep(300);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && null != AppLaunch.button(w, "Yes")) {
						(yes[0] = AppLaunch.button(w, "Yes")).doClick();
						// the map's next paint, once Clear has run, ahead of the pointer's moves
						SwingUtilities.invokeLater(() -> {
							DMMapView view = dm.accessMapViewNative();
							view.paintImmediately(view.getVisibleRect());
							passives[1] = view.accessMap().getCreatures().size();
						});
					}
			});
		}
		SwingUtilities.invokeAndWait(() -> {
			System.out.println("PASSIVES before=" + passives[0] + " after=" + dm.accessGame().getPassives().size() + " on map=" + passives[1]);
			StringBuilder draws = new StringBuilder();
			int count = 0;
			// Every entry containing "draws" counts, so two /draw commands should give 2.
			for (GameLogEntry entry : dm.accessGameLog().accessEntries())
				if (entry.toString().contains("draws")) {
					count++;
					draws.append(' ').append(entry.toString().replaceAll("\\s+", " ").trim());
				}
			System.out.println("DRAWS " + count + draws);

			dm.accessTabletop().demandGump(dm.accessMyContent());
			AppLaunch.button(dm.accessMyContent().accessFrame(dm.accessTabletop()), "Publish").doClick();
			boolean titled = false;
			// True if any showing JFrame's title contains the publisher's title.
			for (Window w : Window.getWindows())
				titled |= w.isShowing() && w instanceof JFrame && ((JFrame) w).getTitle().contains(ProductPublisherWRP.TITLE);
			System.out.println("PUBLISHER showing=" + ProductPublisherWRP.isCurrentlyShowing() + " title=" + titled);
		});
		SwingUtilities.invokeAndWait(() -> {
			// Dice and Chat each given a file of their own, then the reset on Dice's row
			dm.accessSound().load(D20Sound.ID.DICE.id, new String[] { "mydice.wav" });
			dm.accessSound().load(D20Sound.ID.CHAT.id, new String[] { "mychat.wav" });
			Component sounds = new Console_OptionsContent_Sounds(dm).accessContent();
			((AbstractButton) soundRow(sounds, "Dice", c -> c instanceof AbstractButton && "Reset audio to system default.".equals(((AbstractButton) c).getToolTipText()))).doClick();
			System.out.println("SOUNDS reset dice=" + D20Sound.ID.DICE.sound.getFiles() + " chat=" + D20Sound.ID.CHAT.sound.getFiles());
			((JSlider) soundRow(sounds, "Possible critical hit", c -> c instanceof JSlider)).setValue(80);
			System.out.println("SOUNDS slider possibleCrit=" + D20Sound.ID.POSSIBLE_CRIT.sound.getVolume() + " miss=" + D20Sound.ID.MISS.sound.getVolume());
		});
		// Action > Combat > Ranged Touch in the right-click menu the app built at start, on a
		// creature with Strength 10 and Dexterity 18; the game log adds the roll on its own thread
		SwingUtilities.invokeAndWait(() -> {
			CreatureTemplate archer = new CreatureTemplate();
			archer.setName("Archer");
			// Sets a base score of 18 at ability index 1 and leaves the other scores at their
			// defaults.
			archer.setAbilityScoreBase((byte) 1, (byte) 18, true);
			archer.restoreTransientReferences(dm);
			JPopupMenu menu = dm.accessCreatureMenu(dm.accessGameNative().addCreature(archer, dm.accessMapViewNative().accessMap(), new Point(0, 1), null, false));
			// Takes the first item under Action as the Combat submenu; the casts fail if the menu
			// is built differently.
			JMenu combat = (JMenu) ((JMenu) item(menu.getSubElements(), "Action")).getItem(0);
			((JMenuItem) item(combat.getPopupMenu().getSubElements(), "Ranged Touch")).doClick();
		});
		String[] touch = { null };
		// Polls the log for at most 30 × 300 ms = 9 s. If nothing arrives, touch stays null and
		// "RANGED TOUCH null" fails the test. The greedy regex removes everything up to the last
		// "touch on ", leaving only the roll.
		for (int i = 0; i < 30 && null == touch[0]; i++) {
			Thread.sleep(300);
			SwingUtilities.invokeAndWait(() -> {
				for (GameLogEntry entry : dm.accessGameLog().accessEntries())
					if (entry.toString().contains("Ranged touch"))
						touch[0] = entry.toString().replaceAll("\\s+", " ").replaceAll(".*touch on ", "");
			});
		}
		System.out.println("RANGED TOUCH " + touch[0]);

		WebExtensionsGump gump = (WebExtensionsGump) dm.accessTabletop().retrieveGump(WebExtensionsGump.class);
		SwingUtilities.invokeAndWait(() -> dm.accessTabletop().demandGump(gump));
		JFXThread.runSafeWait(() -> {
			gump.update(new WebExtension("Hello", "about:blank", true, false));
			// The tab key is the extension's name joined directly to its URL.
			Browser browser = ((JxBrowserBasicPanel) gump.accessTabs().get("Helloabout:blank").getContent()).getBrowser();
			// The web extension counts as bridged when the browser has an InjectJsCallback set.
			System.out.println("EXTENSION bridged=" + browser.get(InjectJsCallback.class).isPresent());
		});
		// the death-saves rule in force, as the start applies it from the campaign's preferences,
		// then the options' Rules tab
		SwingUtilities.invokeAndWait(() -> {
			// The rule is set both in the campaign's preferences and in the rules in force,
			// matching what the start does from preferences.
			dm.accessPreferences().peekAdditonalRules().setDeathCondition(new DeathCondition_PercSaves());
			dm.getAdditionalRules().pokeDeathCondition(new DeathCondition_PercSaves());
			StringBuilder offered = new StringBuilder();
			// The options view is built but not shown, and is searched for combos of
			// death-condition rules.
			deathRules(new Console_DMOptions(dm).buildView(), offered);
			System.out.println("DEATH RULES [" + offered + " ]");
		});
		// Printed last, because the base class waits for this line, up to 180 seconds, before any
		// test reads the output.
		System.out.println("READY");
	}
}
