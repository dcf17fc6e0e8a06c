/*
 * Hosts a creature view inside a non-modal OK/Cancel dialog panel whose buttons read Apply and
 * Dismiss, with a Print link beside them. The static builders create a DM, player or DM merge
 * view, wrap it, and call buildContent, which asks the view for its component and shows a label
 * pointing to the log if that throws. Dialog positions are kept per creature UIN in a static map:
 * closing stores the location and building the dialog restores it. When the enhanced content is
 * prepared for a DM app, and on Apply for a DM or player app, a working copy whose UIN is above
 * 999999 is passed to the app's deleteTemporaryCreatures.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.ActionLinkButton;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.print.PrintHandler;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.creature.DMCreatureView;
import com.calsatro.d20.dm.creature.DMMergeCreatureView;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.pc.PC;
import com.calsatro.d20.pc.console.creature.PlayerCreatureView;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Wrapper panel which houses the visual elements of a creature view.
 */
public class CreatureViewWindow<A extends AbstractApp<?>> extends D20OKCancelReadyPanel {
    private static final Logger lg = Logger.getLogger(CreatureViewWindow.class);

    /**
     * Shared by every window of this class and keyed by the working copy's UIN, so reopening the
     * same creature puts its dialog where it last closed.
     */
    private static Map<Long, Point> _memory = new HashMap<Long, Point>();

    private A _app;
    protected AbstractCreatureView creatureView;

    public CreatureViewWindow(A app, AbstractCreatureView creatureView) {
        this.setModal(false);
        _app = app;
        this.creatureView = creatureView;
        // The view is initialised with this panel here, but its component is only built when
        // buildContent runs, which each static builder calls.
        creatureView.init(this);
    }

    public AbstractCreatureView getView() {
        return creatureView;
    }

    public static CreatureViewWindow buildDMView(DM dm, CreatureInPlay creatureInPlay, String dodSource) {
        DMCreatureView view = new DMCreatureView(dm, creatureInPlay, dodSource);

        CreatureViewWindow<DM> creatureViewWindow = new CreatureViewWindow<DM>(dm, view);
        creatureViewWindow.buildContent();
        return creatureViewWindow;
    }

    public static CreatureViewWindow buildPCView(PC pc, AbstractCreatureInPlay creature) {
        PlayerCreatureView view = new PlayerCreatureView(pc, creature);

        CreatureViewWindow<PC> creatureViewWindow = new CreatureViewWindow<PC>(pc, view);
        creatureViewWindow.buildContent();
        return creatureViewWindow;
    }

    public static CreatureViewWindow buildDMMergeView(DM dm, CreatureInPlay creatureInPlay, String source) {
        DMMergeCreatureView view = new DMMergeCreatureView(dm, creatureInPlay, source);

        CreatureViewWindow<DM> creatureViewWindow = new CreatureViewWindow<DM>(dm, view);
        creatureViewWindow.buildContent();
        return creatureViewWindow;
    }


    public void buildContent() {
        setLayout(new BorderLayout());

        JComponent component;
        try {
            // Any exception from the view is logged and replaced by a label, so the window still
            // opens.
            component = creatureView.buildContent();

        } catch (Exception e) {
            lg.error("Failed to build content", e);
            component = LAF.Label.common("Please see log");
        }

        add(component, BorderLayout.CENTER);
    }

    @Override
    public String getTitle() {
        return creatureView.getTitle();
    }

    @Override
    protected Component buildContentOKCancel() {
        JComponent area = PanelFactory.newClearPanel();

        // The inherited OK/Cancel panel sits in the centre and the Print link to its east.
        area.add(super.buildContentOKCancel(), BorderLayout.CENTER);

        area.add(new ActionLinkButton(new PrintCreatureAction()), BorderLayout.EAST);

        return area;
    }

    @Override
    protected JButton buildButtonOK() {
        JButton button = new JButton("Apply");
        button.setToolTipText("Saves any changes to the Creature");
        return button;
    }

    @Override
    protected JButton buildButtonCancel() {
        // The button is built without an action; its text and tooltip are set afterwards.
        JButton button = LAF.Button.alternate(null);
        button.setText("Dismiss");
        button.setToolTipText("Discards any changes to the Creature");
        return button;
    }

    @Override
    protected void recognizeWindowClosed(WindowEvent we) {
        final Window window = SwingUtilities.getWindowAncestor(this);
        // The location is stored only when the panel sits inside a window.
        if (null != window) _memory.put(creatureView.accessCreatureWorkingCopy().getUIN(), window.getLocation());

        creatureView.recognizeWindowClosed();
    }


    @Override
    protected void recognizePressedOK() throws Exception {
        // The view applies its changes and runs its close handling before the working copy is
        // considered for deletion.
        creatureView.recognizePressedOK();
        creatureView.recognizeWindowClosed();
        try {
            lg.debug("working uin "+creatureView._creatureWorkingCopy.getUIN());
            ArrayList<AbstractCreatureInPlay> queue = new ArrayList<AbstractCreatureInPlay>();
            queue.add(creatureView._creatureWorkingCopy);
            if (this._app instanceof DM) {
                // Only working copies whose UIN is above 999999 are passed for deletion.
                if(creatureView._creatureWorkingCopy.getUIN()>999999) {
                    DM dm = (DM) this._app;
                    DM.deleteTemporaryCreatures(queue, (DM) this._app);
                }
            } else if(creatureView._creatureWorkingCopy.getUIN()>999999){
                // Any app that is not a DM is cast to PC here; exceptions anywhere in this block
                // are caught below, so Apply still completes.
                PC pc = (PC) this._app;
                PC.deleteTemporaryCreatures(queue, (PC) this._app);
            }
        }
        catch(Exception e){

        }

    }

    @Override
    protected JDialog buildDialogHelper(Component owner) {
        JDialog dialog = super.buildDialogHelper(owner);

        // Without a remembered location the dialog keeps the placement the superclass gave it.
        final Point at = _memory.get(creatureView.accessCreatureWorkingCopy().getUIN());
        if (null != at) {
            dialog.setLocation(at);
        }

        return dialog;
    }



    @Override
    protected void prepareEnhancedWindowContent(Component content) {
        super.prepareEnhancedWindowContent(content);

        try {
            lg.debug("working uin "+creatureView._creatureWorkingCopy.getUIN());
            ArrayList<AbstractCreatureInPlay> queue = new ArrayList<AbstractCreatureInPlay>();
            queue.add(creatureView._creatureWorkingCopy);
            // Unlike Apply, this path deletes the working copy only for a DM app.
            if(creatureView._creatureWorkingCopy.getUIN()>999999&& this._app instanceof DM) {
                DM dm = (DM) this._app;
                DM.deleteTemporaryCreatures(queue, (DM) this._app);
            }
        }
        catch(Exception e){
            lg.debug("working uin "+creatureView._creatureWorkingCopy.getUIN());
            System.out.println("failed to remove passive working copy for "+creatureView._creatureWorkingCopy.getUIN());
        }
        // replace the Cancel button with one that disposes the window
        setButton_Cancel(new JButton(new CancelAction()));
    }

    public void refresh(GenericCreatureModel creature) {
        creatureView.refresh(creature);
    }

    private class PrintCreatureAction extends AbstractAction {
        public PrintCreatureAction() {
            super("Print");
            putValue(Action.SHORT_DESCRIPTION, "Print this Creature to an HTML opened in your default browser according to the selected template.");
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            _app.triggerHint("print_creature", CreatureViewWindow.this);

            // Every registered content commits into the working copy first, so the printout
            // includes edits not yet applied; the working copy's template is then printed.
            final Iterator<AbstractCreatureContent> i = creatureView.accessRegisteredContent();
            while (i.hasNext()) {
                final AbstractCreatureContent content = i.next();
                content.commit(creatureView.accessCreatureWorkingCopy());
            }

            PrintHandler.print(CreatureViewWindow.this, _app, creatureView.accessCreatureWorkingCopy().getTemplate());
        }
    }

    private class CancelAction extends AbstractAction {
        private CancelAction() {
            // Action for the replacement Cancel button; it disposes the window directly.
            super("HiddenCancel");
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            disposeWindow();
        }
    }
}
