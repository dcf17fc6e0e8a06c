/*
 * Opens the Map Markers console's editor in a forked game master app and prints three results for
 * the tests. main adds creatures Alpha and Beta, a marker Post tethered to Alpha and a marker Flag
 * with radius 0.75, then drives the JavaFX editor that the console lays over itself: it moves
 * Post's tether to Beta, presses OK on Flag, then opens Flag in the editor window and presses OK
 * there. Swing state is read with invokeAndWait and JavaFX scenes with fx, which runs a call on
 * the FX thread and waits for it; node and button search a scene for a control.
 */
package com.calsatro.d20.common.live;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.console.Console_MapMarker_Abstract;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.BlockerWithModalArea;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;

import java.awt.Component;
import java.awt.Point;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The marker editor that the game master's Map Markers console lays over itself, and the editor
 * window that its Edit opens, in the app started behind the licence check.
 */
@Timeout(180)
class MapMarkerEditorTest extends ForkedGameMasterTest {

	@Test
	void okOnAMarkerOfNoPresetSizeSavesIt() {
		// The printed radius must still be 0.75 after OK, and saved means that no blocking overlay
		// remains.
		assertTrue(out.contains("SIZELESS saved=true radius=0.75"), out);
	}

	@Test
	void okInTheEditorWindowOnAMarkerOfNoPresetSizeSavesIt() {
		assertTrue(out.contains("WINDOW SIZELESS closed=true"), out);
	}

	@Test
	void changingTheTetherPointsTheMarkerAtTheNewTarget() {
		assertTrue(out.contains("RETETHERED to Beta=true"), out);
	}

	/** The first node under the node that the match accepts, or null. */
	private static Node node(Node n, Predicate<Node> match) {
		// Searches depth first: the node itself, then a scroll pane's content, then each tab's
		// content, then the children. Scroll panes and tabs hold their content outside the
		// children list, so they need their own steps. A matching branch is searched twice, once
		// to test it and once to return the result.
		if (match.test(n))
			return n;
		if (n instanceof ScrollPane)
			return node(((ScrollPane) n).getContent(), match);
		if (n instanceof TabPane)
			for (Tab tab : ((TabPane) n).getTabs())
				if (null != tab.getContent() && null != node(tab.getContent(), match))
					return node(tab.getContent(), match);
		if (n instanceof Parent)
			for (Node k : ((Parent) n).getChildrenUnmodifiable())
				if (null != node(k, match))
					return node(k, match);
		return null;
	}

	private static Button button(Node root, String text) {
		return (Button) node(root, n -> n instanceof Button && text.equals(((Button) n).getText()));
	}

	/**
	 * Must not be called on the FX thread, since get would block the thread that has to run logic;
	 * an exception thrown in logic completes the future exceptionally, so get rethrows it wrapped
	 * instead of waiting forever.
	 */
	private static <T> T fx(Callable<T> logic) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(logic.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get();
	}

	private static boolean overConsole(Component c) {
		// Climbs the parents to the first BlockerWithModalArea and reports whether the component
		// just under it is on the modal layer; returns false when there is no such ancestor.
		for (; null != c.getParent(); c = c.getParent())
			if (c.getParent() instanceof BlockerWithModalArea)
				return JLayeredPane.MODAL_LAYER == ((BlockerWithModalArea) c.getParent()).getLayer(c);
		return false;
	}

	/** The editor's content once the console shows it, over its own view, with its OK button. */
	private static Node editor() throws Exception {
		// Waits for a JFXPanel that has a scene and sits on the blocker's modal layer, then up to
		// 100 times at 200 ms for an OK button, since the controls may appear after the panel
		// does; the root is returned even if OK never shows.
		JFXPanel panel = AppLaunch.await(c -> c instanceof JFXPanel && null != ((JFXPanel) c).getScene() && overConsole(c) ? (JFXPanel) c : null);
		for (int i = 0; i < 100 && null == fx(() -> button(panel.getScene().getRoot(), "OK")); i++)
			Thread.sleep(200);
		return panel.getScene().getRoot();
	}

	/** Runs in the forked JVM. */
	public static void main(String[] args) throws Exception {
		DM dm = AppLaunch.<DM>launchDM();
		GameUpdatesToPlayersTest.openMap(dm, "Cave");

		// Arrays let the lambdas store values that main reads afterwards.
		CreatureInPlay[] mobs = new CreatureInPlay[2];
		MapMarker post = new MapMarker();
		MapMarker flag = new MapMarker();
		Console_MapMarker_Abstract<?>[] console = { null };
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < 2; i++) {
				CreatureTemplate template = new CreatureTemplate();
				template.setName(0 == i ? "Alpha" : "Beta");
				template.restoreTransientReferences(dm);
				mobs[i] = dm.accessGameNative().addCreature(template, dm.accessMapViewNative().accessMap(), new Point(i, 1), null, false);
			}
			post.setName("Post");
			post.setType(MapMarker.PUBLIC);
			// The tether is recorded both in the creature's list and as the marker's UIN; the UIN
			// is the link that is later checked for Beta.
			mobs[0].getTethers().add(post);
			post.setTetheredUIN(mobs[0].getUIN());
			dm.accessMapViewNative().accessMap().addMarker(post, false);
			// a marker whose size is none of the presets, as a campaign of an older version holds
			flag.setName("Flag");
			flag.setType(MapMarker.PUBLIC);
			flag.setRadius(0.75f);
			dm.accessMapViewNative().accessMap().addMarker(flag, false);
			console[0] = dm.demandToolConsole(Console_MapMarker_Abstract.class);
			console[0].showMarkerModal(post, null);
		});

		// the tether's area, then Beta in the chooser and its OK, then the editor's OK
		Node root = editor();
		fx(() -> {
			Node alpha = node(root, n -> n instanceof Label && "Alpha".equals(((Label) n).getText()));
			// Climbs from the Alpha label to the nearest node with a click handler, the tether's
			// area, and calls that handler directly with a null event.
			while (null == alpha.getOnMouseClicked())
				alpha = alpha.getParent();
			alpha.getOnMouseClicked().handle(null);
			// The chooser's row is matched by identity with Beta's creature and then selected.
			TableView<?> table = (TableView<?>) node(root, n -> n instanceof TableView);
			for (int i = 0; i < table.getItems().size(); i++)
				if (mobs[1] == table.getItems().get(i))
					table.getSelectionModel().select(i);
			button(root, "OK").fire();
			button(root, "OK").fire();
			return null;
		});
		// Long.equals returns false for a null tether as well as for any other UIN.
		System.out.println("RETETHERED to Beta=" + Long.valueOf(mobs[1].getUIN()).equals(post.getTetheredUIN()));

		// Waits until no blocking overlay is shown, so the first editor cannot be mistaken for the
		// second.
		while (null != AppLaunch.shown(c -> c instanceof BlockerWithModalArea && ((BlockerWithModalArea) c).isBlocking() ? c : null))
			Thread.sleep(200);
		SwingUtilities.invokeAndWait(() -> console[0].showMarkerModal(flag, null));
		Node sizeless = editor();
		// Fired without waiting; saving is then judged by polling up to 25 times at 200 ms, about
		// five seconds, for the overlay to be gone.
		Platform.runLater(() -> button(sizeless, "OK").fire());
		boolean saved = false;
		for (int i = 0; i < 25 && !saved; i++) {
			Thread.sleep(200);
			saved = null == AppLaunch.shown(c -> c instanceof BlockerWithModalArea && ((BlockerWithModalArea) c).isBlocking() ? c : null);
		}
		System.out.println("SIZELESS saved=" + saved + " radius=" + flag.getRadius());

		// the same marker in the window that the console's Edit opens
		SwingUtilities.invokeAndWait(() -> dm.launchMapMarkerGump(flag, null, flag.getType()));
		Stage[] window = { null };
		for (int i = 0; i < 100 && null == window[0]; i++) {
			Thread.sleep(200);
			// The window is found by a title that ends in Flag, polled up to 100 times at 200 ms.
			window[0] = fx(() -> (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage && String.valueOf(((Stage) w).getTitle()).endsWith("Flag")).findFirst().orElse(null));
		}
		// its OK, the button beside Cancel that shows only a check mark
		Platform.runLater(() -> ((Button) node(window[0].getScene().getRoot(), n -> n instanceof Button && "      ".equals(((Button) n).getText()))).fire());
		// A fixed one second wait, after which isShowing is read on the FX thread and its negation
		// is printed as closed.
		Thread.sleep(1000);
		System.out.println("WINDOW SIZELESS closed=" + !fx(window[0]::isShowing));
		System.out.println("READY");
	}
}
