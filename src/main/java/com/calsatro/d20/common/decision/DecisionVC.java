/*
 * Provides the base for a decision panel: demand() builds a DecisionVCView holding a title bar,
 * the subclass body inside a wrapper, and a console with a commit button. The commit button, the
 * title-bar discard button and SelectionGopher all lead into commitLogic or discardLogic. Those
 * run the subclass hook, then cleanup, then tell action listeners with the command "commit" or
 * "discard". While a DecisionVCSubBody is shown through substituteBody, its content takes the
 * wrapper's place and both buttons are disabled until restoreBody puts the saved body back. Custom
 * colours are plain fields that are only read while the view is being built.
 */
package com.calsatro.d20.common.decision;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.BodyReplacer;
import com.calsatro.d20.common.lf.CanReplaceBody;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.common.control.exception.SilentException;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.mvc.AbstractMVC;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javafx.embed.swing.JFXPanel;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Base class for decision panels made of a title bar, a replaceable body and a commit console.
 */
public abstract class DecisionVC extends AbstractMVC implements CanReplaceBody {
	/**
	 * Marks an unassigned ID; hasID() compares against it, so 0 cannot serve as a real ID.
	 */
	public static final long NO_ID = 0;
	
	/**
	 * Builds the title row shared by decisions and sub-bodies: an italic label of size 16 with a
	 * hand cursor in the centre, plus a mini close button on the east side only when discardAction
	 * is non-null.
	 */
	public static JComponent buildTitleBar(String title, Action discardAction) {
        JLabel labelTitle = D20LF.L.labelCommon(title, SwingConstants.LEFT, 16);
        D20LF.F.goItalic(labelTitle);
        labelTitle.setCursor(new Cursor(Cursor.HAND_CURSOR));
        
        JPanel area = PanelFactory.newClearPanel();
        area.add(labelTitle, BorderLayout.CENTER);
        
        if(null!=discardAction) {
            JComponent button = LAF.Button.miniXInWrapper(discardAction);
            area.add(button, BorderLayout.EAST);
        }
        
        return area;
    }

    private final String _title;
	
	private long _id;
	/**
	 * Both buttons stay null until the view is built, which is why the setEnabled helpers check
	 * for null first.
	 */
	protected JButton _buttonCommit, _buttonDiscard;
	/**
	 * _areaBody keeps the subclass body so restoreBody can put it back; _areaBodyWrapper is the
	 * container whose content gets swapped.
	 */
	private JComponent _areaBody, _areaBodyWrapper;

	public DecisionVC(String title) {
        _title = title;
        
        _id = NO_ID;
    }
    
    //
    //  Identity
    //
    
    public final void assignID(long id) {
        _id = id;
    }

    public final long accessID() {
        return _id;
    }

    public final boolean hasID() {
        return _id != NO_ID;
    }
    
    public final String accessTitle() {
        return _title;
    }

    //
    //  UI
    //

    protected final JComponent buildContent_Initial() {
        // Uses the custom tint when one was set; otherwise the three-argument view constructor
        // falls back to the standard white tint. This runs on every demand(), so each call makes a
        // fresh view and a fresh body.
        if (null != _customTint)
            return new DecisionVCView(this, buildContent_TitleBar(), buildContent_Console(), _customTint);
        return new DecisionVCView(this, buildContent_TitleBar(), buildContent_Console());
    }

    /**
     * Tint behind the decision in place of the usual white one; set it before the view is built.
     */
    private Color _customTint;
    /**
     * Colour of the title text in place of the usual one; set it before the view is built.
     */
    private Color _customLabelTextColor;

    protected void setDecisionCustomColor(Color tint) {
        _customTint = tint;
    }

    protected void setLabelTextCustomColor(Color color) {
        _customLabelTextColor = color;
    }
    
    protected JComponent buildContent_TitleBar() {
        // The discard action is attached only when showDiscardButton() allows it.
        JComponent titleBar = buildTitleBar(_title, showDiscardButton() ? new DiscardAction() : null);
        if (null != _customLabelTextColor) {
            // The custom title colour is applied after the shared builder runs, by looking up a
            // JLabel inside the finished bar.
            JLabel label = (JLabel) PanelFactory.fetchFromWithin(titleBar, JLabel.class);
            if (null != label)
                label.setForeground(_customLabelTextColor);
        }
        // Keeps a handle on the discard button so substituteBody and restoreBody can toggle it.
        _buttonDiscard = (JButton) PanelFactory.fetchFromWithin(titleBar, JButton.class);
        return titleBar;
    }

    protected JPanel buildContent_ConsoleEmpty() {
    	return PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
    }
    
    protected JComponent buildContent_Console() {
    	// Stores the commit button before adding it, so setEnabledCommitButton can reach it later.
    	// Subclasses can change its look through buildCommitButton and its text through
    	// commitActionName.
    	_buttonCommit = buildCommitButton(new CommitAction());
    	
        JPanel area = buildContent_ConsoleEmpty();
        area.add(_buttonCommit);
        
        return area;
    }
    
    protected JButton buildCommitButton(Action action) {
        return LAF.Button.ok(action);
    }
    
    protected void setEnabledCommitButton(boolean enable) {
        if(null!=_buttonCommit)
            _buttonCommit.setEnabled(enable);
    }
    
    protected void setEnabledDiscardButton(boolean enable) {
        if(null!=_buttonDiscard)
            _buttonDiscard.setEnabled(enable);
    }

    protected boolean showDiscardButton() {
        return true;
    }
    
    protected void recognizeTitlePressed() {}
    
    //
    //  Initialize
    //
    
    public void initialize() throws UserVisibleException {
    }
    
    
    //
    //  Body
    //
    
    protected final JComponent buildContent_BodyWrapper() {
        // Keeps the original body apart from the wrapper so that it survives being swapped out by
        // a sub-body.
        _areaBody = buildContent_Body();
        _areaBodyWrapper = PanelFactory.newClearPanel();
        _areaBodyWrapper.add(_areaBody);
        return _areaBodyWrapper;
    }
    
    private void swapBody(JComponent content) {
        // content must have at least one child, because its first child is read here. A JavaFX
        // panel keeps its own width; any other content is fixed to the wrapper's current width so
        // the decision does not resize on the swap.
        if (!(content.getComponent(0) instanceof JFXPanel)) {
            PanelFactory.fixWidth(content, _areaBodyWrapper.getWidth());
        }

        _areaBodyWrapper.removeAll();
        _areaBodyWrapper.add(content, BorderLayout.CENTER);
        // Revalidation and repaint are needed because the children changed after the wrapper was
        // laid out.
        MGWinUtil.forceValidate(_areaBodyWrapper);
        _areaBodyWrapper.repaint();
    }

    public void substituteBody(BodyReplacer content) {
    	swapBody(content.provideContent());
    	
    	// content must be a DecisionVCSubBody or this cast throws; its demand() hook runs only
    	// after its content is already on screen.
    	DecisionVCSubBody subBody = (DecisionVCSubBody)content;
    	subBody.demand();
    	
    	// The parent's commit and discard are disabled while the sub-body is up, so only the
    	// sub-body's own buttons can end it.
    	setEnabledCommitButton(false);
    	setEnabledDiscardButton(false);
    }
    
    public void restoreBody() {
    	// Always re-enables both buttons, even if a subclass had disabled them before the sub-body
    	// was shown.
    	swapBody(_areaBody);
    	
    	setEnabledCommitButton(true);
    	setEnabledDiscardButton(true);
    }
    
    protected abstract JComponent buildContent_Body();
    
    public final JComponent demand() {
    	return buildContent_Initial();
    }
    
    //
    //  Actions
    //
    
    public abstract void commit() throws UserVisibleException, UserCancelledException;
    
    public void discard() {}
    
    public abstract void cleanup();
    
    public final void doClick_Commit() {
        commitLogic();
    }

    public final void doClick_Discard() {
        discardLogic();
    }
    
    /**
     * Cleanup and the "commit" notification happen only if commit() returns normally. A
     * UserVisibleException is shown to the user. Cancellation and SilentException leave the
     * decision open with no message. Anything else is logged and shown as a generic error.
     */
    private void commitLogic() {
		try {
			commit();
			cleanup();
			notifyActionListeners(new ActionEvent(this, 0, "commit"));
        } catch(UserVisibleException uve) {
            D20LF.Dlg.showError(getView(), uve);
		} catch(UserCancelledException uce) {
			//Do nothing
		} catch (SilentException se) {
			//Do nothing
		} catch(Throwable t) {
            String msg = "Unexpected exception during commit";
            LoggingManager.severe(CommitAction.class, msg, t);
            D20LF.Dlg.showError(getView(), msg);
        }
	}

	/**
	 * Unlike commit, the "discard" notification is sent in finally, so listeners hear it even when
	 * discard() or cleanup() throws; such a failure is only logged.
	 */
	private void discardLogic() {
		try {
			discard();
			cleanup();
        } catch(Throwable t) {
            LoggingManager.severe(CommitAction.class, "Unexpected exception in discard()", t);
        } finally {
        	notifyActionListeners(new ActionEvent(this, 0, "discard"));
        }
	}

	public class CommitAction extends AbstractAction {
		private CommitAction() {
			super(commitActionName());
		}

		public void actionPerformed(ActionEvent ae) {
            commitLogic();
        }
	}

	public class DiscardAction extends AbstractAction {
		public void actionPerformed(ActionEvent ae) {
            discardLogic();
        }
	}
	
	/**
	 * Commits automatically whenever a list selection settles on something the subclass accepts.
	 */
	public abstract class SelectionGopher implements ListSelectionListener {
		protected SelectionGopher() {}

		public final void valueChanged(ListSelectionEvent lse) {
            // Skips the interim events sent while the selection is still being adjusted, so commit
            // runs at most once per finished change.
            if(lse.getValueIsAdjusting())
                return;

            if(isSelectionValid())
            	doClick_Commit();
		}

		protected abstract boolean isSelectionValid();
	}
	
	private class TitlePressedAction implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			recognizeTitlePressed();
		}
	}
	
	protected JComponent declareInitialFocus() {
		return null;
	}

	public boolean wantsToReplace(DecisionVC otherDecision) {
		return false;
	}
	
	/**
	 * Returns a new listener on each call; it commits through doClick_Commit whatever the event's
	 * source.
	 */
	public final ActionListener useAsActionListener() {
		return new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                doClick_Commit();
            }
        };
	}
	
	protected String commitActionName() {
		return "Commit";
	}
	
    //  -----------------------
    //  Provide the sub-content
    //  -----------------------
    
    public JComponent provideContent() {
        return null;
    }

    public DecisionVC provideDecision() {
        return this;
    }
}
