/*
 * Provides the look of the JavaFX views. It finds the jfxlaf.css style sheet through a JFXSkin
 * bound to this class and has a helper that builds a panel's scene on the JavaFX thread with that
 * sheet applied. Static factories, grouped in nested classes by control kind, create controls,
 * panes and a table column and tag them with style classes through JFXCommon.style. Icons are
 * stroked SVG outlines drawn from a private table of path strings. Buttons and labels that show an
 * icon also get a per-name style class, such as "button-ok". Each factory call returns a new node,
 * which the caller places.
 */
package com.calsatro.d20;

import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.skin.JFXSkin;
import com.evrenix.jfx.thread.JFXThread;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.shape.SVGPath;

import org.controlsfx.control.CheckComboBox;

/**
 * Look and feel of the JavaFX parts: the style sheet, and factories for the controls, panes and
 * icons in the application's style. The style classes set here are defined in skin/jfxlaf.css
 * next to this class.
 */
public final class JFXLAF {

	/**
	 * Resolves skin resources relative to this class; it is created once, when JFXLAF is first
	 * used.
	 */
	private static final JFXSkin SKIN = new JFXSkin(JFXLAF.class);

	private JFXLAF() {
	}

	/**
	 * Returns every URL found for the sheet, which may be more than one.
	 */
	public static List<URL> peekCSS() {
		return SKIN.peekUrls("jfxlaf.css");
	}

	/**
	 * Applies all sheets that peekCSS finds to the given scene.
	 */
	public static void loadCSS(Scene scene) {
		JFXCommon.loadCSS(scene, peekCSS());
	}

	/**
	 * Builds the content on the JavaFX thread and shows it, styled, as the panel's scene.
	 */
	public static void pokeScene(JFXPanel jfx, Supplier<? extends Parent> content) {
		// The supplier is called inside the task, not on the caller's thread. The sheet is applied
		// before the scene is handed to the panel, so the panel only ever shows the styled scene.
		JFXThread.runSafe(() -> {
			Scene scene = new Scene(content.get());
			loadCSS(scene);
			jfx.setScene(scene);
		});
	}

	/**
	 * Small line-drawn icons, by name. Unknown names have none.
	 */
	private static final class Icons {
		/**
		 * Shared by every glyph; it is the same colour that LAF's painted Swing glyphs use.
		 */
		private static final Color STROKE = Color.rgb(90, 20, 10);
		/**
		 * Filled once by the static block below and only read by glyph afterwards.
		 */
		private static final Map<String, String> PATHS = new HashMap<>();

		static {
			PATHS.put("ok", "M2 8 L6 12 L14 4");
			PATHS.put("minix", "M4 4 L12 12 M12 4 L4 12");
			PATHS.put("edit", "M3 13 L4 10 L11 3 L13 5 L6 12 Z");
			PATHS.put("sync", "M13 8 A5 5 0 1 1 11 4 M11 1 L11 4 L8 4");
			PATHS.put("view", "M1 8 Q8 1 15 8 Q8 15 1 8 Z M8 6 A2 2 0 1 0 8.01 6");
			PATHS.put("focus", "M8 1 L8 5 M8 11 L8 15 M1 8 L5 8 M11 8 L15 8 M8 5 A3 3 0 1 0 8.01 5");
			PATHS.put("arrow-north", "M3 11 L8 5 L13 11");
			PATHS.put("arrow-south", "M3 5 L8 11 L13 5");
			PATHS.put("search", "M7 2 A5 5 0 1 0 7.01 2 M10.5 10.5 L15 15");
			PATHS.put("lock", "M4 8 L12 8 L12 15 L4 15 Z M5.5 8 L5.5 5 A2.5 2.5 0 0 1 10.5 5 L10.5 8");
		}

		/**
		 * Builds a new node on every call, because a JavaFX node can have only one parent. An
		 * unknown name returns null, which leaves the button or label without a graphic.
		 */
		static Node glyph(String name) {
			String path = PATHS.get(name);
			if (null == path)
				return null;
			SVGPath svg = new SVGPath();
			svg.setContent(path);
			// A transparent fill means only the outline shows, drawn 1.8 wide with round ends and
			// corners.
			svg.setFill(Color.TRANSPARENT);
			svg.setStroke(STROKE);
			svg.setStrokeWidth(1.8);
			svg.setStrokeLineCap(StrokeLineCap.ROUND);
			svg.setStrokeLineJoin(StrokeLineJoin.ROUND);
			svg.getStyleClass().add("icon-glyph");
			return svg;
		}
	}

	public static class Bttn {
		public static Button normal() {
			return JFXCommon.style(new Button(), "button-common");
		}

		/**
		 * A button showing the named icon, styled "button-icon" and "button-&lt;name&gt;".
		 */
		public static Button icon(String name) {
			// icon("ok") gets the classes "button-icon" and "button-ok" and the "ok" glyph. A name
			// missing from the icon table still gets its class but no graphic.
			Button button = JFXCommon.style(new Button(), "button-icon", "button-" + name);
			button.setGraphic(Icons.glyph(name));
			return button;
		}

		/**
		 * Drops the button's background, border and padding, leaving only its graphic or text.
		 */
		public static void undecorate(Button button) {
			// An inline style outranks style-sheet rules in JavaFX, so these three properties stay
			// cleared whatever the sheet says.
			button.setStyle("-fx-background-color: transparent; -fx-border-color: transparent; -fx-padding: 0;");
		}

		/**
		 * Maps a purpose to a glyph name; for example, dismiss uses "minix".
		 */
		public static class Sty {
			public static Button ok() {
				return icon("ok");
			}

			public static Button dismiss() {
				return icon("minix");
			}

			public static Button focus() {
				return icon("focus");
			}
		}
	}

	public static class TgglBttn {
		public static class Sty {
			/**
			 * Eye toggle; selected means visible.
			 */
			public static ToggleButton visible() {
				// Uses the fixed class "toggle-visible" rather than one derived from the glyph
				// name "view".
				ToggleButton button = JFXCommon.style(new ToggleButton(), "button-icon", "toggle-visible");
				button.setGraphic(Icons.glyph("view"));
				return button;
			}
		}
	}

	public static class Lbl {
		public static class Sty {
			public static Label sectionHeader(String text) {
				return JFXCommon.style(new Label(text), "label-section-header");
			}

			public static Label boldHeader(String text) {
				return JFXCommon.style(new Label(text), "label-bold-header");
			}

			/**
			 * Placeholder text shown where nothing has been chosen yet.
			 */
			public static Label chooserEmpty(String text) {
				return JFXCommon.style(new Label(text), "label-chooser-empty");
			}
		}
	}

	/**
	 * Icon labels, styled "label-icon" plus "label-<name>", such as "label-lock".
	 */
	public static class ImgLabel {
		public static Label search() {
			return icon("search");
		}

		public static Label lock() {
			return icon("lock");
		}

		private static Label icon(String name) {
			Label label = JFXCommon.style(new Label(), "label-icon", "label-" + name);
			label.setGraphic(Icons.glyph(name));
			return label;
		}
	}

	public static class Pn {
		public static BorderPane borderPane() {
			return JFXCommon.style(new BorderPane(), "pane-border");
		}

		/**
		 * A row of buttons, right-aligned, wrapping when narrow.
		 */
		public static FlowPane buttonStrip(Node... buttons) {
			// Puts a gap of 4 between buttons in both directions, aligns the row to the right and
			// pads it by 4 on every side.
			FlowPane strip = JFXCommon.style(new FlowPane(4, 4, buttons), "button-strip");
			strip.setAlignment(Pos.CENTER_RIGHT);
			strip.setPadding(new Insets(4));
			return strip;
		}

		public static ScrollPane scrollPane() {
			ScrollPane pane = JFXCommon.style(new ScrollPane(), "scroll-pane-default");
			// The content is sized to the viewport's width, so scrolling is meant to be vertical.
			pane.setFitToWidth(true);
			return pane;
		}

		public static class Grd {
			public static GridPane normal() {
				GridPane grid = JFXCommon.style(new GridPane(), "grid-pane-normal");
				grid.setHgap(4);
				grid.setVgap(4);
				return grid;
			}

			public static GridPane defaultPadding() {
				// Starts from normal(), so the grid carries both style classes, gaps of 4 and
				// padding of 8.
				GridPane grid = JFXCommon.style(normal(), "grid-pane-default-padding");
				grid.setPadding(new Insets(8));
				return grid;
			}
		}
	}

	public static class Tabs {
		public static TabPane defaultStyle() {
			TabPane tabs = JFXCommon.style(new TabPane(), "tab-pane-default");
			// Users cannot close tabs from the tab header.
			tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
			return tabs;
		}
	}

	public static class TxtField {
		public static TextField normal() {
			// Unlike defaultStyle, this field gets no style class.
			return new TextField();
		}

		public static TextField defaultStyle() {
			TextField field = JFXCommon.style(new TextField(), "text-field-default");
			// An unbounded maximum width lets layout panes stretch the field to the space they
			// give it.
			field.setMaxWidth(Double.MAX_VALUE);
			return field;
		}
	}

	public static class TxtArea {
		public static TextArea defaultStyle() {
			TextArea area = JFXCommon.style(new TextArea(), "text-area-default");
			area.setWrapText(true);
			return area;
		}
	}

	public static class NumberField {
		/**
		 * Gives an existing number field the style "number-field-&lt;style&gt;".
		 */
		public static void styleExisting(Node field, String style) {
			// Only adds classes to a node made elsewhere. The style "small" adds "number-field"
			// and "number-field-small".
			JFXCommon.style(field, "number-field", "number-field-" + style);
		}
	}

	public static class Combo {
		public static <T> ComboBox<T> normal() {
			return new ComboBox<>();
		}

		public static <T> ComboBox<T> defaultStyle() {
			ComboBox<T> combo = JFXCommon.style(new ComboBox<T>(), "combo-default");
			combo.setMaxWidth(Double.MAX_VALUE);
			return combo;
		}
	}

	public static class CheckCombo {
		public static <T> CheckComboBox<T> defaultStyle() {
			// Shares the class "combo-default" with the single-choice combo, so the same sheet
			// rules style both.
			CheckComboBox<T> combo = JFXCommon.style(new CheckComboBox<T>(), "combo-default");
			combo.setMaxWidth(Double.MAX_VALUE);
			return combo;
		}
	}

	public static class Check {
		public static CheckBox normal() {
			return new CheckBox();
		}

		public static CheckBox labeled(String text) {
			return new CheckBox(text);
		}

		/**
		 * Check box drawn with the skin's check images (see the style sheet).
		 */
		public static CheckBox defaultImages() {
			// The only check box factory here that sets a style class; normal and labeled return
			// plain controls.
			return JFXCommon.style(new CheckBox(), "check-default");
		}
	}

	public static class ListViews {
		public static void defaultStyle(ListView<?> list) {
			// Styles an existing list in place and returns nothing.
			JFXCommon.style(list, "list-view-default");
		}
	}

	public static class Tbl {
		/**
		 * Narrow, fixed, unsortable column without a title, for one icon button per row; each
		 * cell's item is its row's item.
		 */
		@SuppressWarnings("unchecked")
		public static <S, T> TableColumn<S, T> iconButtonColumn() {
			TableColumn<S, T> column = new TableColumn<>("");
			// Each cell receives its whole row item, through an unchecked cast, so callers choose
			// T to match the row type S.
			column.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>((T) param.getValue()));
			column.getStyleClass().add("column-icon-button");
			// Setting the preferred, minimum and maximum widths to the same 36 fixes the column's
			// width.
			column.setPrefWidth(36);
			column.setMinWidth(36);
			column.setMaxWidth(36);
			column.setResizable(false);
			column.setSortable(false);
			column.setReorderable(false);
			return column;
		}
	}
}
