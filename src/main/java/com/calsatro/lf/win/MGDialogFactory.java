/*
 * Builds and shows Swing dialogs and message boxes owned by a caller's window or by a hidden frame
 * parked at a fixed offscreen point. Every showDialog variant builds the dialog through
 * buildDialog inside a ShowDialogLogic subclass, whose run() positions and then shows it on the
 * event dispatch thread. buildDialog defers setting the default button, escape button and focus
 * until the window first opens. The standalone message methods create their own owner frame and
 * dispose it when the dialog is done.
 */
package com.calsatro.lf.win;

import com.lorbenix.jadvanced.event.WindowMimicAdapter;
import com.lorbenix.jadvanced.window.WinImmobilizerAgent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class MGDialogFactory {
	private MGDialogFactory() {
	}
	
	public static JDialog buildDialog(Component owner, String title, boolean modal, Component content) {
		return buildDialog(owner, title, modal, true, content);
		
	}
	
	public static JDialog buildDialog(Component owner, String title, boolean modal, boolean resizable, Component content) {
		return buildDialog(owner, title, content, null, null, null, modal, resizable, null, true);
	}
	
	/**
	 * Positioning precedence: a non-null owner with hover set wins over center, and center wins
	 * over plain screen centering. The dialog is packed first so its size is known when it is
	 * placed.
	 */
	public static JDialog buildDialog(Component owner, String title, Component content, final JButton defaultButton, JButton cancelButton, JComponent initialFocus, boolean modal, boolean resizable, Point center, boolean hover) {
		final JDialog dlg;
		if(owner == null) {
			dlg = new JDialog();
			dlg.setTitle(title);
			dlg.setModal(modal);
		}
		else {
			// A Window owner is used directly; any other component is resolved to its enclosing
			// window. A component that is not yet in any window gives null here and reaches the
			// IllegalArgumentException below.
			Window windowOfOwner = owner instanceof Window ? (Window)owner : SwingUtilities.windowForComponent(owner);
			if(owner instanceof Frame || windowOfOwner instanceof Frame) {
				dlg = new JDialog((Frame)windowOfOwner, title, modal);
			}
			else if(owner instanceof Dialog ||windowOfOwner instanceof Dialog) {
				dlg = new JDialog((Dialog)windowOfOwner, title, modal);
			}
			else {
				throw new IllegalArgumentException("Source window owner must be a Frame or Dialog.");
			}
		}
		
		dlg.getContentPane().add(content);
		dlg.setResizable(resizable);
		dlg.pack();
		
		if(owner != null && hover) {
			MGWinUtil.centerWindowAbove(dlg, owner, true);
		}
		else if(center != null) {
			MGWinUtil.centerWindowAt(dlg, center, true);
		}
		else {
			MGWinUtil.centerWindow(dlg);
		}
		
		final JDialog dlgReference = dlg;
		// prepDialog runs on windowOpened rather than immediately because focus requests only take
		// effect once the dialog is displayable.
		dlg.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent evt) {
				prepDialog(dlgReference, defaultButton, cancelButton, initialFocus);
			}
		});
		return dlg;
	}
	
	/**
	 * Focus goes to initialFocus when given; otherwise to defaultButton; if both are null, focus
	 * is left alone.
	 */
	private static void prepDialog(JDialog dlg, JButton defaultButton, JButton cancelButton, JComponent initialFocus) {
		if(defaultButton != null)
			dlg.getRootPane().setDefaultButton(defaultButton);
		
		if(cancelButton != null)
			MGWinUtil.setEscapeButton(dlg, cancelButton);
		
		if(initialFocus == null) {
			if(defaultButton != null)
				defaultButton.requestFocus();
		}
		else{
			initialFocus.requestFocus();
		}
	}
	
	/**
	 * buildDialog already centered the dialog on screen, since ShowDialogLogic passes a null
	 * center and hover false; this override re-places it at center when run.
	 */
	public static JDialog showDialog(Component source, String title, Component content, JButton defaultButton, JButton cancelButton, JComponent initialFocus, boolean modal, boolean resizable, final Point center) {
		return showDialog(new ShowDialogLogic(source, title, content, defaultButton, cancelButton, initialFocus, modal, resizable) {
			protected void centerDialog() {
				MGWinUtil.centerWindowAt(_dlg, center, true);
			}
		});
	}
	
	public static JDialog showDialog(Component source, String title, Component content, JButton defaultButton, JButton cancelButton, JComponent initialFocus, boolean modal, boolean resizable, final boolean hover) {
		return showDialog(new ShowDialogLogic(source, title, content, defaultButton, cancelButton, initialFocus, modal, resizable) {
			protected void centerDialog() {
				if(hover && _source != null) {
					MGWinUtil.centerWindowAbove(_dlg, _source, true);
				}
				else {
					MGWinUtil.centerWindow(_dlg);
				}
			}
		});
	}
	
	public static JDialog showDialog(String title, Component content, JButton defaultButton, JButton cancelButton, JComponent initialFocus, boolean modal, boolean resizable) {
		// A new offscreen frame is the owner, so the dialog gets a real window parent even when
		// the caller has none. The showDialog override makes that frame visible before the dialog.
		return showDialog(new ShowDialogLogic(buildOffscreenFrame(title), title, content, defaultButton, cancelButton, initialFocus, modal, resizable) {
			protected void init() {
				_dlg.addWindowListener(new WindowMimicAdapter((Window)_source));
			}
		
			protected void centerDialog() {
				MGWinUtil.centerWindow(_dlg);
			}
		
			protected void showDialog() {
				_source.setVisible(true);
				super.showDialog();
			}
		});
	}
	
	/**
	 * If called off the EDT, invokeAndWait blocks until run() returns. For a modal dialog, that is
	 * after the dialog closes. The dialog is returned in every case, including when invokeAndWait
	 * throws.
	 */
	private static JDialog showDialog(ShowDialogLogic logic) {
		if(SwingUtilities.isEventDispatchThread()) {
			logic.run();
		}
		else {
			try {
				SwingUtilities.invokeAndWait(logic);
			}
			catch(Exception e) {
			}
		}
		return logic.getDialog();
	}
	
	/**
	 * The constructor builds the dialog on the caller's thread; only centering and showing go
	 * through run().
	 */
	private abstract static class ShowDialogLogic implements Runnable {
		protected JDialog _dlg;
		protected Component _source;
		
		private ShowDialogLogic(Component source, String title, Component content, JButton defaultButton, JButton cancelButton, JComponent initialFocus, boolean modal, boolean resizable) {
			_source = source;
			_dlg = buildDialog(source, title, content, defaultButton, cancelButton, initialFocus, modal, resizable, null, false);
			// init() runs at the end of the constructor, after _dlg and _source are set, so
			// overrides can use those two fields.
			init();
		}
		
		protected void init() {
		
		}
		
		protected abstract void centerDialog();
		
		protected void showDialog() {
			_dlg.setVisible(true);
		}
		
		public void run() {
			centerDialog();
			showDialog();
		}
		
		public JDialog getDialog() {
			return _dlg;
		}
	}
	
	/**
	 * Shared location given both to setLocation and to each WinImmobilizerAgent listener on the
	 * owner frames built here.
	 */
	private static final Point _OFFSCREEN_LOC = new Point(-1000, -1000);
	
	/**
	 * Static, so one icon applies to every later buildOffscreenFrame call; the standalone message
	 * methods use their own icon argument instead.
	 */
	private static Image _imgOffscreenFrame;
	
	public static void setOffscreenFrameIcon(Image image) {
		_imgOffscreenFrame = image;
	}
	
	public static JFrame buildOffscreenFrame(String title) {
		JFrame frame = new JFrame(title);
		frame.setLocation(_OFFSCREEN_LOC);
		frame.addComponentListener(new WinImmobilizerAgent(_OFFSCREEN_LOC));
		if(_imgOffscreenFrame != null) {
			frame.setIconImage(_imgOffscreenFrame);
		}
		return frame;
	}
	
	public static void showStandAloneMessageDialog(String title, String message) {
		// Defaults to WARNING_MESSAGE when no message type is given.
		showStandAloneMessageDialog(title, message, JOptionPane.WARNING_MESSAGE);
	}
	
	public static void showStandAloneMessageDialog(String title, String message, int messageType) {
		showStandAloneMessageDialog(title, message, messageType, null);
	}
	
	public static void showStandAloneMessageDialog(String title, String message, ImageIcon icon) {
		showStandAloneMessageDialog(title, message, JOptionPane.WARNING_MESSAGE, icon);
	}
	
	public static void showStandAloneMessageDialog(String title, String message, int messageType, ImageIcon icon) {
		final JFrame frame = new JFrame(title);
		frame.setLocation(_OFFSCREEN_LOC);
		frame.addComponentListener(new WinImmobilizerAgent(_OFFSCREEN_LOC));
		if(icon != null) {
			frame.setIconImage(icon.getImage());
		}
		// The frame is made visible before the option pane dialog is created, so the dialog has a
		// showing owner.
		frame.setVisible(true);
		
		JOptionPane opPane = new JOptionPane(message, messageType);
		JDialog dialog = opPane.createDialog(frame, title);
		MGWinUtil.centerWindow(dialog);
		final JDialog temp = dialog;
		// Queued before the blocking setVisible call, so it runs while the modal dialog is already
		// up, raising the frame and then the dialog above it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.toFront();
				temp.toFront();
			}
		});
		// JOptionPane.createDialog returns a modal dialog, so this blocks until it is dismissed;
		// only then is the frame disposed.
		dialog.setVisible(true);
		frame.dispose();
	}
	
	public static JFrame showStandAloneMessageDialog(String title, ImageIcon icon, Component content) {
		final JFrame frame = new JFrame(title);
		frame.setLocation(_OFFSCREEN_LOC);
		frame.addComponentListener(new WinImmobilizerAgent(_OFFSCREEN_LOC));
		if(icon != null) {
			frame.setIconImage(icon.getImage());
		}
		frame.setVisible(true);
		
		final JDialog dialog = new JDialog(frame, title);
		// DISPOSE_ON_CLOSE below makes closing fire windowClosed, which disposes the owner frame
		// with the dialog.
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent evt) {
				frame.dispose();
			}
		});
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.getRootPane().setLayout(new BorderLayout());
		dialog.getRootPane().add(content);
		dialog.pack();
		MGWinUtil.centerWindow(dialog);
		// The dialog is non-modal and is shown later on the EDT, so this method returns the frame
		// right away. The two queued runnables run in order: show first, then bring to front.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog.setVisible(true);
			}
		});
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.toFront();
				dialog.toFront();
			}
		});
		return frame;
	}
}
