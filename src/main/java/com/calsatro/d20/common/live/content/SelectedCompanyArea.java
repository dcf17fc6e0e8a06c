/*
 * Shows one company's users in a sorted list, with a Rename button above it and, below it, an area
 * for associating users plus Remove, Promote and Demote buttons. Each action copies what it needs
 * on the event thread and makes its server calls on a worker thread through a BlockerControl tied
 * to the parent's blocker. Per-user actions end by asking the parent to refresh this company,
 * while a successful rename refreshes the whole company list. The parent supplies the blocker, the
 * wrapper that gives admin services, and both refresh calls.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.DLCAdminServices;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.d20server.communications.messages.UserDetails;
import com.evrenix.jfx.thread.MinPause;
import com.calsatro.userdb.communications.messages.CalsatroUserAuthorizations;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;

/**
 * One company's users, with rename, remove from company and Creator role actions.
 */
final class SelectedCompanyArea extends JComponent {
    /**
     * Source of the blocker view, the admin services and the refresh calls that every action here
     * uses.
     */
    private final ManageCompaniesArea _parent;
    /**
     * Holds UserDetailsWrapper values only, in the order set by their natural ordering.
     */
    private final JList _listUsers;
    private final CompanyDetails _company;

    SelectedCompanyArea(ManageCompaniesArea parent, CompanyDetails company, List<UserDetails> users, Map<Integer, CalsatroUserAuthorizations> rolesForUsers) {
        _parent = parent;

        _company = company;

        // A null user list gives an empty list. Users with no entry in rolesForUsers get null
        // roles.
        int numUsers = null != users ? users.size() : 0;
        // rolesForUsers must be non-null whenever there is at least one user, since get is called
        // on it for each one.
        UserDetailsWrapper[] wrappers = new UserDetailsWrapper[numUsers];
        // Filling from the end is harmless because the array is sorted right after.
        for (int i = numUsers; i-- > 0; ) {
            UserDetails user = users.get(i);
            wrappers[i] = new UserDetailsWrapper(user, rolesForUsers.get(user.getID()));
        }
        // Arrays.sort needs UserDetailsWrapper to be Comparable, or it throws ClassCastException
        // once there are two or more users.
        Arrays.sort(wrappers);
        _listUsers = D20LF.Spcl.list(wrappers);

        // A company named North with ID 7 shows as "North (ID: 7)".
        String companyName = company.getCompanyName() + " (ID: " + company.getId() + ")";

        JButton buttonRename = LAF.Button.common(new RenameAction());

        JComponent areaN = LAF.Area.clear();
        // A strut as wide as the Rename button balances it, so the name stays centred.
        areaN.add(Box.createHorizontalStrut(buttonRename.getPreferredSize().width), BorderLayout.WEST);
        areaN.add(LAF.Label.common(companyName, 16));
        areaN.add(buttonRename, BorderLayout.EAST);

        setLayout(new BorderLayout(0, 2));
        add(areaN, BorderLayout.NORTH);
        add(LAF.Area.sPane(_listUsers), BorderLayout.CENTER);

        add(buildContent_Footer(), BorderLayout.SOUTH);
    }

    /**
     * Subclasses give only the status text and the per-user work. actionPerformed is final, so the
     * selection check and the move to a worker thread always happen.
     */
    private abstract class AbstractSelectedAction extends AbstractAction {
        AbstractSelectedAction(String name) {
            super(name);
        }

        @Override
        public final void actionPerformed(ActionEvent ae) {
            // Actions need at least one selected user. The selection is copied here on the event
            // thread before the work moves to a worker thread.
            Object[] selected = _listUsers.getSelectedValues();
            if (selected.length == 0) {
                D20LF.Dlg.showError(_parent.blocker(), "Select at least one User first.");
                return;
            }

            // The list is built only from wrappers, so the cast holds. The copy keeps the work
            // independent of later selection changes.
            final UserDetailsWrapper[] wrappers = new UserDetailsWrapper[selected.length];
            for (int i = selected.length; i-- > 0; ) {
                UserDetailsWrapper tier = (UserDetailsWrapper) selected[i];
                wrappers[i] = tier;
            }

            // Runs perform for every subclass, the Promote and Demote actions included, not just
            // removal.
            class RemoveLogic extends BlockerControl {
                RemoveLogic() {
                    // The status text is read once, on the event thread, when the task is built.
                    super(AbstractSelectedAction.this.getClass(), peekStatus(), _parent.blocker());
                    startThread();
                }

                /**
                 * perform handles each user's errors itself, so the company is refreshed even
                 * after partial failure.
                 */
                @Override
                protected void work() {
                    perform(wrappers);
                    // Runs on the worker thread after perform returns.
                    _parent.refreshSelectedCompany(_company);
                }
            }

            new RemoveLogic();
        }

        /**
         * Text shown on the blocker while perform runs.
         */
        protected abstract String peekStatus();

        /**
         * Runs on a worker thread with a non-empty array, one entry per selected user.
         */
        protected abstract void perform(UserDetailsWrapper[] wrappers);
    }

    private JComponent buildContent_Footer() {
        Box areaForSelected = Box.createHorizontalBox();
        areaForSelected.add(LAF.Button.common(new RemoveAction()));
        areaForSelected.add(Box.createHorizontalStrut(2));
        areaForSelected.add(LAF.Button.common(new ToggleCreatorAction("Promote", true)));
        areaForSelected.add(Box.createHorizontalStrut(2));
        areaForSelected.add(LAF.Button.common(new ToggleCreatorAction("Demote", false)));

        JComponent area = LAF.Area.clear(6, 0);
        // Gets the same parent and company, so users associated there are tied to this company.
        area.add(new AssociateUserArea(_parent, _company), BorderLayout.CENTER);
        area.add(areaForSelected, BorderLayout.EAST);
        return area;
    }

    private class RenameAction extends AbstractAction {
        private RenameAction() {
            super("Rename...");
        }

        /**
         * A name of only spaces trims to empty, which the rename loop rejects and asks again.
         */
        private String prompt(Component source, String initial) throws UserCancelledException {
            // Cancelling throws UserCancelledException, which ends the rename loop.
            return D20LF.Dlg.showPromptForText(source, "New Name", initial, 20).trim();
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            class RenameLogic extends BlockerControl {
                RenameLogic() {
                    super(RenameLogic.class, "Renaming Company...", _parent.blocker());
                    startThread();
                }

                @Override
                protected void work() {
                    try {
                        boolean done = false;
                        String initial = _company.getCompanyName();
                        // An empty or unchanged name prompts again. The loop ends only on success
                        // or cancel.
                        while (!done) {
                            // After a failed server call, initial is the last name typed, so the
                            // user can edit it rather than start over.
                            String companyName = prompt(_parent.blocker(), initial);
                            // Compares against the stored name, which stays unchanged throughout
                            // the loop, so retyping the current name never reaches the server.
                            if (companyName.isEmpty() || companyName.equals(_company.getCompanyName()))
                                continue;

                            try {
                                // Sends this company's existing ID with the new name.
                                _parent.wrp().svcAdmin().createOrUpdateCompany(_company.getId(), companyName);

                                done = true;
                            } catch (Throwable t) {
                                String msg = "Unable to rename Company.";
                                LoggingManager.warn(RenameLogic.class, msg, t);
                                D20LF.Dlg.showError(_parent.blocker(), msg, t);

                                // Example: if "North Two" fails, the next prompt opens with "North
                                // Two".
                                initial = companyName;
                            }
                        }

                        // Refresh only after a successful rename.
                        _parent.refreshCompanies();
                    } catch (UserCancelledException uce) {
                        //User cancelled out early, ignore
                    }
                }
            }

            new RenameLogic();
        }
    }

    private class RemoveAction extends AbstractSelectedAction {
        RemoveAction() {
            super("Remove");
        }

        @Override
        protected void perform(UserDetailsWrapper[] wrappers) {
            // Because every Exception is caught inside the loop, conclude is reached for all users
            // unless an Error escapes.
            MinPause paws = MinPause.quick();

            DLCAdminServices svcAdmin = _parent.wrp().svcAdmin();
            Integer companyID = _company.getId();
            BlockerView blocker = _parent.blocker();

            // Each user is confirmed and handled on their own. One user's failure is shown and the
            // rest continue.
            for (UserDetailsWrapper user : wrappers) {
                try {
                    String msg = "Disassociate the Company from:\n  " + AbstractUserActionArea.formatUser(user._user) + " ?";
                    // Declining skips this user with no server call.
                    if (D20LF.Dlg.showConfirmation(blocker, msg)) {
                        int userID = user._user.getID();
                        // The full set of companies is read and written back without this one, so
                        // the user keeps their other companies.
                        Set<Integer> companyIDs = AssociateUserArea.resolveCompanyIDs(userID, svcAdmin);
                        // Example: a user in companies {3, 7}, removed from 7, is written back as
                        // {3}. If 7 was not in the set, the unchanged set is still written.
                        companyIDs.remove(companyID);
                        svcAdmin.associateCompanies(userID, companyIDs);
                    }
                } catch (Exception e) {
                    D20LF.Dlg.showError(blocker, "Failed to remove User: " + user, e);
                }
            }

            paws.conclude();
        }

        @Override
        protected String peekStatus() {
            return "Removing...";
        }
    }

    private class ToggleCreatorAction extends AbstractSelectedAction {
        /**
         * True for Promote and false for Demote, applied alike to every selected user.
         */
        private final boolean _makeCreator;

        ToggleCreatorAction(String name, boolean makeCreator) {
            super(name);
            _makeCreator = makeCreator;
        }

        @Override
        protected String peekStatus() {
            return (_makeCreator ? "Promoting to" : "Demoting from") + " Creator...";
        }

        @Override
        protected void perform(UserDetailsWrapper[] wrappers) {
            // As with removal, per-user catches let conclude run after the loop.
            MinPause paws = MinPause.quick();
            BlockerView blocker = _parent.blocker();

            // No confirmation for role changes. Each failure is shown and the loop goes on.
            for (UserDetailsWrapper user : wrappers) {
                try {
                    // The user's current roles are not checked first, so promoting an existing
                    // Creator still makes the call.
                    _parent.wrp().svcAdmin().setDLCCreatorRole(user._user.getID(), _makeCreator);
                } catch (Exception e) {
                    // The user appears through the wrapper's toString.
                    D20LF.Dlg.showError(blocker, "Failed to " + (_makeCreator ? "add" : "remove") + " Creator role for User: " + user, e);
                }
            }

            paws.conclude();
        }
    }
}
