/*
 * Runs a multi-page wizard inside a window. Visited pages are kept as a stack, and the last page
 * is the one shown. Each showPage rebuilds the Back/Cancel and Next/Finish buttons from the stack
 * as it stands. Next asks the current page for its successor: a different page is pushed, and the
 * same page starts a commit on a blocker thread. Back lets the page consume the cancel, otherwise
 * pops, and an emptied stack disposes the window. showPage and the button methods assume at least
 * one page has been added, which establishContent does.
 */
package com.calsatro.d20.laf.wizard;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.AutoLayeredPane;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGWinUtil;
import com.calsatro.lf.win.MGWindowReadyPanel;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public abstract class WizardWRP extends MGWindowReadyPanel {
	private static final Logger lg = Logger.getLogger( WizardWRP.class );

	/**
	 * Wraps _areaPage, so the blocker overlays exactly the area where page content is placed.
	 */
	private final BlockerView _blocker;
	/**
	 * The last element is the current page; Back removes it, and Next either adds to it or
	 * commits.
	 */
	private final LinkedList<WizardPage> _pages;
	private final JComponent _areaPage, _areaButtonPrev, _areaButtonNext;
	/**
	 * Replaced with fresh instances on every showPage, so any reference held elsewhere goes stale
	 * after navigation.
	 */
	private AbstractButton _buttonPrev, _buttonNext;
	private boolean _finished;

	/**
	 * Stays null until buildContentConsole runs, which is why showPage checks it before
	 * validating.
	 */
	private JComponent _areaButtons;
	private final AutoLayeredPane _area = new AutoLayeredPane();
	/**
	 * Set when Finish starts a commit and cleared only if that commit fails; while true, the X
	 * close shows a message instead of acting as Back.
	 */
	private boolean _isBusyCommitting;

	public WizardWRP() {
		this.setBackground( Color.BLUE );

		this._finished = false;
		this._pages = new LinkedList<WizardPage>();
		this._areaPage = LAF.Area.clear();
		this._blocker = LAF.Area.blocker( this._areaPage );
		this._areaButtonPrev = LAF.Area.clear();
		this._areaButtonNext = LAF.Area.clear();

		this.setLayout( new BorderLayout() );
		this.add( _blocker, BorderLayout.CENTER );

		this.setWindowXCloseAllowed( false );
		this._isBusyCommitting = false;

		super.setHovering( true );
	}

	/**
	 * Treats closing the window like clicking the prev button, unless a commit is in progress
	 */
	@Override
	protected final void handleIgnoredWindowsXClose() {
		lg.debug( "handleIgnoredWindowsXClose" );
		if( this._isBusyCommitting )
			D20LF.Dlg.showInfo( this._blocker, "You may not close the window while the Wizard is busy." );
		else
			this.doClickPrev();
	}

	public final boolean isFinished() {
		return this._finished;
	}

	protected final void establishContent() {
		this.addPage( buildFirstPage() );
	}

	public final void addPage( final WizardPage page ) {
		this._pages.add( page );
		showPage();
	}

	protected AbstractButton buildNavButton( Action action ) {
		return LAF.Button.alternateLarge( action );
	}

	public final void showPage() {
		// The stack cannot be empty here, because PrevAction only calls showPage after checking
		// that a page remains.
		final WizardPage page = this._pages.peekLast();

		// New actions are built each time because their labels are fixed in their constructors.
		// For example, a one-page stack gives "Cancel", and a two-page stack gives "Back".
		pokePrevButton( buildNavButton( new PrevAction() ) );
		pokeNextButton( buildNavButton( new NextAction() ) );
		PanelFactory.matchSize( new JComponent[] { this._buttonPrev, this._buttonNext } );
		if( null != _areaButtons )
			_areaButtons.validate();

		// Done before page.showPage, so any HUD the page installs afterwards is not wiped.
		pokeWestHUD( null );
		pokeEastHUD( null );

		this._areaPage.removeAll();
		this._areaPage.add( page.peekContent() );

		// Enter and Escape must be rebound because the buttons they pointed at were just replaced.
		updateHotkeys();

		this.invalidate();
		this.validate();
		this.repaint();

		page.showPage();
	}

	protected abstract WizardPage buildFirstPage();

	protected final WizardPage peekCurrentPage() {
		return this._pages.peekLast();
	}

	public final BlockerView blocker() {
		return this._blocker;
	}

	@Override
	protected final void recognizeWindowOpened( final WindowEvent we ) {
		// Calls to showPage made before the panel has a window bind nothing, so binding is retried
		// once the window opens.
		updateHotkeys();
	}

	private void updateHotkeys() {
		// Null while the panel is not yet inside a window; in that case nothing is bound.
		Window win = SwingUtilities.getWindowAncestor( this );
		if( null != win ) {
			MGWinUtil.setEscapeButton( win, this._buttonPrev );
			MGWinUtil.setEnterButton( win, this._buttonNext );
		}
	}

	@Override
	protected Component buildEnhancedWindowContent() {
		// This panel is nested in a coloured panel, then in a framed background with the button
		// console to the south.
		final JPanel areaContent = PanelFactory.newColorPanel( this.getBackground() );
		areaContent.setBorder( this.getBorderContent() );

		areaContent.add( this, BorderLayout.CENTER );

		final JPanel area = LAF.Area.Background.one();
		area.setLayout( new BorderLayout( 0, 4 ) );
		area.setBorder( this.getBorderWindow() );

		area.add( areaContent, BorderLayout.CENTER );
		area.add( buildContentConsole(), BorderLayout.SOUTH );

		return area;
	}

	private JComponent buildContentConsole() {
		_areaButtons = LAF.Area.clear( new FlowLayout( FlowLayout.CENTER, 4, 2 ) );
		_areaButtons.add( _areaButtonPrev );
		_areaButtons.add( _areaButtonNext );

		// The button row goes into the layered pane, whose west and east slots receive the HUDs
		// set by pokeWestHUD and pokeEastHUD.
		this._area.pokeChildren( _areaButtons );
		return this._area;
	}

	public void pokeWestHUD( JComponent hud ) {
		this._area.pokeWestHUD( hud );
		this._area.validate();
		this._area.repaint();
	}

	public void pokeEastHUD( JComponent hud ) {
		this._area.pokeEastHUD( hud );
		this._area.validate();
		this._area.repaint();
	}

	private class PrevAction extends AbstractAction {
		private PrevAction() {
			super( ( _pages.size() > 1 ) ? "Back" : "Cancel" );
		}

		public void actionPerformed( ActionEvent ae ) {
			final WizardPage currentPage = peekCurrentPage();
			// A true result means the page handled the cancel itself, and the stack is left
			// untouched.
			boolean consumed = currentPage.processCancel();
			if( !consumed ) {
				// For example, with stack [A,B], Back from B pops B and shows A. With [A] alone
				// the pop empties the stack, so the window is disposed.
				_pages.pollLast();
				if( !_pages.isEmpty() ) {
					showPage();
					consumed = true;
				}
			}
			if( !consumed ) {
				disposeWindow();
			}
		}
	}

	private class NextAction extends AbstractAction {
		private NextAction() {
			super( peekCurrentPage().isFinisher() ? "Finish" : "Next" );
		}

		public void actionPerformed( final ActionEvent ae ) {
			final WizardPage currentPage = peekCurrentPage();

			WizardPage nextPage;
			try {
				// There are four outcomes: an exception shows an error and stays, null stays, a
				// different page is pushed, and the same page starts the commit.
				nextPage = currentPage.processNext();
			} catch( final UserVisibleException uve ) {
				D20LF.Dlg.showError( _blocker, uve );
				return;
			}

			if( null == nextPage ) {
				lg.info( "Unable to proceed." );
				return;
			}

			if( nextPage != currentPage ) {
				addPage( nextPage );
				return;
			}
			else {
				// Both buttons are disabled and the flag is set before the thread starts, so
				// neither a second click nor an X close can start another commit meanwhile.
				setEnabledNext( false );
				setEnabledPrev( false );
				_isBusyCommitting = true;
				new CommitLogic();
			}
		}
	}

	private class CommitLogic extends BlockerControl {
		CommitLogic() {
			// Construction alone starts the work; the object is not kept.
			super( CommitLogic.class, commitMsg(), WizardWRP.this.blocker() );
			startThread();
		}

		/**
		 * This runs on the blocker's thread. _finished becomes true only after both the commit and
		 * the dispose succeed. The UserVisibleException and generic Exception branches show a dialog.
		 */
		protected void work() {
			try {
				commitWizard();
				// Dispose runs before _finished is set, so a dispose that throws still counts as
				// not finished and restores the buttons.
				disposeWindow();
				_finished = true;
			} catch( final UserCancelledException e ) {
			} catch( final UserVisibleException e ) {
				D20LF.Dlg.showError( WizardWRP.this.blocker(), e );
			} catch( final OutOfMemoryError e ) {
			} catch( final Exception e ) {
				D20LF.Dlg.showError( blocker(), "Failed to complete.", e );
			}
			// Every failure reaches this point, including the silently ignored cancel and
			// OutOfMemoryError. Both buttons are re-enabled and the busy flag cleared so the user
			// can retry or go back.
			if( !_finished )
				SwingSafe.runWait( new SafeRunnable( "Did Not Commit" ) {
					protected void safeRun() {
						setEnabledPrev( true );
						setEnabledNext( true );
						_isBusyCommitting = false;
					}
				} );
		}
	}

	protected abstract String commitMsg();

	protected abstract void commitWizard() throws UserVisibleException, UserCancelledException;

	private void pokePrevButton( AbstractButton button ) {
		// Kept so that the hotkeys and setEnabledPrev act on the button currently shown.
		this._buttonPrev = button;

		// The holder always contains exactly the one current button.
		_areaButtonPrev.removeAll();
		_areaButtonPrev.add( button );
		_areaButtonPrev.validate();
	}

	private void pokeNextButton( AbstractButton button ) {
		this._buttonNext = button;

		_areaButtonNext.removeAll();
		_areaButtonNext.add( button );
		_areaButtonNext.validate();
	}

	public final void setEnabledPrev( boolean enabled ) {
		// Enabled state does not survive showPage, which builds new buttons.
		this._buttonPrev.setEnabled( enabled );
	}

	public final void setEnabledNext( boolean enabled ) {
		this._buttonNext.setEnabled( enabled );
	}

	public final void doClickPrev() {
		// Goes through the button so the same PrevAction logic runs; Swing's doClick fires nothing
		// while the button is disabled.
		this._buttonPrev.doClick();
	}

	public final void doClickNext() {
		this._buttonNext.doClick();
	}

	/**
	 * Lets page components trigger Next through doClickNext, so a disabled Next button blocks them
	 * too.
	 */
	public ActionListener useNextButtonAsActionListener() {
		return new ActionListener() {
			public void actionPerformed( ActionEvent ae ) {
				doClickNext();
			}
		};
	}
}
