/*
 * Groups look-and-feel helpers for the marketplace views as static nested classes: colors, fonts,
 * preconfigured labels, painted background areas, PNG icon loading and a timed blocking message.
 * The color and label factories build a new object on each call, so callers may modify them, while
 * the constant colors and the price label icons are shared. Icons are loaded as class resources
 * from an images folder beside this class, and a missing or empty image is replaced by a
 * transparent image of the expected size so callers always get an icon.
 */
package com.calsatro.d20.common.live.market;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.laf.SwingLibrary;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.ClearPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class MarketLAF {
	public static class Clr {
		/**
		 * Returns a new Color on each call, unlike the shared constants below.
		 */
		public static Color bg() {
			return new Color(0xFF, 0xF4, 0xCC);
		}

		public static Color slaveHeaderBG() {
			return new Color(0xDC, 0xD3, 0xB2);
		}

		public static final Color D20_AMBER = new Color(119, 17, 0);
		public static final Color D20_BLUE = new Color(36, 104, 161);
		public static final Color D20_GARNETT = new Color(126, 33, 15);

		/**
		 * Alpha 250 keeps the live bar gradient colors almost opaque.
		 */
		public static final Color LIVEBAR_BG_DARK = new Color(9, 42, 69, 250);
		public static final Color LIVEBAR_BG_LIGHT = new Color(11, 74, 122, 250);
	}


	public static class Fnt {
		public static Font normal() {
			return normal(12);
		}

		public static Font normal(int size) {
			return D20LF.F.common(size);
		}
	}

	public static class Lbl {
		public static JTextArea title() {
			// A JTextArea gives word wrapping that a JLabel lacks; making it non-editable and
			// non-opaque lets it read as a label over its parent.
			JTextArea lbl = new JTextArea();
			lbl.setRows(2);
			lbl.setColumns(15);
			lbl.setEditable(false);
			lbl.setLineWrap(true);
			lbl.setWrapStyleWord(true);
			lbl.setFont(Fnt.normal(22));
			lbl.setForeground(new Color(102, 0, 0));
			lbl.setOpaque(false);
			return lbl;
		}

		public static JLabel publisher() {
			JLabel lbl = new JLabel("", SwingConstants.LEFT);
			Font f = Fnt.normal(12);
			f = f.deriveFont(Font.ITALIC);
			lbl.setFont(f);
			lbl.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
			return lbl;
		}

		public static JLabel version() {
			JLabel lbl = new JLabel("", SwingConstants.CENTER);
			Font f = Fnt.normal(12);
			lbl.setFont(f);
			return lbl;
		}

		public final static class PriceLabel extends JLabel {
			/**
			 * Both icons are loaded once per class and shared by every price label; the disabled
			 * one is derived from the enabled icon.
			 */
			private static final ImageIcon ENABLED = Icon.png(Icon.D20PRO_COIN_SHADOW_20X20);
			private static final ImageIcon DISABLED = SwingLibrary.disabledIcon(ENABLED);

			public PriceLabel() {
				// Starts with dash placeholder text in white until setAvailable recolors it.
				super("----", ENABLED, SwingConstants.LEFT);
				Font f = Fnt.normal(18);
				f = f.deriveFont(Font.BOLD);
				setFont(f);
				setForeground(Color.WHITE);
			}

			public void setAvailable(boolean available) {
				// Swaps both the coin icon and the text color: amber when available, dark gray
				// otherwise.
				setIcon(available ? ENABLED : DISABLED);
				setForeground(available ? Clr.D20_AMBER : Color.DARK_GRAY);
			}
		}
	}


	public static class Area {
		public static BlockerView blocker(JComponent content) {
			// Every marketplace blocker is made animated here, so callers such as
			// BalancedImageArea get that behavior by default.
			BlockerView blocker = D20LF.Spcl.blocker(content);
			blocker.setAnimated(true);
			return blocker;
		}

		public static class GapArea extends JComponent {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				Dimension size = getSize();
				// Draws a 2-pixel horizontal line across the middle; a 30-pixel-high area gets it
				// at y 15 and 16.
				int atY = size.height / 2;
				g.setColor(new Color(0x07, 0x37, 0x63));
				g.fillRect(0, atY, size.width, 2);
			}
		}

		public static class BarGradientArea extends ClearPanel {
			@Override
			protected void paintComponent(Graphics g) {
				// Paints on a copy of the Graphics so setting the gradient paint does not leak
				// into the caller's context; the copy is disposed afterwards.
				Graphics2D g2d = (Graphics2D) g.create();
				int w = getWidth();
				// Horizontal gradient from the dark color at x 0 to the light one at the right
				// edge, spanning the full height.
				GradientPaint gp = new GradientPaint(0, 0, Clr.LIVEBAR_BG_DARK, w, 0, Clr.LIVEBAR_BG_LIGHT);
				g2d.setPaint(gp);
				g2d.fillRect(0, 0, w, getHeight());

				if (g2d != null)
					g2d.dispose();
			}
		}
	}


	public static URL pngURL(String name) {
		// Resolved relative to this class's package, so the name is looked up in an images folder
		// beside MarketLAF; getResource returns null when it is absent.
		return MarketLAF.class.getResource("images/" + name + ".png");
	}


	public static class Icon {

		public static final String D20PRO_COIN_SHADOW_20X20 = "d20pro-coin-shadow-20x20";

		public static ImageIcon png(String name) {
			// The 2x2 size is used only for the blank fallback when the image is missing.
			return png(name, new Dimension(2, 2));
		}

		public static ImageIcon png(String name, Dimension expectedSize) {
			URL systemResource = pngURL(name);
			ImageIcon icon = null;
			if (null != systemResource)
				icon = new ImageIcon(systemResource);
			// A missing resource or an image that fails to load both end here, and the fallback is
			// a blank ARGB image, so png never returns null; a missing resource is logged as null.
			if (null == icon || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
				LoggingManager.warn(MarketLAF.class, "No icon found: " + systemResource);
				icon = new ImageIcon(JAdvImageFactory.newImageARGB(expectedSize.width, expectedSize.height));
			}
			return icon;
		}

		public static ImageIcon coin() {
			return png(D20PRO_COIN_SHADOW_20X20);
		}
	}


	/**
	 * Shows msg on the given blocker while the worker thread runs; the constructor starts that
	 * thread, and its work is only a pause, so the message stays up as long as the pause lasts.
	 */
	public static class BlockingMessageLogic extends BlockerControl {

		public BlockingMessageLogic(String msg, BlockerView blocker) {
			super(BlockingMessageLogic.class.getName(), msg, blocker, false);
			startThread();
		}

		@Override
		protected void work() {
			SwingSafe.providePause(3000);
		}
	}
}
