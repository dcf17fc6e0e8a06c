/*
 * Shows the products and users of one company side by side, with a button that gifts the selected
 * products to the selected users. Each time the area becomes visible, a background task reloads
 * both lists from the creator service and installs new list models on the event thread. The gift
 * button checks both selections and asks for confirmation on the event thread. A background task
 * then makes one gift call per product and user pair, with the blocker covering the area
 * meanwhile.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.market.MarketLAF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.d20server.communications.messages.UserDetails;
import com.evrenix.jfx.thread.MinPause;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;

final class MyCompanyArea extends JComponent {
   static final String TAB_NAME = "My Company";


   private final AdminManagerWRP _wrp;
   /**
    * The company whose products and users are listed; fixed for the life of the area.
    */
   private final CompanyDetails _company;
   private final BlockerView _blocker;
   /**
    * The gift action reads every selected value from each of these lists.
    */
   private final JList _listProducts, _listUsers;

   MyCompanyArea(AdminManagerWRP wrp, CompanyDetails company) {
      _wrp = wrp;
      _company = company;

      _listProducts = D20LF.Spcl.list();
      _listUsers = D20LF.Spcl.list();
      // One row of two equal columns with a 2-pixel gap: products on the left, users on the right.
      JComponent areaC = LAF.Area.clear(new GridLayout(1, 2, 2, 0));
      areaC.add(AdminManagerWRP.buildContent_Titled("Products", LAF.Area.sPane(_listProducts)));
      areaC.add(AdminManagerWRP.buildContent_Titled("Users", LAF.Area.sPane(_listUsers)));

      JComponent area = LAF.Area.clear();
      area.add(areaC, BorderLayout.CENTER);
      area.add(LAF.Button.common(new GiftAction()), BorderLayout.SOUTH);

      _blocker = MarketLAF.Area.blocker(area);
      _blocker.setAnimated(true);

      setLayout(new BorderLayout());
      add(_blocker, BorderLayout.CENTER);

      // Load products and users each time the area is shown
      addComponentListener(new ComponentAdapter() {
         @Override
         public void componentShown(ComponentEvent e) {
            // A new task for each show; no reference is kept because its constructor starts the
            // thread.
            new InititializeLogic();
         }
      });
   }

   private class InititializeLogic extends BlockerControl {
      private InititializeLogic() {
         super(InititializeLogic.class.getName(), "Initializing...", _blocker, false);

         startThread();
      }

      @Override
      protected void work() {
         // Locks on the area, so if it is shown again while a load is still running, the second
         // load waits and its result is queued after the first.
         synchronized (MyCompanyArea.this) {
            DLCCreatorServices svcCreator = _wrp.svcCreator();

            final List<ProductMetaData> products = MyProductsArea.getProductsForCompany(svcCreator, _company);
            final List<UserDetails> users = svcCreator.getUsersAssociatedWithCompany(_company.getId());

            // Both models are replaced in one event-thread step, so the two lists always come from
            // the same load.
            SwingSafe.runLater(new SafeRunnable("doIt") {
               @Override
               protected void safeRun() {
                  updateProducts(products);
                  updateUsers(users);
               }
            });
         }
      }
   }

   /**
    * Builds a fresh model on each load, which drops any current product selection; updateUsers
    * does the same for users.
    */
   private void updateProducts(List<ProductMetaData> products) {
      DefaultListModel model = new DefaultListModel();
      for (ProductMetaData product : products) {
         model.addElement(new ProductMetaDataWrapper(product));
      }

      _listProducts.setModel(model);
   }

   private void updateUsers(List<UserDetails> users) {
      DefaultListModel model = new DefaultListModel();
      for (UserDetails user : users) {
         model.addElement(new UserDetailsWrapper(user));
      }

      _listUsers.setModel(model);
   }

   /**
    * List entry that shows a Product by its file specifier.
    */
   private static class ProductMetaDataWrapper implements Comparable<ProductMetaDataWrapper> {
      private final ProductMetaData _product;

      private ProductMetaDataWrapper(ProductMetaData product) {
         _product = product;
      }

      @Override
      public String toString() {
         return _product.getFileSpecifier();
      }

      /**
       * Orders by file specifier ignoring case, so "alpha" sorts before "Beta".
       */
      @Override
      public int compareTo(ProductMetaDataWrapper o) {
         return _product.getFileSpecifier().compareToIgnoreCase(o._product.getFileSpecifier());
      }
   }

   /**
    * Returns the selected products cast back from the raw JList values; the list is empty when
    * nothing is selected.
    */
   private List<ProductMetaDataWrapper> getSelectedProducts() {
      Object[] selectedValues = _listProducts.getSelectedValues();
      ArrayList<ProductMetaDataWrapper> users = new ArrayList<ProductMetaDataWrapper>(selectedValues.length);
      for (Object value : selectedValues) {
         users.add((ProductMetaDataWrapper) value);
      }
      return users;
   }

   private List<UserDetailsWrapper> getSelectedUsers() {
      Object[] selectedValues = _listUsers.getSelectedValues();
      ArrayList<UserDetailsWrapper> users = new ArrayList<UserDetailsWrapper>(selectedValues.length);
      for (Object value : selectedValues) {
         users.add((UserDetailsWrapper) value);
      }
      return users;
   }

   private class GiftAction extends AbstractAction {
      private GiftAction() {
         super("Gift Selected Products");
         putValue(SHORT_DESCRIPTION, "Gift the selected Products to the selected Users");
      }

      @Override
      public void actionPerformed(ActionEvent ae) {
         // Both selections are read and checked on the event thread before any work starts. The
         // task uses these captured lists, so selection changes during gifting do not affect it.
         final List<ProductMetaDataWrapper> products = getSelectedProducts();
         if (products.isEmpty()) {
            D20LF.Dlg.showError(_blocker, "Select at least one Product");
            return;
         }

         final List<UserDetailsWrapper> users = getSelectedUsers();
         if (users.isEmpty()) {
            D20LF.Dlg.showError(_blocker, "Select at least one User");
            return;
         }

         // With two products and three users this asks "Gift 2 Product(s) to 3 User(s)?" and, if
         // confirmed, leads to six gift calls.
         if (!D20LF.Dlg.showConfirmation(_blocker, "Gift " + products.size() + " Product(s) to " + users.size() + " User(s)?"))
            return;

         class GiftTask extends BlockerControl {
            GiftTask() {
               super(GiftTask.class, "Gifting...", _blocker);

               startThread();
            }

            @Override
            protected void work() {
               DLCCreatorServices svcCreator = _wrp.svcCreator();

               // Products in the outer loop and users in the inner loop, so each product goes to
               // every selected user.
               for (ProductMetaDataWrapper product : products) {
                  String fileSpecifier = product._product.getFileSpecifier();
                  for (UserDetailsWrapper user : users) {

                     try {
                        // Each call is bracketed by a MinPause created with 1000 ms and concluded
                        // after the call, while the blocker shows which pair is in progress.
                        MinPause paws = new MinPause(1000L);
                        _blocker.updateMessage("Gifting " + fileSpecifier + " to " + user._user.getUsername() + "...");
                        svcCreator.giftProductToUser(user._user.getID(), fileSpecifier);
                        paws.conclude();
                     } catch (Exception e) {
                        final String msg = "Failed to gift: " + fileSpecifier + " to: " + user._user.getUsername();
                        LoggingManager.severe(GiftTask.class, msg, e);
                        D20LF.Dlg.showError(_blocker, msg, e);
                     }
                  }
               }
            }
         }
         new GiftTask();
      }
   }
}
