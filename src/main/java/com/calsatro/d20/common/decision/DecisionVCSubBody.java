/*
 * Provides a temporary body that replaces a decision's body until the user commits or discards it.
 * It first appears as a collapsed summary built by buildCollapsedView, tied through _clicker to a
 * DemandAction that asks the CanReplaceBody to substituteBody with this object. Its own commit and
 * discard run the subclass hooks and cleanup, then call restoreBody to bring the original body
 * back. Change listeners let other code react when a subclass calls notifyChangeListeners.
 */
package com.calsatro.d20.common.decision;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.BodyReplacer;
import com.calsatro.d20.common.lf.CanReplaceBody;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.lorbenix.common.control.exception.SilentException;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class DecisionVCSubBody implements BodyReplacer {
    private final DecisionVC _decision;
    private final CanReplaceBody _replacer;

    /**
     * Created with a DemandAction and no subject; updateCollapsedView points it at the current
     * collapsed content.
     */
    private final ButtonMimicAdapter _clicker;

    private JComponent _content, _areaCollapsed;

	private transient ArrayList<ChangeListener> _listenersChange;

    public DecisionVCSubBody(DecisionVC decision, CanReplaceBody replacer) {
        _decision = decision;
        _replacer = replacer;
        
        _clicker = new ButtonMimicAdapter(null, new DemandAction());
    }

    protected final DecisionVC accessDecision() {
        return _decision;
    }
    
    //
    //  Content
    //
    
    public JComponent provideContent() {
        // Built once and cached, so every later substitution shows the same component and any
        // state it holds.
        if (null == _content)
            _content = buildContent();
        return _content;
    }

    protected boolean suppressDelete() {
        return false;
    }
    
    protected JComponent buildContent() {
        JComponent area = PanelFactory.newClearPanel();

        String title = defineTitle();
        // A null title drops the whole title row, including its discard button.
        if (null != title) {
            DiscardAction discardAction = null;
            // When suppressDelete() returns true, the title bar has no close button, so this row
            // offers no way to discard.
            if (!suppressDelete())
                discardAction = new DiscardAction();

            area.add(D20PanelFactory.buildContent_NorthWithLine(DecisionVC.buildTitleBar(title, discardAction)),
                    BorderLayout.NORTH);
        }

        area.add(buildSubBody(), BorderLayout.CENTER);

        area.add(buildContent_SubConsole(), BorderLayout.SOUTH);

        return area;
    }
    
    protected JComponent buildContent_SubConsole() {
        JComponent area = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
        
        area.add(LAF.Button.ok(new CommitAction()));
        
        return D20PanelFactory.buildContent_SouthWithLine(area);
    }
    
    //
    //  Implementation (for extension)
    //

    protected abstract String defineTitle();
    
    protected abstract JComponent buildSubBody();

    public void demand() {}

    public abstract void commit() throws UserVisibleException, UserCancelledException;

    public void discard() {}

    public void cleanup() { }

    //
    //  Logic
    //

    public class CommitAction extends AbstractAction {
        public void actionPerformed(ActionEvent ae) {
            commitLogic();
        }
    }
    
    /**
     * restoreBody runs only after commit() and cleanup() both succeed, so on any exception the
     * sub-body stays in place for another try. Errors are shown against the sub-body's own
     * content.
     */
    protected final void commitLogic() {
        try {
            commit();
            cleanup();
            _replacer.restoreBody();
        } catch(UserVisibleException uve) {
            D20LF.Dlg.showError(_content, uve);
		} catch(UserCancelledException uce) {
			//Do nothing
		} catch (SilentException se) {
			//Do nothing
        } catch(Throwable t) {
            String msg = "Unexpected exception during commit";
            LoggingManager.severe(CommitAction.class, msg, t);
            D20LF.Dlg.showError(_content, msg);
        }
    }
    
    private class DiscardAction extends AbstractAction {
        public void actionPerformed(ActionEvent ae) {
            discardLogic();
        }
    }
    
    /**
     * restoreBody sits in finally, so a discard always returns to the decision's own body even
     * when discard() or cleanup() fails.
     */
    private void discardLogic() {
        try {
            discard();
            cleanup();
        } catch(Throwable t) {
            LoggingManager.severe(CommitAction.class, "Unexpected exception in discard()", t);
        } finally {
            _replacer.restoreBody();
        }
    }

    //  ---------
    //  Collapsed
    //  ---------

    public JComponent buildCollapsedView() {
        // The outlined white frame is built once; _areaCollapsed inside it is the part that
        // updateCollapsedView refills.
        JComponent area = LAF.Area.color(Color.WHITE);
        area.setBorder(D20LF.Brdr.outline());
        D20LF.handCursor(area);
        
        _areaCollapsed = PanelFactory.newClearPanel();
        area.add(_areaCollapsed, BorderLayout.CENTER);
        
        updateCollapsedView();

        return area;
    }
    
    public final void updateCollapsedView() {
        // buildCollapsedView must have run first, because _areaCollapsed is null until then. Each
        // call rebuilds the summary from accessCollapsedView, so subclasses call this after their
        // summary changes.
        _areaCollapsed.removeAll();

        JComponent content = accessCollapsedView();
        _areaCollapsed.add(content, BorderLayout.CENTER);

        // Rebinds the clicker to the new component, because the previous content was just removed.
        _clicker.setSubject(content);

        _areaCollapsed.validate();
        _areaCollapsed.repaint();
    }

    protected abstract JComponent accessCollapsedView();

    private class DemandAction implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            // Hands this sub-body to the replacer to be shown in place of the decision's body.
            _replacer.substituteBody(DecisionVCSubBody.this);
        }
    }
    
	protected ActionListener buildDemandAction() {
		return new DemandAction();
	}
    
	public final void addChangeListener(ChangeListener listener)
	{
		// The list is created on the first add and dropped again when the last listener is
		// removed. Duplicates are kept, so a listener added twice is notified twice.
		if (_listenersChange == null) {
			_listenersChange = new ArrayList<>();
		}
		_listenersChange.add(listener);
	}

	/**
	 * Removes a change listener.
	 */
	public final void removeChangeListener(ChangeListener listener)
	{
		// Throws when there is no list or the listener is absent; a listener added twice loses
		// only one entry per call.
		if (_listenersChange == null) {
			throw new IllegalStateException("No listeners to remove");
		} else if (!_listenersChange.remove(listener)) {
			throw new IllegalStateException("No matching listener to remove");
		} else if (_listenersChange.isEmpty()) {
			_listenersChange = null;
		}
	}
	
	/**
	 * Notifies all listeners of a change in state.
	 */
	public final void notifyChangeListeners() {
		ChangeEvent ce = new ChangeEvent(this);
		if (_listenersChange != null) {
			// Iterates the live list, so a listener must not add or remove listeners inside
			// stateChanged. With no listeners, the event is created and then dropped.
			for(ChangeListener listener : _listenersChange) {
				listener.stateChanged(ce);
			}
		}
	}
}
