/*
 * Defines the base for a modal-style decision card: subclasses supply a title, a centre component,
 * command buttons and a commit step, while this class owns the OK and Cancel buttons and their
 * actions. A view is attached with attachView before any button fires, because both actions and
 * discardCard go through it. Pressing OK runs commit and then discards the card, while Cancel runs
 * cancel and then discards it. A failure in either is shown against the view, and the card stays
 * open.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class ActionCard {
	private ActionCardView _view;
	private JButton _buttonOK = null, _buttonCancel = null;
	
	public final void attachView(final ActionCardView view){this._view=view;}
	protected final ActionCardView accessView(){return this._view;}

	protected void onPostBuildContent(){}
	
	/**
	 * Puts a dark grey header above the content, with the header in the NORTH slot and the content
	 * filling CENTER.
	 */
	public static JComponent buildTitledArea(final String title,final JComponent content){
		JComponent area = LAF.Area.clear();
		area.add(D20LF.L.header(title, Color.DARK_GRAY),BorderLayout.NORTH);

		area.add(content,BorderLayout.CENTER);
		
		return area;
	}

	/**
	 * As above; the header carries the style name as its component name and the tooltip, unless
	 * it is empty.
	 */
	public static JComponent buildTitledArea(final String title,final String styleName,final String tooltip,final JComponent content){
		JComponent header = D20LF.L.header(title, Color.DARK_GRAY);
		header.setName(styleName);
		if(null != tooltip && !tooltip.isEmpty())
			header.setToolTipText(tooltip);

		JComponent area = LAF.Area.clear();
		area.add(header,BorderLayout.NORTH);
		area.add(content,BorderLayout.CENTER);
		return area;
	}

	public abstract String defineTitle();
	
	protected abstract JComponent buildCenter();
	
	protected JComponent declareComponentToRequestFocus(){return null;}
	
	protected abstract JComponent[] buildCommands();

	protected abstract void commit() throws UserVisibleException, UserCancelledException;
	
	/**
	 * Built on the first call and cached, so every later call returns the same button; clickOK
	 * only works once a subclass has called this.
	 */
	protected final JButton accessOK(){
		if(null == this._buttonOK)
			this._buttonOK = LAF.Button.ok(new CommitAction());
		return this._buttonOK;
	}
	
	/**
	 * Builds a new button on each call and replaces the stored one, so clickCancel always clicks
	 * the most recently built Cancel button.
	 */
	protected final JButton buildCancel(){
		return this._buttonCancel = LAF.Button.cancel(new CancelAction());
	}
	
	/**
	 * Goes through doClick so the click runs the same CommitAction a user press would.
	 */
	protected final void clickOK() {
		if(null != this._buttonOK)
			this._buttonOK.doClick();
		else
			LoggingManager.warn(ActionCard.class, "Ignored attempt to click null _buttonOK");
	}
	
	protected final void clickCancel() {
		if(null != this._buttonCancel)
			this._buttonCancel.doClick();
		else
			LoggingManager.warn(ActionCard.class, "Ignored attempt to click null _buttonCancel");
	}
	
	protected void cancel() throws UserVisibleException {}
	
	protected class CommitAction extends AbstractAction{
		@Override
		public void actionPerformed(final ActionEvent ae){
			// The card is discarded only if commit returns normally; if commit throws, discardCard
			// is skipped and the card stays open for a retry.
			try {
				commit();
				discardCard();
			}catch(final UserCancelledException uce){
				// User requested
			}catch(final Exception e){
				D20LF.Dlg.showError(_view,null, e);
			}
		}
	}
	
	protected class CancelAction extends AbstractAction{
		@Override
		public void actionPerformed(final ActionEvent ae){
			// cancel can veto closing by throwing UserVisibleException, whose message is then
			// shown and the card stays open.
			try {
				cancel();
				discardCard();
			}catch(final UserVisibleException uve){
				D20LF.Dlg.showError(_view,uve.getMessage());
			}
			
		}
	}
	
	/**
	 * Must be called on the event thread; reports true once the view no longer sits in any window,
	 * for example after the card was discarded.
	 */
	protected final boolean isObsolete(){
		SwingSafe.throwIfNotEventThread();
		return null == SwingUtilities.windowForComponent(this._view);
	}
	
	protected void discardCard() {
		this._view.discardCard();
	}
}
