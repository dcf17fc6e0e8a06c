/*
 * Builds the Swing side's look. Static factories in nested classes create panels, buttons, labels,
 * text components, tables and trees with the fonts from D20LF.F, the program's colours and
 * margins. Skin images are found by name, first as files in the folder named by D20LF.Pth.skin()
 * and then as class-path resources under the same path, and each image is read once and cached in
 * Icons. A missing image becomes a blank placeholder, so icon lookups through png never return
 * null. Smaller helpers format hot-key hints, pick unused names, paint glyph icons, centre a
 * column of components, keep a table's selection across a model reload, and save and restore a
 * tree's expanded rows.
 */
package com.calsatro.d20;

import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.table.ButtonizedTableValue;
import com.calsatro.lf.table.MultiSortTable;
import com.calsatro.lf.table.TableModelBackedByList;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * The program's own look: builders for the themed Swing pieces (areas, buttons, labels, tables,
 * trees) and the images of the skin folder.
 */
public class LAF {
	/**
	 * Used for warnings about skin files that are missing or unreadable.
	 */
	private static final Logger lg = Logger.getLogger(LAF.class);

	/**
	 * Shared by the image-only buttons made below.
	 */
	public static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

	/**
	 * The hot key as a hint for tooltips, e.g. "(Ctrl+G)". No key gives "".
	 */
	public static String getAccText(KeyStroke key) {
		// A key without modifiers gives, for example, "(F1)". The text of modifiers and keys comes
		// from the AWT key-text methods, so it follows their wording.
		if (null == key)
			return "";
		StringBuilder txt = new StringBuilder("(");
		String mods = KeyEvent.getModifiersExText(key.getModifiers());
		if (!mods.isEmpty())
			txt.append(mods).append('+');
		txt.append(KeyEvent.getKeyText(key.getKeyCode()));
		return txt.append(')').toString();
	}

	/**
	 * The first name that is not taken, counting up from the name's trailing number: "Door" gives
	 * "Door 2", "Door 2" gives "Door 3".
	 */
	public static String findNext(String name, Set<?> taken) {
		// Worked cases: "Door 7" gives the base "Door" with counter 7, so "Door 8" is tried first.
		// "12" gives an empty base, so "13" is tried. A null name tries "2", "3" and so on. The
		// set is checked with contains on Strings, so only String entries can block a name.
		String base = null == name ? "" : name.trim();
		int n = 1;
		int cut = base.length();
		// Walks back over trailing digits. "R2D2" cuts before the final 2, leaving the base "R2D"
		// and giving "R2D 3".
		while (cut > 0 && Character.isDigit(base.charAt(cut - 1)))
			cut--;
		if (cut < base.length()) {
			try {
				// A digit run that is too long for an int throws. The catch leaves n at 1 and
				// keeps the whole name, so "Room 99999999999" gives "Room 99999999999 2".
				n = Integer.parseInt(base.substring(cut));
				base = base.substring(0, cut).trim();
			} catch (NumberFormatException nfe) {
				// too long to be a counter: keep it as part of the name
			}
		}
		String next;
		// Counts up from the next number until a name is free, so the result is never the name
		// passed in, even when that name is not taken.
		do {
			n++;
			next = base.isEmpty() ? Integer.toString(n) : base + ' ' + n;
		} while (taken.contains(next));
		return next;
	}

	/**
	 * URL of an image of the skin folder, e.g. "home.png"; null when there is none.
	 */
	public static URL peekURL(String filename) {
		// A file in the skin folder wins over a class-path resource of the same name.
		File file = new File(D20LF.Pth.skin(), filename);
		if (file.isFile()) {
			try {
				return file.toURI().toURL();
			} catch (MalformedURLException e) {
				// A file whose URL cannot be built is logged and the lookup falls through to the
				// class path.
				lg.warn("Bad skin file: " + file, e);
			}
		}
		// Class.getResource returns null when no resource has that name, which is how peekURL
		// reports "none".
		return LAF.class.getResource("/" + D20LF.Pth.skin() + filename);
	}

	// ========================================================================

	public static class Colors {
		public static final Color CREATURE_GUMP_BG = new Color(232, 224, 200, 235);
		public static final Color TABLE_HEADER_BG = new Color(96, 28, 16);
		public static final Color TABLE_HEADER_TEXT = Color.WHITE;

		public static Color withAlpha(Color color, int alpha) {
			// Clamps alpha to 0..255, because Color rejects values outside that range. For
			// example, 300 becomes 255 and -5 becomes 0.
			return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, alpha)));
		}

		/**
		 * Black on light colours, white on dark ones.
		 */
		public static Color contrast(Color color) {
			if (null == color)
				return Color.BLACK;
			// Weighted brightness, in thousandths. Pure red (255,0,0) gives 76, so white is
			// returned; yellow (255,255,0) gives 225, so black is returned.
			int luma = (299 * color.getRed() + 587 * color.getGreen() + 114 * color.getBlue()) / 1000;
			return luma >= 128 ? Color.BLACK : Color.WHITE;
		}
	}

	public static class Sizes {
		public static final Dimension CREATURE_EDIT_HP = new Dimension(120, 60);
		public static final Dimension CREATURE_EDIT_SAVES = new Dimension(400, 90);
	}

	// ========================================================================

	public static class Icons {
		/**
		 * Declared before the constants below, because static fields initialise in textual order
		 * and png needs the map to exist. The map also holds placeholders, so a missing name is
		 * warned about only once.
		 */
		private static final Map<String, ImageIcon> _cache = new HashMap<String, ImageIcon>();

		/**
		 * Loaded when Icons is first used; every later use reads the cached icon.
		 */
		public static final ImageIcon HELP = png("help");
		public static final ImageIcon MORE = png("more");
		public static final ImageIcon DIVIDER = png("divider");
		public static final ImageIcon GOODBAD = png("goodBad");
		public static final ImageIcon EXPAND_OPEN = png("expandOpen");
		public static final ImageIcon EXPAND_CLOSE = png("expandClose");
		public static final ImageIcon HIT_DICE = png("hitDice");
		public static final ImageIcon MISS_DICE = png("missDice");
		public static final ImageIcon NETWORK_BUSY = png("networkBusy");
		public static final ImageIcon PARCHMENT = png("parchment");
		public static final ImageIcon UNDER_EFFECT = png("underEffect");
		/**
		 * Calls getImage on the returned icon, which png never returns as null.
		 */
		public static final Image CREATURE_FACING = png("creatureFacing").getImage();
		public static final BufferedImage UNAVAIL_CONTENT = buffered("unavailableContent");
		/**
		 * Holds four frames, in file-name order.
		 */
		public static final Image[] AUTO_SCROLL = {
				png("autoScroll1").getImage(), png("autoScroll2").getImage(),
				png("autoScroll3").getImage(), png("autoScroll4").getImage() };

		/**
		 * Nested classes initialise on their own first use, so these images load only when Status
		 * is first touched.
		 */
		public static class Status {
			public static final Image DEAD = png("statusDead").getImage();
			public static final Image DYING = png("statusDying").getImage();
			public static final Image DISABLED = png("statusDisabled").getImage();
			public static final Image IMMOBILIZED = png("statusImmobilized").getImage();
		}

		/**
		 * An image of the skin folder by name (no extension), cached. A missing file gives a
		 * blank 16x16 image and a warning.
		 */
		public static synchronized ImageIcon png(String name) {
			// Locks on the Icons class, together with find, so two threads never read the same
			// image twice or fill the cache at the same moment.
			ImageIcon icon = find(name);
			if (null == icon) {
				lg.warn("No skin image: " + D20LF.Pth.skin() + name + ".png");
				// A new ARGB image starts fully transparent, so the placeholder draws nothing at
				// 16x16 pixels.
				icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
				_cache.put(name, icon);
			}
			return icon;
		}

		/**
		 * The skin image of that name, or null when the skin has none.
		 */
		private static synchronized ImageIcon find(String name) {
			// Returns a cached placeholder too, once png has stored one for the name.
			if (_cache.containsKey(name))
				return _cache.get(name);
			ImageIcon icon = null;
			URL url = peekURL(name + ".png");
			if (null != url) {
				try {
					// ImageIO.read returns null when no reader can decode the data. That result is
					// not cached, so the read is tried again on the next call.
					BufferedImage img = ImageIO.read(url);
					if (null != img)
						icon = new ImageIcon(img);
				} catch (Exception e) {
					lg.warn("Failed to read skin image: " + url, e);
				}
			}
			if (null != icon)
				_cache.put(name, icon);
			return icon;
		}

		/**
		 * Returns the icon's image as is when it is already a BufferedImage. That holds for images
		 * read by find and for the placeholder.
		 */
		private static BufferedImage buffered(String name) {
			Image img = png(name).getImage();
			if (img instanceof BufferedImage)
				return (BufferedImage) img;
			// getWidth(null) and getHeight(null) return -1 while the size is unknown, and
			// BufferedImage rejects sizes below 1, hence the floor of 1.
			BufferedImage bImg = new BufferedImage(Math.max(1, img.getWidth(null)), Math.max(1, img.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
			Graphics g = bImg.getGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();
			return bImg;
		}

		/**
		 * Returns a new list on each call, with the three sizes in the order 16, 32, 64.
		 */
		public static List<Image> frame() {
			List<Image> images = new ArrayList<Image>();
			images.add(png("frame16").getImage());
			images.add(png("frame32").getImage());
			images.add(png("frame64").getImage());
			return images;
		}

		public static Image product2() {
			return png("product2").getImage();
		}

		public static Icon EDIT() {
			return png("edit");
		}

		public static Icon loadList() {
			return png("list");
		}

		public static Icon loadFolder() {
			return png("folder");
		}

		public static Icon loadFile() {
			return png("file");
		}

		public static Icon loadFloppy() {
			return png("floppy");
		}
	}

	public static class StartMenu {
		/**
		 * Loaded when StartMenu is first used, through Icons.png.
		 */
		public static final Icon ROSTER_ICON = Icons.png("menuRoster");
		public static final Icon LIBRARY_ICON = Icons.png("menuLibrary");
		public static final Icon HELP_ICON = Icons.png("menuHelp");
		public static final Icon DECISIONS_ICON = Icons.png("menuDecisions");
		public static final Icon DICE_ICON = Icons.png("menuDice");
		public static final Icon EFFECTS_ICON = Icons.png("menuEffects");
		public static final Icon EXTENSIONS_ICON = Icons.png("menuExtensions");
		public static final Icon GAMELOG_ICON = Icons.png("menuGameLog");
		public static final Icon HANDOUT_ICON = Icons.png("menuHandout");
		public static final Icon OPTIONS_ICON = Icons.png("menuOptions");
	}

	public static class Menu {
		public static final Color START_MN_BORDER = new Color(120, 170, 210);

		/**
		 * The banner shown inside the start menu while it is open.
		 */
		public static JComponent startMenu() {
			// A see-through panel with the banner image centred in it.
			JPanel area = Area.clear();
			area.add(new JLabel(Icons.png("startMenuBanner")), BorderLayout.CENTER);
			return area;
		}
	}

	public static class GumpFrame {
		/**
		 * A piece of the gump frames by its skin name, e.g. "frames-topleft".
		 */
		public static ImageIcon loadIcon(String key) {
			// Uses the same cache and placeholder rules as every other skin image.
			return Icons.png(key);
		}
	}

	// ========================================================================

	public static class Area {
		/**
		 * Non-opaque panels let the parent's background show through.
		 */
		public static JPanel clear() {
			return clear(new BorderLayout());
		}

		public static JPanel clear(int hgap, int vgap) {
			return clear(new BorderLayout(hgap, vgap));
		}

		public static JPanel clear(LayoutManager layout) {
			JPanel area = new JPanel(layout);
			area.setOpaque(false);
			return area;
		}

		public static JPanel color(Color bg) {
			JPanel area = new JPanel(new BorderLayout());
			area.setOpaque(true);
			area.setBackground(bg);
			return area;
		}

		/**
		 * An opaque area whose background the skin names, e.g. "ExtensionBG".
		 */
		public static JPanel synth(String name) {
			// The background here is fixed dark grey, and the name is stored as the component's
			// name.
			JPanel area = color(new Color(60, 60, 60));
			area.setName(name);
			return area;
		}

		public static JScrollPane sPane(Component view) {
			return sPane(view, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		}

		public static JScrollPane sPane(Component view, int vsbPolicy, int hsbPolicy) {
			JScrollPane sPane = new JScrollPane(view, vsbPolicy, hsbPolicy);
			// Scrolls 16 pixels per arrow or wheel step, in both directions.
			sPane.getVerticalScrollBar().setUnitIncrement(16);
			sPane.getHorizontalScrollBar().setUnitIncrement(16);
			return sPane;
		}

		public static JScrollPane sPaneVertical(Component view) {
			return sPane(view, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		}

		public static BlockerView blocker(JComponent content) {
			return new BlockerView(content);
		}

		/**
		 * Top and bottom with vertical set, else left and right.
		 */
		public static JSplitPane split(boolean vertical, JComponent first, JComponent second) {
			// Continuous layout is on, and a resize weight of 0.5 shares any extra space equally
			// between the two sides.
			JSplitPane split = new JSplitPane(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT, true, first, second);
			split.setOpaque(false);
			split.setBorder(null);
			split.setResizeWeight(0.5);
			split.setOneTouchExpandable(true);
			return split;
		}

		public static JComponent horizontalDivider(Color color) {
			JPanel line = color(color);
			// One pixel tall, but layouts that honour the maximum size can stretch it to any
			// width.
			line.setPreferredSize(new Dimension(1, 1));
			line.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
			return line;
		}

		/**
		 * Keeps a small control at its preferred size in the middle of the space it gets.
		 */
		public static JComponent miniWrapper(JComponent content) {
			JPanel area = clear(new GridBagLayout());
			// Default constraints mean no fill and a weight of 0, so the content stays at its
			// preferred size in the centre of its cell.
			area.add(content, new GridBagConstraints());
			return area;
		}

		/**
		 * The component with a "?" button beside it that shows the help text.
		 */
		public static JComponent withHelp(JComponent content, String help) {
			JPanel area = clear(new BorderLayout(2, 0));
			area.add(content, BorderLayout.CENTER);
			// Wrapped so the "?" button keeps its preferred size instead of stretching to the
			// content's height.
			area.add(miniWrapper(helpButton(help)), BorderLayout.EAST);
			return area;
		}

		public static JComponent withHelp(String label, JComponent content, String help) {
			JPanel area = clear(new BorderLayout(4, 0));
			area.add(Label.left(label), BorderLayout.WEST);
			area.add(withHelp(content, help), BorderLayout.CENTER);
			return area;
		}

		private static JButton helpButton(final String help) {
			// The action's name "?" is the button text. Clicking it shows the help text in an info
			// dialog anchored on the button.
			Action action = new AbstractAction("?") {
				@Override
				public void actionPerformed(ActionEvent ae) {
					D20LF.Dlg.showInfo((Component) ae.getSource(), help);
				}
			};
			// The help text doubles as the button's tooltip.
			action.putValue(Action.SHORT_DESCRIPTION, help);
			JButton button = new JButton(action);
			button.setMargin(new Insets(0, 3, 0, 3));
			// Not focusable, so clicking "?" does not take focus from the content next to it.
			button.setFocusable(false);
			return button;
		}

		public static class Floating {
			/**
			 * A column of components at their preferred heights, centred vertically as a group.
			 */
			public static JPanel vertical() {
				// Lays components out with CenteredColumnLayout, defined below in this file.
				return clear(new CenteredColumnLayout());
			}

			public static JPanel vertical(JComponent content) {
				JPanel area = vertical();
				area.add(content);
				return area;
			}

			/**
			 * The component at its preferred width, centred horizontally.
			 */
			public static JPanel horizontal(JComponent content) {
				JPanel area = clear(new GridBagLayout());
				GridBagConstraints c = new GridBagConstraints();
				// The vertical weight gives the cell the whole height and the fill stretches the
				// content to it. The horizontal weight stays 0, so the content keeps its preferred
				// width in the middle.
				c.fill = GridBagConstraints.VERTICAL;
				c.weighty = 1.0;
				area.add(content, c);
				return area;
			}

			public static JPanel both(JComponent content) {
				JPanel area = clear(new GridBagLayout());
				// Default constraints keep the content at its preferred size, centred both ways.
				area.add(content, new GridBagConstraints());
				return area;
			}
		}

		public static class Hugging {
			public static JPanel top(JComponent content) {
				return hug(content, BorderLayout.NORTH);
			}

			public static JPanel left(JComponent content) {
				return hug(content, BorderLayout.WEST);
			}

			public static JPanel right(JComponent content) {
				return hug(content, BorderLayout.EAST);
			}

			/**
			 * The content keeps its preferred size across the chosen edge and is stretched along
			 * it. NORTH keeps the preferred height and takes the full width.
			 */
			private static JPanel hug(JComponent content, String edge) {
				JPanel area = clear();
				area.add(content, edge);
				return area;
			}
		}

		public static class Background {
			public static JPanel one() {
				return color(new Color(0xF4, 0xEE, 0xDC));
			}

			public static JPanel two() {
				return color(new Color(0xE2, 0xD8, 0xBC));
			}
		}

		/**
		 * The content over a translucent tint, used to set alternate rows apart.
		 */
		public static class Tinted extends JPanel {
			/**
			 * Painted over the whole panel, so it should have alpha below 255 for the content's
			 * background to show through.
			 */
			private final Color _tint;

			public Tinted(JComponent content, Color tint) {
				super(new BorderLayout());
				_tint = tint;
				// Non-opaque, so super.paintComponent fills nothing, and the tint alone colours
				// the panel.
				setOpaque(false);
				add(content, BorderLayout.CENTER);
			}

			@Override
			protected void paintComponent(Graphics g) {
				// The tint is painted after the panel's own background. Swing paints children
				// after paintComponent, so the content stays on top of the tint.
				super.paintComponent(g);
				g.setColor(_tint);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		}

		/**
		 * Watches a viewport and gives the area inside it a preferred size that wraps its cells
		 * (each cellWidth wide, gap apart) into as many rows as the viewport width needs.
		 */
		public static class SizeMonitor extends ComponentAdapter {
			private final JComponent _area;
			private final int _cellWidth;
			private final int _gap;

			public SizeMonitor(JComponent area, int cellWidth, int gap) {
				_area = area;
				_cellWidth = cellWidth;
				_gap = gap;
			}

			@Override
			public void componentResized(ComponentEvent ce) {
				// For example, a width of 500, a cell width of 100 and a gap of 10 give (500 - 10)
				// / 110 = 4 columns. Ten components then need 3 rows. With the tallest cell at 80,
				// the preferred height is 3 * 90 + 10 = 280.
				int width = ce.getComponent().getWidth();
				int count = _area.getComponentCount();
				// The floor of 1 keeps a narrow viewport at one column and avoids dividing by
				// zero. An empty area still gets one row.
				int columns = Math.max(1, (width - _gap) / (_cellWidth + _gap));
				int rows = Math.max(1, (count + columns - 1) / columns);
				int cellHeight = 0;
				for (Component c : _area.getComponents())
					cellHeight = Math.max(cellHeight, c.getPreferredSize().height);
				_area.setPreferredSize(new Dimension(width, rows * (cellHeight + _gap) + _gap));
				// Revalidating makes the enclosing scroll pane pick up the new preferred size.
				_area.revalidate();
			}
		}
	}

	/**
	 * Lays its components out top to bottom at their preferred heights and the full width, the
	 * whole column centred vertically.
	 */
	private static class CenteredColumnLayout implements LayoutManager {
		@Override
		public void addLayoutComponent(String name, Component comp) {}

		@Override
		public void removeLayoutComponent(Component comp) {}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			// The width is the widest visible child and the height is the sum of the visible
			// children; insets are added to both.
			Insets in = parent.getInsets();
			int w = 0, h = 0;
			for (Component c : parent.getComponents()) {
				if (!c.isVisible())
					continue;
				Dimension d = c.getPreferredSize();
				w = Math.max(w, d.width);
				h += d.height;
			}
			return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			// The minimum equals the preferred size, so the column is never laid out smaller than
			// its children.
			return preferredLayoutSize(parent);
		}

		@Override
		public void layoutContainer(Container parent) {
			Insets in = parent.getInsets();
			int width = parent.getWidth() - in.left - in.right;
			int height = parent.getHeight() - in.top - in.bottom;
			// When the parent is taller than the column, the spare height is split above and
			// below. A height of 300 with a column of 200 starts the column at top + 50. When the
			// parent is shorter, the column starts at the top and runs past the bottom.
			int total = preferredLayoutSize(parent).height - in.top - in.bottom;
			int y = in.top + Math.max(0, (height - total) / 2);
			for (Component c : parent.getComponents()) {
				if (!c.isVisible())
					continue;
				int h = c.getPreferredSize().height;
				// Each visible child gets the full inner width and its own preferred height.
				c.setBounds(in.left, y, width, h);
				y += h;
			}
		}
	}

	// ========================================================================

	public static class Button {
		private static final Color ALTERNATE_BG = new Color(0x77, 0x11, 0x00);
		private static final Color ALTERNATE_FG = Color.WHITE;

		/**
		 * The action may be null; ok() and cancel() rely on this and set their text afterwards.
		 */
		public static JButton common(Action action) {
			JButton button = new JButton(action);
			button.setFont(D20LF.F.common());
			button.setMargin(new Insets(2, 4, 2, 4));
			button.setFocusPainted(false);
			return button;
		}

		public static JButton commonSmall(Action action) {
			JButton button = common(action);
			button.setFont(D20LF.F.common(10f));
			button.setMargin(new Insets(1, 4, 1, 4));
			return button;
		}

		public static JButton commonHuge(Action action) {
			JButton button = common(action);
			button.setFont(D20LF.F.common(Font.BOLD, 18f));
			button.setMargin(new Insets(12, 24, 12, 24));
			return button;
		}

		/**
		 * A button set apart from the common ones, for the main choice of a view.
		 */
		public static JButton alternate(Action action) {
			JButton button = common(action);
			button.setBackground(ALTERNATE_BG);
			button.setForeground(ALTERNATE_FG);
			// Bold, at the size of the common font.
			button.setFont(D20LF.F.common(Font.BOLD, D20LF.F.common().getSize2D()));
			return button;
		}

		public static JButton alternateSmall(Action action) {
			JButton button = alternate(action);
			button.setFont(D20LF.F.common(Font.BOLD, 10f));
			button.setMargin(new Insets(1, 4, 1, 4));
			return button;
		}

		public static JButton alternateLarge(Action action) {
			JButton button = alternate(action);
			button.setFont(D20LF.F.common(Font.BOLD, 16f));
			button.setMargin(new Insets(6, 16, 6, 16));
			return button;
		}

		public static JButton ok() {
			return ok(null);
		}

		public static JButton ok(Action action) {
			// The text "OK" is used only when the action gave none, so ok(null) shows "OK" and a
			// named action keeps its own name.
			return titled(common(action), "OK");
		}

		public static JButton okAll(Action action) {
			return titled(common(action), "OK All");
		}

		public static JButton cancel() {
			return cancel(null);
		}

		public static JButton cancel(Action action) {
			return titled(common(action), "Cancel");
		}

		private static JButton titled(JButton button, String text) {
			if (null == button.getText() || button.getText().isEmpty())
				button.setText(text);
			return button;
		}

		/**
		 * A button showing only the skin image of that name; the action's name is kept as its
		 * tooltip when it has none.
		 */
		public static JButton png(String name, Action action) {
			// A name missing from the skin still gives a button, showing the blank placeholder.
			return image(new JButton(action), Icons.png(name), action);
		}

		public static JButton icon(Icon icon, Action action) {
			return image(new JButton(action), icon, action);
		}

		private static <B extends AbstractButton> B image(B button, Icon icon, Action action) {
			// The action's name becomes the tooltip only when the action has no short description.
			if (null != action && null == action.getValue(Action.SHORT_DESCRIPTION) && null != action.getValue(Action.NAME))
				button.setToolTipText(String.valueOf(action.getValue(Action.NAME)));
			// Hides the action's name on the face, so only the icon shows; the name is still used
			// for the tooltip.
			button.setHideActionText(true);
			button.setIcon(icon);
			button.setName("IconOnlyButton");
			button.setMargin(new Insets(0, 0, 0, 0));
			button.setBorderPainted(false);
			// Neither the border nor the content area is painted, so only the icon is visible.
			button.setContentAreaFilled(false);
			button.setFocusPainted(false);
			button.setCursor(HAND_CURSOR);
			return button;
		}

		public static JButton miniX(Action action) {
			// Draws a painted 10-pixel glyph instead of a skin image.
			return mini(action, new GlyphIcon(GlyphIcon.X, 10));
		}

		public static JButton miniL(Action action) {
			return mini(action, new GlyphIcon(GlyphIcon.LEFT, 10));
		}

		public static JButton miniR(Action action) {
			return mini(action, new GlyphIcon(GlyphIcon.RIGHT, 10));
		}

		public static JComponent miniXInWrapper(Action action) {
			return Area.miniWrapper(miniX(action));
		}

		public static JButton pulldown(Action action) {
			return mini(action, new GlyphIcon(GlyphIcon.DOWN, 10));
		}

		public static JButton expand(Action action) {
			JButton button = common(action);
			// A button whose action supplies text stays a plain text button; only an empty one
			// gets the down glyph.
			if (null == button.getText() || button.getText().isEmpty())
				button.setIcon(new GlyphIcon(GlyphIcon.DOWN, 10));
			return button;
		}

		public static JButton edit(Action action) {
			return png("edit", action);
		}

		public static JButton editActive(Action action) {
			return png("editActive", action);
		}

		public static JButton editOpen(Action action) {
			return png("editOpen", action);
		}

		public static ButtonizedTableValue lock(boolean locked, Action action) {
			// Chooses the skin image "locked" or "unlocked" and wraps the button so tables can
			// render it.
			return new ButtonizedTableValue(png(locked ? "locked" : "unlocked", action));
		}

		private static JButton mini(Action action, Icon icon) {
			JButton button = image(new JButton(action), icon, action);
			// After image() turns the border off, this adds an empty 1-pixel border, which spaces
			// the glyph without drawing a line.
			button.setBorderPainted(true);
			button.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			return button;
		}

		/**
		 * Cancel for a long task: it tells the stopper to stop.
		 */
		public static JButton stopperCancel(final Stoppable stopper) {
			// Created before its action so the action can disable it. One click disables the
			// button for good and asks the stopper to stop.
			final JButton button = common(null);
			button.setAction(new AbstractAction("Cancel") {
				@Override
				public void actionPerformed(ActionEvent ae) {
					button.setEnabled(false);
					stopper.signalDeath();
				}
			});
			return button;
		}

		public static void introduceCancel(BlockerView blocker, Stoppable stopper) {
			// Puts a cancel button for the stopper into the blocker view.
			blocker.setCancelButton(stopperCancel(stopper));
		}

		public static JButton contact(final Component anchor) {
			// Anchors the dialog on the given component, and its text is the question with the
			// contact-support text appended.
			return common(new AbstractAction("Contact Support") {
				@Override
				public void actionPerformed(ActionEvent ae) {
					D20LF.Dlg.showInfo(anchor, D20LF.Dlg.appendContactSupport("Questions about publishing?"));
				}
			});
		}
	}

	/**
	 * Small painted glyphs for the mini buttons.
	 */
	private static class GlyphIcon implements Icon {
		/**
		 * Glyph kinds. Any value other than X, LEFT or RIGHT, including DOWN, draws the downward
		 * triangle.
		 */
		static final int X = 0, LEFT = 1, RIGHT = 2, DOWN = 3;
		private final int _glyph;
		private final int _size;

		GlyphIcon(int glyph, int size) {
			_glyph = glyph;
			_size = size;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Draws on a copy of the Graphics, so antialiasing, stroke and colour changes do not
			// leak into the caller's painting; the copy is disposed at the end.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Gray when the owning component is disabled. A null component gets the normal colour.
			g2.setColor(null != c && !c.isEnabled() ? Color.GRAY : new Color(90, 20, 10));
			// Keeps shapes inside 0..size-1. For size 10, s is 9 and the left triangle's corners
			// are (9,0), (9,9) and (0,4) from the origin.
			int s = _size - 1;
			switch (_glyph) {
			case X:
				g2.setStroke(new BasicStroke(2f));
				g2.drawLine(x + 1, y + 1, x + s - 1, y + s - 1);
				g2.drawLine(x + 1, y + s - 1, x + s - 1, y + 1);
				break;
			case LEFT:
				g2.fillPolygon(new int[] { x + s, x + s, x }, new int[] { y, y + s, y + s / 2 }, 3);
				break;
			case RIGHT:
				g2.fillPolygon(new int[] { x, x, x + s }, new int[] { y, y + s, y + s / 2 }, 3);
				break;
			default:
				// For size 10, the triangle spans y + 2 to y + 8, with its tip at x + 4.
				g2.fillPolygon(new int[] { x, x + s, x + s / 2 }, new int[] { y + 2, y + 2, y + s - 1 }, 3);
			}
			g2.dispose();
		}

		@Override
		public int getIconWidth() {
			return _size;
		}

		@Override
		public int getIconHeight() {
			return _size;
		}
	}

	public static class ToggleButton {
		public static JToggleButton common(Action action) {
			JToggleButton button = new JToggleButton(action);
			button.setFont(D20LF.F.common());
			button.setFocusPainted(false);
			return button;
		}

		public static JToggleButton common(String text) {
			JToggleButton button = new JToggleButton(text);
			button.setFont(D20LF.F.common());
			button.setFocusPainted(false);
			return button;
		}

		/**
		 * A toggle showing the skin image of that name; selected it shows "<name>On" if the skin
		 * has one.
		 */
		public static JToggleButton png(String name, Action action) {
			// Button.image is private to Button, but nested classes of one top-level class share
			// private access.
			JToggleButton button = Button.image(new JToggleButton(action), Icons.png(name), action);
			// Uses find, not png, so a missing "<name>On" image logs nothing, and the selected
			// toggle keeps the normal icon.
			ImageIcon selected = Icons.find(name + "On");
			if (null != selected)
				button.setSelectedIcon(selected);
			return button;
		}

		/**
		 * A gump tab: clicking it runs the tab action, clicking its "x" runs the close action
		 * with the tab as the event source.
		 */
		public static JToggleButton gumpTab(Action tabAction, final Action closeAction) {
			final Icon close = new GlyphIcon(GlyphIcon.X, 9);
			JToggleButton tab = new JToggleButton(tabAction) {
				@Override
				protected void processMouseEvent(MouseEvent me) {
					// The close zone is a strip at the right edge, as wide as the "x" icon plus
					// the right inset plus 4 pixels. The icon sits after the text because its text
					// position is LEADING.
					boolean onClose = me.getX() >= getWidth() - close.getIconWidth() - getInsets().right - 4;
					// Press and release inside the zone are consumed and never reach the toggle,
					// so closing does not change the selection. The close action fires on release,
					// and only while the tab is enabled.
					if (onClose && (me.getID() == MouseEvent.MOUSE_PRESSED || me.getID() == MouseEvent.MOUSE_RELEASED)) {
						if (me.getID() == MouseEvent.MOUSE_RELEASED && isEnabled())
							closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "close"));
						me.consume();
						return;
					}
					// Every other mouse event, and presses outside the zone, behave as usual.
					super.processMouseEvent(me);
				}
			};
			// The close action's description becomes the tab's tooltip only when the tab action
			// has no description of its own.
			Object tip = closeAction.getValue(Action.SHORT_DESCRIPTION);
			tab.setIcon(close);
			tab.setHorizontalTextPosition(SwingConstants.LEADING);
			tab.setIconTextGap(6);
			tab.setFont(D20LF.F.common(11f));
			tab.setFocusPainted(false);
			tab.setMargin(new Insets(1, 6, 1, 4));
			if (null != tip && null == tabAction.getValue(Action.SHORT_DESCRIPTION))
				tab.setToolTipText(String.valueOf(tip));
			return tab;
		}
	}

	public static class Check {
		public static JCheckBox common(String text) {
			JCheckBox check = new JCheckBox(text);
			return plain(check);
		}

		public static JCheckBox common(Action action) {
			return plain(new JCheckBox(action));
		}

		public static JCheckBox dialog(String text) {
			JCheckBox check = plain(new JCheckBox(text));
			check.setFont(D20LF.F.common(14f));
			return check;
		}

		private static JCheckBox plain(JCheckBox check) {
			// Non-opaque, so the check box shows its parent's background.
			check.setOpaque(false);
			check.setFont(D20LF.F.common());
			check.setFocusPainted(false);
			return check;
		}
	}

	public static class Radio {
		public static JRadioButton common(Action action) {
			JRadioButton radio = new JRadioButton(action);
			radio.setOpaque(false);
			radio.setFont(D20LF.F.common());
			radio.setFocusPainted(false);
			return radio;
		}

		public static JRadioButton dialog(Action action) {
			JRadioButton radio = common(action);
			radio.setFont(D20LF.F.common(14f));
			return radio;
		}
	}

	public static class Label {
		public static JLabel common(String text) {
			return common(text, SwingConstants.CENTER);
		}

		public static JLabel common(String text, int alignment) {
			// SwingConstants.TRAILING is 11, the largest alignment value, so anything larger is
			// read as a font size. common("HP", 14) gives a centred label at size 14, while 10
			// would be read as LEADING.
			if (alignment > SwingConstants.TRAILING) // callers also pass a font size here (14, 16)
				return common(text, SwingConstants.CENTER, alignment);
			// Uses the common font's size, truncated to int.
			return common(text, alignment, (int) D20LF.F.common().getSize2D());
		}

		public static JLabel common(String text, int alignment, int size) {
			JLabel label = new JLabel(text, alignment);
			// Resizes the common font to the size given; callers choose the alignment.
			label.setFont(D20LF.F.common((float) size));
			return label;
		}

		public static JLabel left(String text) {
			return common(text, SwingConstants.LEFT);
		}

		public static JLabel right(String text) {
			return common(text, SwingConstants.RIGHT);
		}

		public static JLabel dialog(String text) {
			return dialog(text, SwingConstants.CENTER, 14);
		}

		public static JLabel dialog(String text, int alignment, int size) {
			return common(text, alignment, size);
		}

		public static JLabel dialogLeft(String text) {
			return dialog(text, SwingConstants.LEFT, 14);
		}
	}

	public static class Text {
		public static JTextField field() {
			return field(0);
		}

		public static JTextField field(int columns) {
			// With 0 columns, the field's width comes from its layout and text rather than a
			// column count.
			JTextField text = new JTextField(columns);
			text.setFont(D20LF.F.common());
			return text;
		}

		public static JTextArea area() {
			JTextArea text = new JTextArea();
			text.setFont(D20LF.F.common());
			// Wraps at word boundaries instead of at any character.
			text.setLineWrap(true);
			text.setWrapStyleWord(true);
			return text;
		}

		public static JEditorPane html(String html) {
			JEditorPane pane = new JEditorPane("text/html", html);
			pane.setEditable(false);
			pane.setOpaque(false);
			// Makes the HTML use the pane's own font and foreground where the markup sets none,
			// which setFont and htmlDropBar's setForeground rely on.
			pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
			pane.setFont(D20LF.F.common());
			return pane;
		}

		/**
		 * An html message for the dark drop bar over the map.
		 */
		public static JEditorPane htmlDropBar(String html) {
			JEditorPane pane = html(html);
			// Takes effect for text without its own colour, because html() sets
			// HONOR_DISPLAY_PROPERTIES.
			pane.setForeground(Color.WHITE);
			pane.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
			return pane;
		}
	}

	public static class Combo {
		public static <T> JComboBox<T> simpleCombo(T[] items) {
			JComboBox<T> combo = new JComboBox<T>(items);
			combo.setFont(D20LF.F.common());
			return combo;
		}

		/**
		 * An editable combo of the given numbers whose editor is the given field; what the user
		 * types is read as an integer.
		 */
		public static JComboBox<Integer> customEditorForInteger(Integer[] predefined, final JTextField field) {
			JComboBox<Integer> combo = new JComboBox<Integer>(predefined);
			// The given field becomes the combo's editor, so the caller keeps a handle on what the
			// user types.
			combo.setEditor(new BasicComboBoxEditor() {
				@Override
				protected JTextField createEditorComponent() {
					return field;
				}

				@Override
				public Object getItem() {
					try {
						// Typed text is trimmed and parsed, so "  12 " gives 12, while "abc" or an
						// empty field gives null.
						return Integer.valueOf(editor.getText().trim());
					} catch (NumberFormatException nfe) {
						return null;
					}
				}

				@Override
				public void setItem(Object item) {
					// A null item clears the field.
					editor.setText(null == item ? "" : item.toString());
				}
			});
			combo.setEditable(true);
			return combo;
		}
	}

	// ========================================================================

	public static class Table {
		public static MultiSortTable common() {
			MultiSortTable table = new MultiSortTable();
			// The new table gets the common styling from mold.
			mold(table);
			return table;
		}

		/**
		 * Gives a table the common fonts, header colours and row height.
		 */
		public static void mold(JTable table) {
			Font f = D20LF.F.common();
			table.setFont(f);
			// Rows are at least the font size plus 8 pixels, so a 12-point font gives 20 unless
			// they are already taller.
			table.setRowHeight(Math.max(table.getRowHeight(), f.getSize() + 8));
			// The table stretches to the viewport height, so its background covers the space below
			// the last row.
			table.setFillsViewportHeight(true);
			table.setShowVerticalLines(false);
			JTableHeader header = table.getTableHeader();
			if (null != header) {
				header.setFont(f.deriveFont(Font.BOLD));
				header.setBackground(Colors.TABLE_HEADER_BG);
				header.setForeground(Colors.TABLE_HEADER_TEXT);
			}
			// Registered for Object only. Columns whose class has its own default renderer in
			// JTable, such as Number, Boolean or Icon, keep that renderer.
			table.setDefaultRenderer(Object.class, new MoldRenderer());
		}

		/**
		 * Shows buttonized cells as their buttons and icons as icons; anything else as text.
		 */
		private static class MoldRenderer extends DefaultTableCellRenderer {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				// The value's own button is returned as the cell. It is opaque only while
				// selected, so the selection colour shows.
				if (value instanceof ButtonizedTableValue) {
					AbstractButton button = ((ButtonizedTableValue) value).getButton();
					button.setOpaque(isSelected);
					button.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
					return button;
				}
				if (value instanceof Icon) {
					// Calls super with "" to reset text and colours before setting the icon. This
					// renderer instance is reused for every cell, hence the icon and alignment
					// resets in each branch.
					super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
					setIcon((Icon) value);
					setHorizontalAlignment(SwingConstants.CENTER);
					return this;
				}
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				setIcon(null);
				setHorizontalAlignment(SwingConstants.LEADING);
				return this;
			}
		}

		/**
		 * Remembers the rows selected when made; conclude hands the model its (new or changed)
		 * list and selects those rows again wherever they are now.
		 */
		public static class OrderAndSelectionRetainer<T> {
			private final MultiSortTable _table;
			private final TableModelBackedByList<T> _model;
			private final List<T> _selected = new ArrayList<T>();

			public OrderAndSelectionRetainer(MultiSortTable table, TableModelBackedByList<T> model) {
				_table = table;
				_model = model;
				// Keeps the selected row objects rather than row numbers, so they can be found
				// again after the list is reordered or replaced. Model rows are taken as indices
				// into the model's list.
				List<T> list = model.accessList();
				if (null != list) {
					for (int row : table.getSelectedModelRows()) {
						// Rows outside the current list are skipped.
						if (row >= 0 && row < list.size())
							_selected.add(list.get(row));
					}
				}
			}

			public void conclude(List<T> list) {
				// Hands the new list to the model first, then searches the list the model holds
				// afterwards.
				_model.assignList(list);
				List<T> now = _model.accessList();
				List<Integer> rows = new ArrayList<Integer>();
				for (T obj : _selected) {
					// Matches by equals, taking the first match. Objects no longer in the list are
					// dropped from the selection.
					int row = now.indexOf(obj);
					if (row >= 0)
						rows.add(row);
				}
				int[] modelRows = new int[rows.size()];
				for (int i = 0; i < modelRows.length; i++)
					modelRows[i] = rows.get(i);
				_table.setSelectedModelRows(modelRows);
			}
		}
	}

	// ========================================================================

	public static class Tree {
		/**
		 * A tree whose nodes may bring their own icons.
		 */
		public static JTree iconOverrider(TreeNode root) {
			JTree tree = new JTree(new DefaultTreeModel(root));
			tree.setCellRenderer(new DefaultTreeCellRenderer() {
				@Override
				public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
					// Lets the default renderer set text, colours and folder or leaf icons first,
					// then replaces the icon only when the node supplies one.
					super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
					if (value instanceof IconOverrideTreeNode) {
						Icon icon = ((IconOverrideTreeNode) value).peekIcon(expanded);
						if (null != icon)
							setIcon(icon);
					}
					return this;
				}
			});
			tree.setFont(D20LF.F.common());
			return tree;
		}

		public static void expandAll(JTree tree) {
			// getRowCount grows as rows expand, so the loop also reaches the children it just
			// revealed, and the whole tree ends up expanded.
			for (int row = 0; row < tree.getRowCount(); row++)
				tree.expandRow(row);
		}

		public static List<TreePath> findExpanded(JTree tree) {
			List<TreePath> expanded = new ArrayList<TreePath>();
			Object root = tree.getModel().getRoot();
			if (null != root) {
				// JTree returns null here when the root itself is not expanded; the list is then
				// left empty.
				Enumeration<TreePath> paths = tree.getExpandedDescendants(new TreePath(root));
				if (null != paths)
					while (paths.hasMoreElements())
						expanded.add(paths.nextElement());
			}
			return expanded;
		}

		public static void restoreExpanded(JTree tree, List<TreePath> expanded) {
			// The paths hold the node objects that findExpanded saw, so they match the tree only
			// while those nodes are still in its model.
			for (TreePath path : expanded)
				tree.expandPath(path);
		}

		public static JScrollPane sPane(JTree tree) {
			return Area.sPane(tree);
		}

		/**
		 * A node that may show its own icon instead of the tree's folder and leaf icons.
		 */
		public static class IconOverrideTreeNode extends DefaultMutableTreeNode {
			public IconOverrideTreeNode(Object userObject) {
				super(userObject);
			}

			public IconOverrideTreeNode(Object userObject, boolean allowsChildren) {
				super(userObject, allowsChildren);
			}

			/**
			 * Null keeps the tree's own icon.
			 */
			public Icon peekIcon(boolean expanded) {
				// Returning null keeps the tree's own icon, which the renderer above then leaves
				// in place.
				return null;
			}

			public String peekName() {
				return toString();
			}

			/**
			 * Defaults to toString, which for this node is its user object's text.
			 */
			public String getName() {
				return peekName();
			}
		}
	}
}
