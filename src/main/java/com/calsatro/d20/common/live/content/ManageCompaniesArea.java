/*
 * Shows an admin panel with a sorted list of every company on the left and details of the selected
 * company on the right, with a New button above the list. Server calls run inside BlockerControl
 * tasks that cover the split pane with the shared blocker while they work. Each task hands its
 * results back to the Swing event thread with invokeLater before touching any component. Selecting
 * a company fetches its associated users and their roles and builds a SelectedCompanyArea from
 * them. Creating a company ends with the same company reload that the constructor starts.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.market.MarketLAF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.d20server.communications.messages.UserDetails;
import com.calsatro.lf.SwingSafe;
import com.calsatro.userdb.communications.messages.CalsatroUserAuthorizations;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Loads all {@link CompanyDetails}, presenting a list
 * that selects Company and then shows info about that Company.
 */
final class ManageCompaniesArea extends AbstractManageArea {
   static final String TAB_NAME = "Manage Companies";


   /**
    * Service wrapper that every server call in this class goes through; it is also returned by
    * wrp().
    */
   private final AdminManagerWRP _wrp;
   private final JList _listCompanies;
   /**
    * Overlay shown by each background task in this class, and returned by blocker().
    */
   private final BlockerView _blocker;
   /**
    * Right-hand pane whose single CENTER child is swapped by updateSelectedCompanyArea.
    */
   private final JComponent _areaCompany;

   ManageCompaniesArea(AdminManagerWRP wrp) {
      _wrp = wrp;

      _listCompanies = D20LF.Spcl.list();
      _areaCompany = LAF.Area.clear();
      _areaCompany.add(buildContent_NoSelection(), BorderLayout.CENTER);

      // Company list on the left and details on the right, with the divider starting 250 pixels
      // in.
      JSplitPane splitter = D20LF.Spcl.split(false, buildContent_Companies(), _areaCompany);
      splitter.setDividerLocation(250);
      _blocker = MarketLAF.Area.blocker(splitter);
      _blocker.setAnimated(true);


      setLayout(new BorderLayout());
      add(_blocker, BorderLayout.CENTER);

      // Starts the first load in the background as soon as the area is built; no reference is kept
      // because the task's constructor starts its own thread.
      new RefreshCompaniesTask();
   }

   private class RefreshCompaniesTask extends BlockerControl {
      private RefreshCompaniesTask() {
         super(RefreshCompaniesTask.class, "Refreshing...", _blocker);

         startThread();
      }

      @Override
      protected void work() {
         // Reached from the task's work rather than the event thread, which refreshCompanies
         // requires.
         refreshCompanies();
      }
   }

   /**
    * List entry that shows a Company by its name and matches by Company id.
    */
   private static class CompanyDetailsWrapper {
      private final CompanyDetails _company;

      private CompanyDetailsWrapper(CompanyDetails company) {
         _company = company;
      }


      @Override
      public String toString() {
         return _company.getCompanyName();
      }


      /**
       * Matches on company id only, so setSelectedValue can find the previously selected company
       * among freshly built wrappers after a reload; an old wrapper for id 7 equals the new
       * wrapper for id 7 even if the name changed.
       */
      @Override
      public boolean equals(Object o) {
         if (null == o)
            return false;

         return(_company.getId() == ((CompanyDetailsWrapper) o)._company.getId());
      }
   }

   /**
    * Fetches and sorts the companies on the calling thread, builds a whole new list model there,
    * and swaps it in on the event thread. It throws if called on the event thread, so callers run
    * it from a background task.
    */
   void refreshCompanies() {
      SwingSafe.throwIfEventThread();

      List<CompanyDetails> allCompanies = _wrp.svcAdmin().getAllCompanies();
      Collections.sort(allCompanies, new CompayDetailsComparator());

      int numCompanies = allCompanies.size();
      final CompanyDetailsWrapper[] wrappers = new CompanyDetailsWrapper[numCompanies];
      // Counts down from the end but fills the same index it reads, so the wrappers stay in sorted
      // order; with three companies i is 2, then 1, then 0.
      for (int i = numCompanies; i-- > 0; )
         wrappers[i] = new CompanyDetailsWrapper(allCompanies.get(i));

      final DefaultListModel model = new DefaultListModel();
      for ( CompanyDetailsWrapper wrapper : wrappers ) {
         model.addElement(wrapper);
      }

      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            // Read before the model swap, because JList.setModel clears the selection.
            CompanyDetailsWrapper selected = (CompanyDetailsWrapper) _listCompanies.getSelectedValue();

            _listCompanies.setModel(model);

            // Restored through equals, that is by company id; if that company is gone from the new
            // list, nothing ends up selected.
            if (null != selected)
               _listCompanies.setSelectedValue(selected, true);
         }
      });
   }

   private JComponent buildContent_Companies() {
      // Single selection, so getSelectedValue in the listener names the one company being shown.
      _listCompanies.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      class Selector implements ListSelectionListener {
         @Override
         public void valueChanged(ListSelectionEvent lse) {
            // Skips intermediate events while the selection is still changing, so each settled
            // selection starts one refresh; a cleared selection passes null and brings back the
            // placeholder.
            if (!lse.getValueIsAdjusting()) {
               CompanyDetailsWrapper selectedCompany = (CompanyDetailsWrapper) _listCompanies.getSelectedValue();

               refreshSelectedCompany(null != selectedCompany ? selectedCompany._company : null);
            }
         }
      }
      _listCompanies.getSelectionModel().addListSelectionListener(new Selector());

      JComponent area = LAF.Area.clear(new BorderLayout(0, 2));
      area.add(LAF.Button.common(new CreateNewAction()), BorderLayout.NORTH);
      area.add(LAF.Area.sPane(_listCompanies));
      return area;
   }

   /**
    * Fills the right pane for the given company, or with the "Select a Company" placeholder when
    * company is null. A non-null company starts a background task that loads its users and their
    * roles, then builds the panel on the event thread.
    */
   void refreshSelectedCompany(final CompanyDetails company) {
      if (null != company) {
         class RefreshSelectedCompanyTask extends BlockerControl {
            RefreshSelectedCompanyTask() {
               super(RefreshSelectedCompanyTask.class, "Refreshing " + company.getCompanyName() + "...", _blocker);

               startThread();
            }

            @Override
            protected void work() {
               try {
                  List<UserDetails> users = _wrp.svcCreator().getUsersAssociatedWithCompany(company.getId());

                  // The role lookup takes a set of ids, so a user listed twice is looked up once.
                  final Set<Integer> userIDs = new HashSet<Integer>();
                  for (UserDetails user : users) {
                     userIDs.add(user.getID());
                  }

                  final Map<Integer, CalsatroUserAuthorizations> rolesForUsers = _wrp.svcAdmin().fetchRolesForUsers(userIDs);

                  SwingUtilities.invokeLater(new Runnable() {
                     public void run() {
                        updateSelectedCompanyArea(new SelectedCompanyArea(ManageCompaniesArea.this, company, users, rolesForUsers));
                     }
                  });
               } catch (Throwable t) {
                  // On any failure the error is shown over the blocker, the right pane shows the
                  // failure message, and the list selection is cleared.
                  final String msg = "Failed to refresh " + company.getCompanyName();
                  D20LF.Dlg.showError(_blocker, msg, t);

                  SwingUtilities.invokeLater(new Runnable() {
                     public void run() {
                        updateSelectedCompanyArea(LAF.Label.common(msg));
                        _listCompanies.clearSelection();
                     }
                  });
               }
            }
         }
         new RefreshSelectedCompanyTask();
      } else {
         // With no company only the pane swap is needed, and it is queued for the event thread
         // like the other updates.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               updateSelectedCompanyArea(buildContent_NoSelection());
            }
         });
      }
   }


   private static JLabel buildContent_NoSelection() {
      return LAF.Label.common("Select a Company");
   }


   /**
    * Must run on the event thread; every caller here reaches it through invokeLater. validate lays
    * out the new child and repaint redraws the pane.
    */
   private void updateSelectedCompanyArea(JComponent content) {
      _areaCompany.removeAll();
      _areaCompany.add(content, BorderLayout.CENTER);
      _areaCompany.validate();
      _areaCompany.repaint();
   }


   /**
    * Prompts for a name, creates the company in a background task, then reloads the list.
    */
   private class CreateNewAction extends AbstractAction {
      private CreateNewAction() {
         super("New...");
      }

      private String prompt(Component source) throws UserCancelledException {
         // Trimmed, so "  Acme " becomes "Acme" and an all-blank entry becomes empty.
         return D20LF.Dlg.showPromptForText(source, "New Company", "", 20).trim();
      }

      @Override
      public void actionPerformed(ActionEvent ae) {
         // Prompts and error dialogs are parented on the clicked button.
         final Component source = (Component) ae.getSource();

         class CreateNewLogic extends BlockerControl {
            CreateNewLogic() {
               super(CreateNewLogic.class, "Creating new Company...", _blocker);

               startThread();
            }

            @Override
            protected void work() {
               try {
                  boolean done = false;
                  // Keeps prompting until a create call succeeds: an empty name or a failed create
                  // leads back to the prompt, and only cancelling the dialog leaves without
                  // creating.
                  while (!done) {
                     String companyName = prompt(source);
                     if (companyName.isEmpty())
                        continue;

                     try {
                        // Sends id 0 together with the entered name.
                        _wrp.svcAdmin().createOrUpdateCompany(0, companyName);
                        done = true;
                     } catch (Throwable t) {
                        String msg = "Unable to create Company.";
                        LoggingManager.warn(CreateNewLogic.class, msg, t);
                        D20LF.Dlg.showError(source, msg, t);
                     }
                  }

                  // Runs on this task's thread, which passes the off-event-thread check in
                  // refreshCompanies; it is skipped when the user cancels.
                  refreshCompanies();
               } catch (UserCancelledException e) {
                  //User backed out
               }
            }
         }

         new CreateNewLogic();
      }
   }

   AdminManagerWRP wrp() {
      return _wrp;
   }

   BlockerView blocker() {
      return _blocker;
   }
}
