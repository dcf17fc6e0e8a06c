/*
 * Collects the program's look-and-feel helpers as static nested classes: thread checks, colours,
 * fonts, borders, icons, labels, fields, buttons, menus, tables, panels and dialogs. Many builders
 * create a Swing component, give it a font from F and return it, so F's lazily loaded user font
 * reaches most views. Fonts keep shared state: the user and chat fonts are read from the resource
 * font folder once per run and then cached, so replacing or removing them only takes effect at the
 * next start. The dialogs in Dlg run on the Swing event thread and block the caller until closed.
 * File choosers go through a chooser an app installs, and fall back to a plain Swing chooser when
 * none is installed or no app is given.
 */
package com.calsatro.d20.common;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.common.lf.LabeledPanel;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.panel.SlidingPanel;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.document.NumericDocument;
import com.lorbenix.jadvanced.graphics.IconFactory;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.text.Document;

import org.apache.log4j.Logger;

/**
 * The program's dialogs, folders, colours, fonts, borders and the small Swing pieces most views
 * are built from.
 */
public class D20LF {
	/**
	 * Shared by the nested classes to log font, dialog, clipboard and version failures.
	 */
	private static final Logger lg = Logger.getLogger(D20LF.class);

	/** The base font size views scale their own sizes from. */
	public static final int FF = 24;

	/** Image file extensions the program reads, lower case and without the dot. */
	public static final String[] IMAGE_EXTENSIONS = { "png", "jpg", "jpeg", "gif", "bmp" };

	/** An observer for drawing images that are already loaded. */
	public static final ImageObserver OBS = new ImageObserver() {
		@Override
		public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
			// Returning false tells the image producer no more updates are wanted; that happens as
			// soon as the image is complete, aborted or failed. For example, flags with ALLBITS
			// set give false, while flags with only WIDTH set give true.
			return (infoflags & (ALLBITS | ABORT | ERROR)) == 0;
		}
	};

	// ========================================================================
	// Threads

	/**
	 * Runs the logic on the Swing thread; with wait set this returns once it has run.
	 */
	public static void swingSafe(SafeRunnable logic, boolean wait) {
		SwingSafe.run(logic, wait);
	}

	public static void throwIfEventThread() {
		SwingSafe.throwIfEventThread();
	}

	public static void throwIfNotEventThread() {
		SwingSafe.throwIfNotEventThread();
	}

	public static void recordTimeDelta(Class<?> source, String title, long reftime) {
		// Logs at info level under the source's own logger, with the title pasted in without added
		// spaces. A source named Loader, the title " took " and a reftime 250 ms ago log "Loader
		// took 250 ms".
		Logger.getLogger(source).info(source.getSimpleName() + title + (System.currentTimeMillis() - reftime) + " ms");
	}

	// ========================================================================
	// Small helpers

	public static void AA(Graphics g) {
		// The cast assumes a Graphics2D, which Swing paint methods pass; any other Graphics throws
		// ClassCastException.
		Graphics2D g2 = (Graphics2D) g;
		// Shape and text antialiasing are separate keys; both stay set on g for all later drawing
		// with it.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}

	public static Cursor buildBlankCursor() {
		// A new ARGB image starts with every pixel zero, which is fully transparent, so the cursor
		// shows nothing; its hotspot is the top-left pixel.
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		return Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(0, 0), "blank");
	}

	public static void handCursor(JComponent c) {
		c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	/**
	 * On a Mac a control-click stands for the right button.
	 */
	public static boolean isMacPseudoRightClick(MouseEvent me) {
		// The OS name is read on every call; a missing property reads as empty and so counts as
		// not Mac.
		boolean mac = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
		// Only a left-button event with Ctrl held qualifies, and on any other system the result is
		// always false.
		return mac && SwingUtilities.isLeftMouseButton(me) && (me.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
	}

	/**
	 * count numbers counting up from start, e.g. (3, -1) gives -1, 0, 1.
	 */
	public static Short[] fillRange(int count, int start) {
		// A negative count is clamped to an empty array instead of throwing
		// NegativeArraySizeException.
		Short[] range = new Short[Math.max(0, count)];
		for (int i = 0; i < range.length; i++)
			range[i] = (short) (start + i);
		return range;
	}

	public static String formatDate(long time) {
		// A fresh SimpleDateFormat per call, so no formatter state is shared between calls or
		// threads; the time is shown in the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	public static String formatRoundsRemaining(boolean unlimited, int rounds) {
		if (unlimited)
			return "\u221E";
		// Only exactly 1 takes the singular: 1 gives "1 rd", 0 gives "0 rds", 3 gives "3 rds".
		return rounds + " rd" + (rounds == 1 ? "" : "s");
	}

	public static String formatRoundsRemainingLonghand(boolean unlimited, int rounds) {
		if (unlimited)
			return "Unlimited duration";
		// Same plural rule as above: 1 gives "1 round remaining", 2 gives "2 rounds remaining".
		return rounds + (rounds == 1 ? " round remaining" : " rounds remaining");
	}

	public static boolean isImageExtension(String extension) {
		if (null == extension)
			return false;
		// Case and one leading dot are ignored, so ".PNG", "png" and "Png" all match; an empty
		// string matches nothing.
		String ext = extension.toLowerCase(Locale.ROOT);
		if (ext.startsWith("."))
			ext = ext.substring(1);
		for (String known : IMAGE_EXTENSIONS)
			if (known.equals(ext))
				return true;
		return false;
	}

	/**
	 * Accepts the files whose names end in one of the image extensions.
	 */
	public static class ImageFilenameFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			// The last dot decides, so "map.backup.png" is accepted by its "png", ".png" is
			// accepted too, and a name with no dot such as "README" is rejected; dir plays no
			// part.
			int dot = name.lastIndexOf('.');
			return dot >= 0 && isImageExtension(name.substring(dot + 1));
		}
	}

	/**
	 * An image too large for the memory left: tells the user to free some.
	 */
	public static class OOM extends UserVisibleException {
		/**
		 * This advice always comes first; the second constructor puts the caller's detail on a new
		 * line below it.
		 */
		private static final String MSG = "Not enough memory. Close other windows or raise the memory limit in the Options and try again.";

		public OOM(OutOfMemoryError oome) {
			super(MSG, oome);
		}

		public OOM(String msg, OutOfMemoryError oome) {
			super(MSG + "\n" + msg, oome);
		}
	}

	/**
	 * Presses the given button, e.g. when Enter is hit in a field.
	 */
	public static class ButtonPresserAction extends AbstractAction {
		private final AbstractButton _button;

		public ButtonPresserAction(AbstractButton button) {
			_button = button;
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// A disabled button is skipped, so a key bound to this action cannot press a button
			// the view has switched off.
			if (_button.isEnabled())
				_button.doClick();
		}
	}

	/**
	 * A panel that takes its width from its parent instead of from its content.
	 */
	public static class FixWidthPanel extends JPanel {
		public FixWidthPanel(int hgap) {
			// The horizontal gap sits between BorderLayout regions; transparency lets the parent's
			// background show.
			super(new BorderLayout(hgap, 0));
			setOpaque(false);
		}

		public FixWidthPanel(JComponent content, int hgap) {
			this(hgap);
			add(content, BorderLayout.CENTER);
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			// Preferred width is capped at 10 pixels while the height is kept, so the panel asks
			// for almost no width and a layout that stretches it, such as the centre of a
			// BorderLayout, decides its real width. Content 400 pixels wide still reports a
			// preferred width of 10.
			return new Dimension(Math.min(d.width, 10), d.height);
		}
	}

	// ========================================================================

	/**
	 * The program's folders, relative to the working folder.
	 */
	public static class Pth {
		public static String res() {
			// Paths are relative strings ending in a slash, so callers append file names directly;
			// skin() builds on this to give "res/skin/".
			return "res/";
		}

		public static String skin() {
			return res() + "skin/";
		}

		public static String licenses() {
			return "licenses/";
		}
	}

	// ========================================================================

	public static class C {
		/**
		 * All four components zero, so painting with it leaves the background unchanged.
		 */
		public static final Color CLEAR = new Color(0, 0, 0, 0);

		public static Color paper() {
			// The colour methods build a new Color on each call rather than sharing one instance.
			return new Color(0xFF, 0xF8, 0xE7);
		}

		public static Color buttonBG() {
			return new Color(0xE4, 0xDC, 0xC8);
		}

		public static Color onBlack() {
			return new Color(0xD8, 0xD8, 0xD8);
		}

		public static Color withAlpha(Color color, int alpha) {
			return LAF.Colors.withAlpha(color, alpha);
		}

		public static Color withoutAlpha(Color color) {
			// Copies red, green and blue only, so the result is fully opaque whatever the input's
			// alpha.
			return new Color(color.getRed(), color.getGreen(), color.getBlue());
		}

		public static Color getContrastingColor(Color color) {
			return LAF.Colors.contrast(color);
		}

		public static class Map {
			public static final Color outOfBounds = new Color(40, 40, 40);
			public static final Color border = new Color(0, 0, 0, 160);

			public static Color grid() {
				return new Color(0, 0, 0, 90);
			}

			public static Color guide() {
				return new Color(255, 200, 0, 200);
			}

			public static Color fow() {
				return new Color(0, 0, 0, 200);
			}

			public static Color invisible() {
				return new Color(120, 120, 255, 120);
			}

			public static Color wall() {
				return new Color(200, 40, 40, 200);
			}

			public static Color mask() {
				return new Color(60, 60, 60, 160);
			}

			public static Color cursorTarget() {
				return new Color(255, 0, 0, 160);
			}

			public static Color reticleLight() {
				return new Color(255, 255, 255, 200);
			}

			public static Color reticleAlpha() {
				return new Color(0, 0, 0, 100);
			}

			public static Color reticleText() {
				return Color.WHITE;
			}
		}

		public static class Init {
			public static Color activeBG() {
				return new Color(0xC8, 0xDC, 0xF0);
			}
		}

		public static class Tint {
			public static Color gumpBG() {
				return new Color(0xE8, 0xE0, 0xC8);
			}

			public static Color dark() {
				return new Color(0x30, 0x20, 0x10);
			}

			public static Color overlayBG() {
				return new Color(0, 0, 0, 170);
			}

			public static Color overlayFG() {
				return Color.WHITE;
			}
		}

		public static class Decision {
			public static Color whiteTint() {
				return new Color(255, 255, 255, 220);
			}

			public static Color darkTint() {
				return new Color(0, 0, 0, 170);
			}
		}

		public static class Creature {
			public static Color damaged() {
				return new Color(200, 0, 0, 110);
			}

			public static Color dying() {
				return new Color(90, 0, 0, 170);
			}
		}
	}

	// ========================================================================

	/**
	 * Teams of creatures, by number: the colour creatures of a team are drawn in and whether
	 * they are drawn above the fog of war. The table is shared by the game master with the players.
	 */
	public static class Team implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Team numbers are indices into TEAMS; 0 doubles as the fallback for any number out of
		 * range.
		 */
		public static final byte UNKNOWN = 0;
		public static final byte PARTY = 1;

		public static final String[] ALIGNMENT = { "Lawful Good", "Neutral Good", "Chaotic Good", "Lawful Neutral", "Neutral",
				"Chaotic Neutral", "Lawful Evil", "Neutral Evil", "Chaotic Evil" };

		/**
		 * Array order fixes the team numbers: 0 Unknown, 1 Party, 2 Ally, 3 Enemy, 4 Neutral,
		 * matching UNKNOWN and PARTY above. The field is public and not final, so numTeams, lookup
		 * and comboTeam follow whatever array it holds at the time.
		 */
		public static Team[] TEAMS = { new Team("Unknown", new Color(128, 128, 128)), new Team("Party", new Color(40, 90, 220)),
				new Team("Ally", new Color(30, 160, 60)), new Team("Enemy", new Color(200, 30, 30)),
				new Team("Neutral", new Color(220, 180, 20)) };

		private final String _name;
		private final Color _color;
		/**
		 * False until set; the only part of a team that can change after construction.
		 */
		private boolean _paintAbove;

		public Team(String name, Color color) {
			_name = name;
			_color = color;
		}

		public String getName() {
			return _name;
		}

		public Color getColor() {
			return _color;
		}

		public boolean isPaintAbove() {
			return _paintAbove;
		}

		public void setPaintAbove(boolean paintAbove) {
			_paintAbove = paintAbove;
		}

		public static int numTeams() {
			return TEAMS.length;
		}

		private static Team lookup(byte team) {
			// Any number outside 0 to length-1 maps to Unknown instead of throwing; with five
			// teams both -1 and 7 give the Unknown entry.
			return team >= 0 && team < TEAMS.length ? TEAMS[team] : TEAMS[UNKNOWN];
		}

		public static String name(byte team) {
			return lookup(team).getName();
		}

		public static Color color(byte team) {
			return lookup(team).getColor();
		}

		public static Color colorWithAlpha(byte team) {
			// Alpha 120 of 255, so the team colour is drawn a little under half opaque.
			return C.withAlpha(color(team), 120);
		}

		public static boolean isParty(byte team) {
			return team == PARTY;
		}

		public static boolean isUnknown(byte team) {
			// Compares the raw number, so 7 is not unknown here even though name(7) and color(7)
			// return the Unknown entry.
			return team == UNKNOWN;
		}

		@Override
		public String toString() {
			return _name;
		}
	}

	// ========================================================================

	public static class F {
		private static final String FAMILY = "SansSerif";
		private static final float DEFAULT_SIZE = 12f;

		/**
		 * The fonts in use this run, null until first requested; nothing clears them, so a changed
		 * font file waits for the next start.
		 */
		private static Font _user;
		private static Font _chat;

		private static File fontFolder() {
			// Resolves to "res/fonts/" relative to the working folder.
			return new File(Pth.res() + "fonts/");
		}

		public static File peekUserFontFile() {
			return new File(fontFolder(), "user.ttf");
		}

		public static File peekChatFontFile() {
			return new File(fontFolder(), "chat.ttf");
		}

		/**
		 * A marker file beside the font asks for that font to be deleted at the next load;
		 * loadOverride carries it out.
		 */
		public static File peekRemoveUserFontMarker() {
			return new File(fontFolder(), "user.ttf.remove");
		}

		public static File peekRemoveChatFontMarker() {
			return new File(fontFolder(), "chat.ttf.remove");
		}

		/**
		 * Copies a TrueType font to be the user font from the next start on.
		 */
		public static void replaceUserFont(File asset) throws UserVisibleException {
			install(asset, peekUserFontFile(), peekRemoveUserFontMarker());
		}

		public static void replaceChatFont(File asset) throws UserVisibleException {
			install(asset, peekChatFontFile(), peekRemoveChatFontMarker());
		}

		private static void install(File asset, File target, File marker) throws UserVisibleException {
			try {
				// Parsing first proves the asset is a readable TrueType font, so a bad file throws
				// before anything on disk changes; the parsed font itself is discarded.
				Font.createFont(Font.TRUETYPE_FONT, asset);
				// The folder may not exist yet; when it does, mkdirs changes nothing.
				fontFolder().mkdirs();
				Files.copy(asset.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				// Drops any pending removal marker, so a font installed after a removal request is
				// kept at the next start instead of deleted.
				Files.deleteIfExists(marker.toPath());
			} catch (FontFormatException | IOException e) {
				// Parse and copy failures both reach the user naming the asset's file.
				throw new UserVisibleException("Failed to use font: " + asset.getName(), e);
			}
		}

		/**
		 * The font of the file, unless a marker asks to remove it: then both go.
		 */
		private static Font loadOverride(File file, File marker) {
			// The marker wins over the file: both are deleted and null sends the caller to its
			// default, which is how a removal requested during a run is carried out at the next
			// start.
			if (marker.exists()) {
				file.delete();
				marker.delete();
				return null;
			}
			// No override installed, or something other than a regular file in its place.
			if (!file.isFile())
				return null;
			try {
				return Font.createFont(Font.TRUETYPE_FONT, file);
			} catch (Exception e) {
				// A file that fails to load is logged and treated as absent, so the caller falls
				// back to the default font.
				lg.warn("Failed to load font: " + file, e);
				return null;
			}
		}

		/**
		 * Synchronized on F's class lock, so threads asking at once load the file a single time;
		 * chat() holds the same lock.
		 */
		private static synchronized Font base() {
			if (null == _user) {
				Font f = loadOverride(peekUserFontFile(), peekRemoveUserFontMarker());
				// A created font is one point high, so it is derived to 12 points; without an
				// override the SansSerif logical family at 12 is used.
				_user = null == f ? new Font(FAMILY, Font.PLAIN, (int) DEFAULT_SIZE) : f.deriveFont(DEFAULT_SIZE);
			}
			return _user;
		}

		public static Font common() {
			return base();
		}

		public static Font common(float size) {
			// Each call derives a new Font from the cached base, keeping the base family.
			return base().deriveFont(size);
		}

		public static Font common(int style, float size) {
			return base().deriveFont(style, size);
		}

		public static synchronized Font chat() {
			if (null == _chat) {
				Font f = loadOverride(peekChatFontFile(), peekRemoveChatFontMarker());
				// Without a chat file it falls back to the user font at 13 points, so a custom
				// user font also becomes the chat font; calling common() here while holding the
				// lock is fine since Java locks are reentrant.
				_chat = null == f ? common(13f) : f.deriveFont(13f);
			}
			return _chat;
		}

		public static Font menu(float size) {
			return common(Font.BOLD, size);
		}

		public static Font attack() {
			return common(Font.BOLD, 14f);
		}

		public static Font decisionSmall() {
			return common(Font.BOLD, 11f);
		}

		public static int getReticleMinSize() {
			return 10;
		}

		public static Font reticle(int size) {
			return common(Font.BOLD, size);
		}

		public static <J extends JComponent> J goBold(J c) {
			// Only the style changes; the component's family and size are kept, and the component
			// is returned for chaining.
			c.setFont(c.getFont().deriveFont(Font.BOLD));
			return c;
		}

		public static <J extends JComponent> J goItalic(J c) {
			c.setFont(c.getFont().deriveFont(Font.ITALIC));
			return c;
		}

		public static <J extends JComponent> J goPlain(J c) {
			c.setFont(c.getFont().deriveFont(Font.PLAIN));
			return c;
		}

		public static <J extends JComponent> J increase(J c, float delta) {
			// Adds delta points with no lower bound, so a negative delta can go below the 6-point
			// floor reduce keeps.
			c.setFont(c.getFont().deriveFont(c.getFont().getSize2D() + delta));
			return c;
		}

		/**
		 * Smaller by delta points; deltas below one scale instead (0.8 gives 80 %).
		 */
		public static <J extends JComponent> J reduce(J c, float delta) {
			float size = c.getFont().getSize2D();
			// Deltas under one, including zero and negatives, multiply instead of subtract: at 12
			// points, 2 gives 10, 0.8 gives 9.6, and 0 gives 0.
			size = delta < 1f ? size * delta : size - delta;
			// The 6-point floor catches the zero and very small cases above, so 0 ends at 6.
			c.setFont(c.getFont().deriveFont(Math.max(6f, size)));
			return c;
		}
	}

	// ========================================================================

	public static class Brdr {
		public static Border padded(int pad) {
			// The same padding on all four sides.
			return padded(pad, pad, pad, pad);
		}

		public static Border padded(int top, int left, int bottom, int right) {
			return BorderFactory.createEmptyBorder(top, left, bottom, right);
		}

		public static Border outline() {
			return BorderFactory.createLineBorder(Color.GRAY);
		}

		public static Border outlineAlpha() {
			return BorderFactory.createLineBorder(new Color(0, 0, 0, 80));
		}

		public static Border titled(String title) {
			return BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY), title);
		}

		public static Border tabContent() {
			return padded(4);
		}

		public static Border decisionPad() {
			return padded(4, 8, 4, 8);
		}

		public static <J extends JComponent> J any(J c, Border border) {
			// Returns the component so a border can be set inline while building.
			c.setBorder(border);
			return c;
		}
	}

	// ========================================================================

	public static class Icn {
		public static ImageIcon action() {
			// Each icon is fetched by name from LAF.Icons on every call.
			return LAF.Icons.png("action");
		}

		public static ImageIcon d20x24() {
			return LAF.Icons.png("d20x24");
		}

		public static ImageIcon sync() {
			return LAF.Icons.png("sync");
		}

		public static ImageIcon fullLogo() {
			return LAF.Icons.png("fullLogo");
		}

		public static Image info() {
			return LAF.Icons.png("info").getImage();
		}
	}

	public static class Frmt {
		/**
		 * Signed, e.g. "+2", "0", "-1".
		 */
		public static String plusMinus(int value) {
			// Zero and negatives use Integer.toString as is, so only positives get a sign added.
			return value > 0 ? "+" + value : Integer.toString(value);
		}

		public static String formatPlusMinus(int value) {
			return plusMinus(value);
		}
	}

	public static class Game {
		public static String formatMod(int mod) {
			return Frmt.plusMinus(mod);
		}
	}

	public static class FX {
		/**
		 * The message in white on a translucent dark box in the middle of the bounds.
		 */
		public static void paintMessageOverAlpha(Graphics2D g2, String msg, Rectangle bounds, int size) {
			Font old = g2.getFont();
			// Sizes below 6 are raised to 6.
			Font f = F.common(Font.BOLD, Math.max(6, size));
			g2.setFont(f);
			FontMetrics fm = g2.getFontMetrics();
			// The box is the text width plus 3 pixels each side and the font height plus 2. A
			// 100-pixel string with ascent 13 and descent 3, in bounds 300 by 50 at the origin,
			// gives a 106 by 18 box at x 97, y 16.
			int w = fm.stringWidth(msg) + 6;
			int h = fm.getAscent() + fm.getDescent() + 2;
			int x = bounds.x + (bounds.width - w) / 2;
			int y = bounds.y + (bounds.height - h) / 2;
			// Antialiasing and the last colour stay set on g2 afterwards; only the font is put
			// back at the end.
			AA(g2);
			g2.setColor(new Color(0, 0, 0, 140));
			g2.fillRoundRect(x, y, w, h, 6, 6);
			g2.setColor(Color.WHITE);
			// The baseline sits one pixel below the box top plus the ascent, with the text 3
			// pixels in from the left edge.
			g2.drawString(msg, x + 3, y + 1 + fm.getAscent());
			g2.setFont(old);
		}

		public static Stroke strokeDashed(int width) {
			// Widths below 1 become 1, and the dash and gap scale with the width: width 2 gives 6
			// on and 4 off, width 0 gives 3 on and 2 off.
			float w = Math.max(1, width);
			return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, new float[] { 3 * w, 2 * w }, 0f);
		}
	}

	// ========================================================================

	public static class L {
		/**
		 * Size used by the labelCommon variants that take no size.
		 */
		public static final int ffCOMMON = 12;

		public static JLabel label(String text, int alignment, Font font) {
			JLabel label = new JLabel(text, alignment);
			label.setFont(font);
			return label;
		}

		public static JLabel label(String text, Color fg) {
			// Right-aligned at the common size, then given the foreground colour.
			JLabel label = labelCommon(text, SwingConstants.RIGHT, ffCOMMON);
			label.setForeground(fg);
			return label;
		}

		public static JLabel labelCommon(String text) {
			return labelCommon(text, SwingConstants.CENTER, ffCOMMON);
		}

		public static JLabel labelCommon(String text, int size) {
			return labelCommon(text, SwingConstants.CENTER, size);
		}

		public static JLabel labelCommon(String text, int alignment, int size) {
			return label(text, alignment, F.common((float) size));
		}

		public static JLabel labelCommon_Left(String text) {
			return labelCommon(text, SwingConstants.LEFT, ffCOMMON);
		}

		public static JLabel labelCommonRight(String text) {
			return labelCommon(text, SwingConstants.RIGHT, ffCOMMON);
		}

		public static JLabel labelDecision(String text) {
			return label(text, SwingConstants.CENTER, F.common(Font.BOLD, 14f));
		}

		public static JLabel labelDecisionSmall(String text) {
			return label(text, SwingConstants.CENTER, F.decisionSmall());
		}

		public static JLabel labelColor(JLabel label, Color fg) {
			label.setForeground(fg);
			return label;
		}

		public static JLabel header(String text) {
			return header(text, LAF.Colors.TABLE_HEADER_BG);
		}

		/**
		 * A bold white title on a coloured bar.
		 */
		public static JLabel header(String text, Color bg) {
			JLabel label = label(text, SwingConstants.CENTER, F.common(Font.BOLD, 13f));
			// Opaque so the background colour is actually painted behind the text.
			label.setOpaque(true);
			label.setBackground(bg);
			// The text colour is picked from bg by LAF.Colors.contrast rather than fixed.
			label.setForeground(LAF.Colors.contrast(bg));
			label.setBorder(Brdr.padded(2, 4, 2, 4));
			return label;
		}

		public static JLabel shadedBox(String text, Color fg, Color bg) {
			JLabel label = labelCommon(text);
			label.setOpaque(true);
			label.setForeground(fg);
			label.setBackground(bg);
			// A grey outline outside, then 1 by 3 pixels of padding inside it.
			label.setBorder(BorderFactory.createCompoundBorder(Brdr.outline(), Brdr.padded(1, 3, 1, 3)));
			return label;
		}

		public static JLabel shadedBox_Default(String text) {
			return shadedBox(text, LAF.Colors.TABLE_HEADER_TEXT, LAF.Colors.TABLE_HEADER_BG);
		}

		public static JTextField creatureEditField(String text, int columns) {
			JTextField field = new JTextField(text, columns);
			field.setFont(F.common(14f));
			return field;
		}

		public static JLabel creature(Image img, Dimension size) {
			JLabel label = new JLabel(IconFactory.newImageIcon(img, size, OBS));
			// The label's preferred size is set to the requested size as well as the icon's.
			label.setPreferredSize(size);
			return label;
		}

		public static JComponent team(byte team, Dimension size) {
			JPanel swatch = new JPanel();
			swatch.setOpaque(true);
			// Team.color and Team.name fall back to Unknown for numbers out of range, so any byte
			// gets a swatch and a tooltip.
			swatch.setBackground(Team.color(team));
			swatch.setPreferredSize(size);
			swatch.setBorder(Brdr.outline());
			swatch.setToolTipText(Team.name(team));
			return swatch;
		}

		/**
		 * The program version, read from the start class.
		 */
		public static JLabel version() {
			String version;
			try {
				// read by name: the start class depends on the whole application
				version = String.valueOf(Class.forName("com.calsatro.d20.D20").getField("VERSION").get(null));
			} catch (Exception e) {
				lg.warn("No version found", e);
				// A missing class, a missing field or a failed read all show "?" instead of
				// failing the caller.
				version = "?";
			}
			JLabel label = labelCommon("Version " + version, 12);
			// Light grey meant for a black background.
			label.setForeground(C.onBlack());
			return label;
		}
	}

	// ========================================================================

	public static class T {
		public static final int DEFAULT_FONT_SIZE = 14;

		public static JTextField field(String text, int size) {
			// Zero columns lets the text length size the field.
			return field(text, size, 0);
		}

		public static JTextField field(String text, int size, int columns) {
			JTextField field = new JTextField(text, columns);
			field.setFont(F.common((float) size));
			return field;
		}

		/**
		 * A field whose input the document screens (e.g. numbers only).
		 */
		public static JTextField field(String text, Document document, int size, int columns) {
			JTextField field = new JTextField(document, text, columns);
			field.setFont(F.common((float) size));
			return field;
		}

		public static JTextField fieldAnyInt(String text, int size) {
			return numeric(text, size, 0, true);
		}

		public static JTextField fieldNonNegInt(String text, int size) {
			return numeric(text, size, 0, false);
		}

		public static JTextField fieldNonNegInt(String text, int size, int columns) {
			return numeric(text, size, columns, false);
		}

		/**
		 * A field that takes only whole numbers, negative ones if allowed. Without a column count
		 * it is as wide as its text, and an empty one as wide as two digits.
		 */
		private static JTextField numeric(String text, int size, int columns, boolean negative) {
			// Column rule: columns 0 with text "123" sizes to the text, columns 0 with empty or
			// null text gives 2 columns, and any non-zero count is used as given.
			JTextField field = new JTextField(new NumericDocument(0, negative, false), text, 0 == columns && (null == text || text.isEmpty()) ? 2 : columns);
			field.setFont(F.common((float) size));
			return field;
		}

		/**
		 * A small centred number field for up and down steps.
		 */
		public static JTextField tumbler() {
			JTextField field = fieldAnyInt("0", DEFAULT_FONT_SIZE);
			// fieldAnyInt left columns at 0 because "0" is not empty, so the width is fixed here
			// at 3 columns.
			field.setColumns(3);
			field.setHorizontalAlignment(JTextField.CENTER);
			return field;
		}

		public static JPasswordField pass(String text, int size) {
			JPasswordField field = new JPasswordField(text);
			field.setFont(F.common((float) size));
			return field;
		}

		/**
		 * Read-only wrapped text.
		 */
		public static JTextArea info(String text, int size) {
			JTextArea area = new JTextArea(text);
			area.setFont(F.common((float) size));
			area.setEditable(false);
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
			// Transparent and read-only so the text reads like a label on whatever lies beneath.
			area.setOpaque(false);
			return area;
		}

		public static JLabel labelCommon(String text, int size) {
			return L.labelCommon(text, size);
		}
	}

	// ========================================================================

	public static class Bttn {
		public static JCheckBox check(String text) {
			return LAF.Check.common(text);
		}

		public static JCheckBox check(Action action) {
			return LAF.Check.common(action);
		}

		public static JRadioButton radio(String text) {
			JRadioButton radio = new JRadioButton(text);
			// Transparent so the radio sits on its parent's background.
			radio.setOpaque(false);
			radio.setFont(F.common());
			return radio;
		}

		public static JRadioButton radio(Action action) {
			return LAF.Radio.common(action);
		}

		/**
		 * Takes away the button's border and background so only its text or icon shows.
		 */
		public static void strip(AbstractButton button) {
			button.setBorderPainted(false);
			button.setContentAreaFilled(false);
			button.setFocusPainted(false);
			// Zero margin so the text or icon sits right at the button's edges.
			button.setMargin(new Insets(0, 0, 0, 0));
		}
	}

	public static class Mn {
		public static JMenu menu(String text) {
			JMenu menu = new JMenu(text);
			menu.setFont(F.common());
			return menu;
		}

		public static JMenuItem menuItem(Action action) {
			JMenuItem item = new JMenuItem(action);
			item.setFont(F.common());
			return item;
		}

		public static JMenuItem menuItem(String text) {
			JMenuItem item = new JMenuItem(text);
			item.setFont(F.common());
			return item;
		}

		public static JMenuItem menuItem_Disabled(String text) {
			JMenuItem item = menuItem(text);
			// Built through menuItem so it keeps the common font, then greyed out.
			item.setEnabled(false);
			return item;
		}

		public static JCheckBoxMenuItem menuCheckBoxItem(Action action) {
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
			item.setFont(F.common());
			return item;
		}

		public static JCheckBoxMenuItem menuCheckBoxItem(Action action, ImageIcon icon) {
			JCheckBoxMenuItem item = menuCheckBoxItem(action);
			item.setIcon(icon);
			return item;
		}

		public static JPopupMenu popup() {
			return new JPopupMenu();
		}
	}

	public static class Tbl {
		public static MultiSortTable common() {
			return LAF.Table.common();
		}

		public static <T> TableCellEditor editorCombo(T[] items) {
			JComboBox<T> combo = new JComboBox<T>(items);
			combo.setFont(F.common());
			// DefaultCellEditor over the combo commits the picked item as the cell's value.
			return new DefaultCellEditor(combo);
		}
	}

	// ========================================================================

	public static class Pnl {
		public static JPanel labeled(String label, JComponent content) {
			return labeled(L.labelCommonRight(label), content);
		}

		public static JPanel labeled(JComponent label, JComponent content) {
			JPanel area = LAF.Area.clear(new BorderLayout(4, 0));
			// The label takes its preferred width on the west and the content fills the rest, 4
			// pixels apart.
			area.add(label, BorderLayout.WEST);
			area.add(content, BorderLayout.CENTER);
			return area;
		}

		public static LabeledPanel labeled(String[] labels, JComponent[] contents) {
			return labeled(labels, contents, 2);
		}

		public static LabeledPanel labeled(String[] labels, JComponent[] contents, int hgap) {
			JComponent[] wests = new JComponent[labels.length];
			for (int i = 0; i < labels.length; i++)
				wests[i] = L.labelCommonRight(labels[i]);
			return labeled(wests, contents, hgap);
		}

		public static LabeledPanel labeled(JComponent[] labels, JComponent[] contents) {
			return labeled(labels, contents, 2);
		}

		/**
		 * A form: each label beside its content, the labels in one column of equal width, hgap
		 * between them. A strut for a label lets its content take the whole row.
		 */
		public static LabeledPanel labeled(JComponent[] labels, JComponent[] contents, int hgap) {
			return new LabeledPanel(labels, contents, hgap);
		}

		/**
		 * With fill unset the contents keep their preferred widths.
		 */
		public static LabeledPanel labeled(JComponent[] labels, JComponent[] contents, boolean fill) {
			// With fill set this is the plain form with a gap of 2.
			if (fill)
				return labeled(labels, contents, 2);
			JComponent[] hugged = new JComponent[contents.length];
			for (int i = 0; i < contents.length; i++)
				hugged[i] = LAF.Area.Hugging.left(contents[i]);
			return labeled(labels, hugged, 2);
		}

		public static JPanel labeledAbove(JComponent label, JComponent content) {
			JPanel area = LAF.Area.clear(new BorderLayout(0, 2));
			area.add(label, BorderLayout.NORTH);
			area.add(content, BorderLayout.CENTER);
			return area;
		}

		/**
		 * The lead component on the left, the others in a row on the right, gap apart.
		 */
		public static JPanel stackRight(JComponent lead, JComponent[] others, int gap) {
			// The others are right-aligned in one row, gap apart horizontally, with no vertical
			// gap.
			JPanel row = LAF.Area.clear(new FlowLayout(FlowLayout.RIGHT, gap, 0));
			for (JComponent c : others)
				row.add(c);
			JPanel area = LAF.Area.clear(new BorderLayout(gap, 0));
			area.add(lead, BorderLayout.WEST);
			area.add(row, BorderLayout.EAST);
			return area;
		}

		/**
		 * Content that slides sideways with arrow buttons when it is wider than its space.
		 */
		public static SlidingPanel adjustable(JComponent content) {
			return new SlidingPanel(content);
		}

		public static SlidingPanel adjustable(JComponent content, SlidingPanel.TabButtonz buttons) {
			return new SlidingPanel(content, buttons);
		}

		public static class Decision {
			/**
			 * A small decision body, padded, that grows with its content.
			 */
			public static JComponent expanderSmall(JComponent content) {
				JPanel area = LAF.Area.clear();
				area.add(content, BorderLayout.CENTER);
				// Decision padding is 4 pixels above and below and 8 at the sides.
				area.setBorder(Brdr.decisionPad());
				return area;
			}
		}
	}

	// ========================================================================

	public static class Spcl {
		public static BlockerView blocker(JComponent content) {
			return LAF.Area.blocker(content);
		}

		public static <T> JComboBox<T> combo() {
			JComboBox<T> combo = new JComboBox<T>();
			combo.setFont(F.common());
			return combo;
		}

		public static <T> JComboBox<T> combo(T[] items) {
			JComboBox<T> combo = new JComboBox<T>(items);
			combo.setFont(F.common());
			return combo;
		}

		public static <T> JComboBox<T> combo(Vector<T> items) {
			JComboBox<T> combo = new JComboBox<T>(items);
			combo.setFont(F.common());
			return combo;
		}

		public static JComboBox<String> comboAlign() {
			// A clone so the combo's model never shares the ALIGNMENT array.
			return combo(Team.ALIGNMENT.clone());
		}

		/**
		 * The team names; the selected index is the team number.
		 */
		public static JComboBox<String> comboTeam() {
			String[] names = new String[Team.numTeams()];
			// Built in TEAMS order, so index i of the combo is team number i.
			for (int i = 0; i < names.length; i++)
				names[i] = Team.TEAMS[i].getName();
			return combo(names);
		}

		public static <T> JList<T> list() {
			JList<T> list = new JList<T>();
			list.setFont(F.common());
			return list;
		}

		public static <T> JList<T> list(T[] items) {
			JList<T> list = new JList<T>(items);
			list.setFont(F.common());
			return list;
		}

		public static JScrollPane sPane(Component view) {
			return LAF.Area.sPane(view);
		}

		public static JScrollPane sPane(Component view, int vsbPolicy, int hsbPolicy) {
			return LAF.Area.sPane(view, vsbPolicy, hsbPolicy);
		}

		public static JSplitPane split(boolean vertical, JComponent first, JComponent second) {
			return LAF.Area.split(vertical, first, second);
		}

		public static JSlider slider() {
			JSlider slider = new JSlider();
			slider.setOpaque(false);
			return slider;
		}

		/**
		 * The mouse wheel over the area moves the slider one step per notch.
		 */
		public static void useMouseWheelOnSlider(JComponent area, final JSlider slider) {
			area.addMouseWheelListener(new MouseWheelListener() {
				@Override
				public void mouseWheelMoved(MouseWheelEvent mwe) {
					// A disabled slider ignores the wheel. Rotation is negative when the wheel
					// rolls away from the user, so rolling away raises the value, and the slider
					// keeps the result within its range.
					if (slider.isEnabled())
						slider.setValue(slider.getValue() - mwe.getWheelRotation());
				}
			});
		}

		public static JTabbedPane tabs() {
			JTabbedPane tabs = new JTabbedPane();
			tabs.setFont(F.common());
			return tabs;
		}

		/**
		 * The content under a title bar in the given colours.
		 */
		public static JComponent areaTitled(String title, JComponent content, Color fg, Color bg) {
			JLabel label = L.label(title, SwingConstants.LEFT, F.common(Font.BOLD, 12f));
			label.setOpaque(true);
			label.setForeground(fg);
			label.setBackground(bg);
			// Padding of 1 by 4 pixels inside the coloured title bar.
			label.setBorder(Brdr.padded(1, 4, 1, 4));
			JPanel area = LAF.Area.clear();
			area.add(label, BorderLayout.NORTH);
			area.add(content, BorderLayout.CENTER);
			area.setBorder(Brdr.outline());
			return area;
		}
	}

	// ========================================================================

	public static class Dlg {
		/**
		 * Added below a message by appendContactSupport and showErrorContactSupport.
		 */
		private static final String CONTACT_SUPPORT = "If this keeps happening, please contact Support and include the log file.";

		/**
		 * Shows the file choosers of the running app; installed by the app when it starts.
		 */
		public interface FileChooser<A> {
			File[] show(A app, Component source, String suggestedFilename, String extension, String initialPathKey,
					String approveButtonText, boolean isOpenMode, boolean multiFile, FileFilterForExtension filter) throws UserCancelledException;
		}

		/**
		 * One chooser for the whole program, used by every chooseFiles call; null until an app
		 * installs one, and a later install replaces the earlier.
		 */
		private static FileChooser<Object> _fileChooser = null;

		@SuppressWarnings("unchecked")
		public static <A> void installFileChooser(Class<A> appType, FileChooser<? super A> chooser) {
			final FileChooser<A> typed = (FileChooser<A>) chooser;
			// The adapter casts each app argument to appType before calling the chooser, so an app
			// of another type throws ClassCastException here instead of reaching the chooser.
			_fileChooser = (app, source, name, ext, key, approve, open, multi, filter) -> typed.show(appType.cast(app), source, name, ext, key, approve, open, multi, filter);
		}

		public static String appendContactSupport(String msg) {
			// A blank line separates the message from the support advice.
			return msg + "\n\n" + CONTACT_SUPPORT;
		}

		/**
		 * A message that wraps over several lines.
		 */
		public static JComponent label(String msg) {
			JTextArea text = T.info(msg, 14);
			// Columns follow the message length, kept between 10 and 50: null or "Saved" gives 10,
			// a 30-character message 30, a 200-character one 50; longer text wraps at that width.
			text.setColumns(Math.min(50, Math.max(10, null == msg ? 10 : msg.length())));
			// Not focusable, so keyboard focus goes to the dialog's buttons.
			text.setFocusable(false);
			return text;
		}

		public static void showInfo(Component anchor, String msg) {
			message(anchor, msg, "Information", JOptionPane.INFORMATION_MESSAGE);
		}

		public static void showError(Component anchor, String msg) {
			message(anchor, msg, "Error", JOptionPane.ERROR_MESSAGE);
		}

		/**
		 * A user-visible problem shows its own message; anything else is logged too.
		 */
		public static void showError(Component anchor, Throwable t) {
			if (t instanceof UserVisibleException) {
				// A user-visible problem is logged only at info and shown as its own message
				// alone; anything else is logged as an error and shown under "Unexpected error".
				lg.info("User visible error: " + t.getMessage(), t);
				showError(anchor, t.getMessage());
			} else {
				showError(anchor, "Unexpected error", t);
			}
		}

		public static void showError(Component anchor, String msg, Throwable t) {
			lg.error(msg, t);
			// A null message becomes "Error".
			StringBuilder txt = new StringBuilder(null == msg ? "Error" : msg);
			// The cause's message is added under a blank line unless it is null or equal to msg:
			// "Save failed" with cause "Disk full" shows both, a cause reading "Save failed" shows
			// it once.
			if (null != t && null != t.getMessage() && !t.getMessage().equals(msg))
				txt.append("\n\n").append(t.getMessage());
			showError(anchor, txt.toString());
		}

		public static void showErrorContactSupport(Component anchor, String msg) {
			showError(anchor, appendContactSupport(msg));
		}

		/**
		 * Logs under the source class and shows the message without blocking, closing it after
		 * the given milliseconds.
		 */
		public static void showError(final String msg, final int millis, Throwable t, Class<?> source, Object app) {
			// A null source logs under D20LF itself.
			Logger.getLogger(null == source ? D20LF.class : source).error(msg, t);
			final String txt = null == t || null == t.getMessage() ? msg : msg + "\n\n" + t.getMessage();
			// Posted for later, so this returns at once from any thread and never waits for the
			// user.
			SwingSafe.runLater(new SafeRunnable("D20LF.Dlg.showError") {
				@Override
				protected void safeRun() {
					JOptionPane pane = new JOptionPane(label(txt), JOptionPane.ERROR_MESSAGE);
					// The parent is the window focused when the dialog is built, and may be null.
					final JDialog dlg = pane.createDialog(activeWindow(), "Error");
					// Non-modal, so the program keeps running while it shows; the timer disposes
					// it after millis, at least 1, whether or not the user has closed it.
					dlg.setModal(false);
					Timer timer = new Timer(Math.max(1, millis), ae -> dlg.dispose());
					timer.setRepeats(false);
					timer.start();
					dlg.setVisible(true);
				}
			});
		}

		public static boolean showConfirmation(Component anchor, final String msg) {
			final Component parent = anchor;
			// A one-element array lets the lambda hand back the answer; it stays false if the
			// dialog fails, and closing the window gives no YES, so both count as No.
			final boolean[] yes = { false };
			onEventThread(() -> yes[0] = JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(parent, label(msg), "Confirm", JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE));
			return yes[0];
		}

		/**
		 * Asks for a line of text, starting from the initial one. Cancel throws.
		 */
		public static String showPromptForText(Component anchor, final String msg, String initial, int columns) throws UserCancelledException {
			final JTextField field = new JTextField(null == initial ? "" : initial, Math.max(1, columns));
			field.setFont(F.common(14f));
			// The initial text is selected, so typing replaces it.
			field.selectAll();
			final Component parent = anchor;
			// Starts as cancel, so a dialog that fails to run counts as cancelled.
			final int[] result = { JOptionPane.CANCEL_OPTION };
			onEventThread(() -> {
				JOptionPane pane = new JOptionPane(new Object[] { label(msg), field }, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
				JDialog dlg = pane.createDialog(parent, "Input");
				// Enter in the field sets the pane's value to OK, which closes the dialog as the
				// OK button would.
				field.addActionListener(ae -> {
					pane.setValue(JOptionPane.OK_OPTION);
				});
				// Focus goes to the field each time the dialog gains focus, so the user can type
				// at once.
				dlg.addWindowFocusListener(new java.awt.event.WindowAdapter() {
					@Override
					public void windowGainedFocus(java.awt.event.WindowEvent we) {
						field.requestFocusInWindow();
					}
				});
				// Blocks here until the dialog closes, then frees it.
				dlg.setVisible(true);
				dlg.dispose();
				Object value = pane.getValue();
				// A pressed button leaves an Integer; closing the window does not leave OK, so
				// only the OK button or Enter passes the check below.
				if (value instanceof Integer)
					result[0] = (Integer) value;
			});
			if (result[0] != JOptionPane.OK_OPTION)
				throw new UserCancelledException("Prompt cancelled: " + msg);
			// The text may be empty; only cancelling throws.
			return field.getText();
		}

		/**
		 * The image on the system clipboard, or the first image file copied there.
		 */
		public static Image chooseImageOnClipboard() throws UserVisibleException {
			try {
				Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
				Transferable content = clip.getContents(null);
				if (null != content) {
					// A direct image wins over a file list when the clipboard offers both.
					if (content.isDataFlavorSupported(DataFlavor.imageFlavor)) {
						Image img = (Image) content.getTransferData(DataFlavor.imageFlavor);
						if (null != img)
							return img;
					}
					if (content.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
						List<?> files = (List<?>) content.getTransferData(DataFlavor.javaFileListFlavor);
						// Files are tried in order: names without an image extension and files
						// ImageIO cannot read are skipped, and the first readable image is
						// returned.
						for (Object o : files) {
							File file = (File) o;
							if (new ImageFilenameFilter().accept(file.getParentFile(), file.getName())) {
								Image img = ImageIO.read(file);
								if (null != img)
									return img;
							}
						}
					}
				}
			} catch (Exception e) {
				// Any clipboard or read failure, including an unavailable clipboard or an
				// unexpected data type, becomes one user-visible error.
				throw new UserVisibleException("Failed to read the clipboard.", e);
			}
			// Reached when the clipboard is empty or holds no usable image.
			throw new UserVisibleException("There is no image on the clipboard. Copy an image and try again.");
		}

		// ---------------------------------------------------------------- files

		public static File showFileOpen(Object app, Component source, String pathKey, String extension, String approveText) throws UserCancelledException {
			return showFileOpen(app, source, pathKey, extension, approveText, null);
		}

		public static File showFileOpen(Object app, Component source, String pathKey, String extension, String approveText, FileFilterForExtension filter)
				throws UserCancelledException {
			// Single-file open, so the only chosen file is returned.
			return chooseFiles(app, source, null, extension, pathKey, approveText, true, false, filter)[0];
		}

		public static File[] showFileMultiOpen(Object app, Component source, String pathKey, String extension, String approveText) throws UserCancelledException {
			return showFileMultiOpen(app, source, pathKey, extension, approveText, null);
		}

		public static File[] showFileMultiOpen(Object app, Component source, String pathKey, String extension, String approveText, FileFilterForExtension filter)
				throws UserCancelledException {
			return chooseFiles(app, source, null, extension, pathKey, approveText, true, true, filter);
		}

		public static File showFileSave(Object app, Component source, String suggestedFilename, String pathKey, String extension, String approveText,
				FileFilterForExtension filter) throws UserCancelledException {
			// Save mode with a single file.
			return chooseFiles(app, source, suggestedFilename, extension, pathKey, approveText, false, false, filter)[0];
		}

		private static File[] chooseFiles(Object app, Component source, String suggested, String extension, String pathKey, String approveText,
				boolean open, boolean multi, FileFilterForExtension filter) throws UserCancelledException {
			FileChooser<Object> chooser = _fileChooser;
			// The installed chooser is used only when an app is also given; a null app always gets
			// the plain chooser.
			if (null != chooser && null != app)
				return chooser.show(app, source, suggested, extension, pathKey, approveText, open, multi, filter);
			return plainChooser(source, suggested, extension, approveText, open, multi, filter);
		}

		/**
		 * A plain Swing file chooser, for when no app has installed its own.
		 */
		private static File[] plainChooser(Component source, String suggested, String extension, String approveText, boolean open, boolean multi,
				FileFilterForExtension filter) throws UserCancelledException {
			final JFileChooser chooser = new JFileChooser();
			if (null != approveText)
				chooser.setApproveButtonText(approveText);
			if (null != filter)
				chooser.setFileFilter(filter);
			if (null != suggested)
				chooser.setSelectedFile(new File(null == extension ? suggested : suggested + '.' + extension));
			// Several files can be picked only when opening.
			chooser.setMultiSelectionEnabled(open && multi);
			final int[] result = { JFileChooser.CANCEL_OPTION };
			// Runs on the event thread and blocks the caller until the user chooses.
			onEventThread(() -> result[0] = open ? chooser.showOpenDialog(source) : chooser.showSaveDialog(source));
			// Anything but approve, whether cancel, a closed window or an error, throws.
			if (result[0] != JFileChooser.APPROVE_OPTION)
				throw new UserCancelledException("File choice cancelled");
			File[] files = open && multi ? chooser.getSelectedFiles() : new File[] { chooser.getSelectedFile() };
			// In save mode a name lacking the extension gets it, compared without case: "notes"
			// becomes "notes.txt", "Notes.TXT" is kept.
			if (!open && null != extension && !files[0].getName().toLowerCase(Locale.ROOT).endsWith('.' + extension.toLowerCase(Locale.ROOT)))
				files[0] = new File(files[0].getParentFile(), files[0].getName() + '.' + extension);
			return files;
		}

		// ---------------------------------------------------------------- plumbing

		private static void message(Component anchor, final String msg, final String title, final int type) {
			final Component parent = anchor;
			// Blocks until the message is dismissed.
			onEventThread(() -> JOptionPane.showMessageDialog(parent, label(msg), title, type));
		}

		private static void onEventThread(Runnable logic) {
			// Already on the event thread the logic runs directly, since invokeAndWait throws an
			// Error when called from that thread.
			if (SwingUtilities.isEventDispatchThread()) {
				logic.run();
				return;
			}
			try {
				SwingUtilities.invokeAndWait(logic);
			} catch (Exception e) {
				// Failures are logged and swallowed, so callers fall back to whatever default
				// their result holder started with.
				lg.error("Dialog failed", e);
			}
		}

		private static Window activeWindow() {
			// Null when no window of this program is active.
			return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		}

		// ---------------------------------------------------------------- dialogs

		/**
		 * An error message in its own window, with room for more below it.
		 */
		public static class ErrorDialog extends D20OKReadyPanel {
			public ErrorDialog(String message) {
				setLayout(new BorderLayout(0, 4));
				setBorder(Brdr.padded(8));
				// The look and feel's standard error icon, aligned to the top so it stays beside
				// the first line.
				JLabel icon = new JLabel(javax.swing.UIManager.getIcon("OptionPane.errorIcon"));
				icon.setVerticalAlignment(SwingConstants.TOP);
				add(icon, BorderLayout.WEST);
				add(label(message), BorderLayout.CENTER);
				setModal(true);
			}

			@Override
			public String getTitle() {
				return "Error";
			}
		}

		/**
		 * Lets the user pick a font family, style and size; OK calls jOkActionPerformed.
		 */
		public static class FontChooserDialog extends JDialog {
			private static final String[] STYLES = { "Plain", "Bold", "Italic", "Bold Italic" };
			/**
			 * Sizes offered in points.
			 */
			private static final Integer[] SIZES = { 8, 9, 10, 11, 12, 13, 14, 16, 18, 20, 24, 28, 32, 36 };

			/**
			 * Read by the caller after the dialog hides: true after OK, false after Cancel;
			 * closing the window leaves it unchanged.
			 */
			protected boolean ok = false;

			private final JList<String> _families;
			private final JList<String> _styles;
			private final JList<Integer> _sizes;
			private final JLabel _preview = new JLabel("AaBbCc 123 The quick brown fox", SwingConstants.CENTER);

			public FontChooserDialog(String title) {
				// No owner and application modal, so setVisible(true) blocks the caller until OK
				// or Cancel hides the dialog.
				super((Window) null, title, ModalityType.APPLICATION_MODAL);
				_families = new JList<String>(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
				_styles = new JList<String>(STYLES);
				_sizes = new JList<Integer>(SIZES);
				for (JList<?> list : new JList<?>[] { _families, _styles, _sizes }) {
					list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
					// Any selection change in any of the three lists redraws the preview with the
					// font getCurrentFont builds.
					list.addListSelectionListener((ListSelectionEvent lse) -> _preview.setFont(getCurrentFont()));
				}
				Font current = F.common();
				_families.setSelectedValue(current.getFamily(), true);
				// STYLES is in the order of Font's style values, 0 plain, 1 bold, 2 italic and 3
				// both, so the style number is the list index.
				_styles.setSelectedIndex(current.getStyle());
				// A size not in SIZES, such as 15, leaves the list unselected and getCurrentFont
				// then uses the common font's size; a family that is not installed is handled the
				// same way.
				_sizes.setSelectedValue(current.getSize(), true);

				JPanel lists = new JPanel(new GridLayout(1, 3, 4, 0));
				lists.add(new JScrollPane(_families));
				lists.add(new JScrollPane(_styles));
				lists.add(new JScrollPane(_sizes));
				_preview.setPreferredSize(new Dimension(300, 60));

				JButton buttonOK = new JButton("OK");
				buttonOK.addActionListener(this::jOkActionPerformed);
				JButton buttonCancel = new JButton("Cancel");
				buttonCancel.addActionListener(ae -> {
					ok = false;
					setVisible(false);
				});
				JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
				buttons.add(buttonOK);
				buttons.add(buttonCancel);

				JPanel content = new JPanel(new BorderLayout(0, 6));
				content.setBorder(Brdr.padded(8));
				content.add(lists, BorderLayout.CENTER);
				content.add(_preview, BorderLayout.NORTH);
				content.add(buttons, BorderLayout.SOUTH);
				setContentPane(content);
				// Enter anywhere in the dialog presses OK.
				getRootPane().setDefaultButton(buttonOK);
				setSize(520, 360);
				setLocationRelativeTo(null);
			}

			public Font getCurrentFont() {
				String family = null == _families.getSelectedValue() ? F.common().getFamily() : _families.getSelectedValue();
				// No selected style gives plain.
				int style = Math.max(0, _styles.getSelectedIndex());
				Integer size = null == _sizes.getSelectedValue() ? F.common().getSize() : _sizes.getSelectedValue();
				return new Font(family, style, size);
			}

			public void jOkActionPerformed(ActionEvent evt) {
				// Hiding the dialog ends the blocking setVisible call in the caller, which then
				// reads ok.
				ok = true;
				setVisible(false);
			}
		}
	}
}
