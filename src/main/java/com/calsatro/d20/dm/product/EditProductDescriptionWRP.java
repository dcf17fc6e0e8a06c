/*
 * Provides a resizable dialog panel for editing a product description as Markdown in a monospaced
 * text area, with a second tab that shows it rendered as HTML in a JavaFX WebView. The WebView is
 * built later on the JavaFX thread. Selecting the preview tab reads the trimmed text on the Swing
 * thread, converts it on the JavaFX thread, and passes any conversion error back to Swing for
 * display. A dirty flag set by text edits makes cancel ask for confirmation. A help button floats
 * over the tabs' top-right corner and opens a non-modal Markdown cheat sheet.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.net.CookieHandler;
import java.net.CookieManager;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class EditProductDescriptionWRP extends D20OKCancelReadyPanel {
   private static final Font F = new Font("monospaced", Font.PLAIN, 12);

   private final JTextArea _textDesc = LAF.Text.area();
   private WebView _webView;

   private boolean _dirty;

   EditProductDescriptionWRP(final String description) {
      // Populate and watch for updates
      _textDesc.setFont(F);
      _textDesc.setText(description);
      _dirty = false;
      // The listener is added only after the initial setText, so loading the existing description
      // does not mark the panel dirty.
      _textDesc.getDocument().addDocumentListener(new ContentChangedAdapter() {
         protected void recognizeChange() {
            _dirty = true;
         }
      });

      // HTML preview. Initialized later on UI thread of JavaFX.
      final JFXPanel jfx = new JFXPanel();
      // Creating the JFXPanel starts the JavaFX toolkit, and the WebView must be created on its
      // thread. Later preview updates are also queued with runLater, so they run after this and
      // _webView is already set.
      Platform.runLater(new Runnable() {
         @Override
         public void run() {
            // Keeps the JavaFX runtime alive when its last window closes, so the preview still
            // works when the dialog is opened again.
            Platform.setImplicitExit(false);
            // This replaces the JVM-wide default cookie handler each time a panel is constructed.
            CookieHandler.setDefault(new CookieManager());

            _webView = new WebView();
            _webView.setContextMenuEnabled(false);
            jfx.setScene(new Scene(_webView));
         }
      });

      // Tabbed interface
      final JTabbedPane tabs = D20LF.Spcl.tabs();
      tabs.addTab("Edit Markdown", LAF.Area.sPane(_textDesc));
      tabs.addTab("Preview HTML", jfx);
      tabs.addChangeListener(new ChangeListener() {
         @Override
         public void stateChanged(ChangeEvent ce) {
            // Index 1 is the "Preview HTML" tab, given the order of the addTab calls above.
            if (tabs.getSelectedIndex() == 1) {
               // The text is read here on the Swing thread, before switching to the JavaFX thread,
               // because Swing components belong to the event dispatch thread.
               final String markdown = peekDescription();
               Platform.runLater(new Runnable() {
                  @Override
                  public void run() {
                     String html;
                     try {
                        html = ProductPublisherWRP.markdownToHTML(markdown);
                     }
                     catch (final UserVisibleException uve) {
                        // The error dialog is a Swing component, so it is sent back to the Swing
                        // thread rather than shown from the JavaFX thread.
                        SwingUtilities.invokeLater(new Runnable() {
                           @Override
                           public void run() {
                              D20LF.Dlg.showError(EditProductDescriptionWRP.this, uve);
                           }
                        });
                        // On a conversion error the preview is cleared instead of keeping stale
                        // HTML.
                        html = "";
                     }
                     _webView.getEngine().loadContent(html);
                  }
               });
            }
         }
      });

      // Layout
      setLayout(new BorderLayout());
      setBorder(D20LF.Brdr.padded(2));
      add(new Floater(tabs), BorderLayout.CENTER);

      // Finalize
      setPreferredSize(new Dimension(750, 600));
      setResizable(true);
      setInitialFocusComponent(_textDesc);
   }

   /**
    * Has no layout manager; doLayout places the tabs over the whole area and the help button on
    * the higher palette layer, so the button overlaps the tab strip.
    */
   private class Floater extends JLayeredPane {
      private final JComponent _content;
      private final JButton _buttonHelp;

      Floater(JComponent content) {
         _content = content;
         add(content, DEFAULT_LAYER);

         // Link to a Markdown help text.
         _buttonHelp = LAF.Button.commonSmall(new AbstractAction("Markdown Help") {
            @Override
            public void actionPerformed(ActionEvent e) {
               new MarkdownHelpWRP().showDialog(EditProductDescriptionWRP.this);
            }
         });
         add(_buttonHelp, PALETTE_LAYER);
      }

      @Override
      public void doLayout() {
         Dimension size = getSize();
         _content.setBounds(0, 0, size.width, size.height);

         Dimension helpSize = _buttonHelp.getPreferredSize();
         // The button is pinned to the top-right corner at its preferred size, e.g. width 750 and
         // a 120-wide button gives x = 630.
         _buttonHelp.setBounds(size.width - helpSize.width, 0, helpSize.width, helpSize.height);
      }
   }

   private class MarkdownHelpWRP extends D20OKReadyPanel {
      MarkdownHelpWRP() {
         StringBuilder msg = new StringBuilder();

         msg.append("Heading\n=======");
         msg.append("\n\nSub-heading\n-----------");
         msg.append("\n\n### Another deeper heading");
         msg.append("\n\nParagraphs are separated\nby a blank line.");
         msg.append("\n\nText attributes *italic*, **bold**, `monospace`.");
         msg.append("\n\nA [link](http://example.com).\n<<<   No space between ] and (  >>>");
         msg.append("\n\nUnordered list:\n\n  * apples\n  * oranges\n  * pears");
         msg.append("\n\nNumbered list:\n\n  1. apples\n  2. oranges\n  3. pears");

         JTextArea html = LAF.Text.area();
         html.setText(msg.toString());
         html.setFont(F);
         html.setName("PopupDialogText");

         // Assemble
         setLayout(new BorderLayout());

         add(html, BorderLayout.CENTER);
         setPreferredSize(new Dimension(400, 500));
         // Non-modal, so the help can stay open while the user edits the description.
         setModal(false);
      }

      @Override
      public String getTitle() {
         return "Markdown Help";
      }
   }

   /**
    * Leading and trailing whitespace is trimmed; the preview renders this same trimmed text.
    */
   String peekDescription() {
      return _textDesc.getText().trim();
   }

   @Override
   public String getTitle() {
      return "Edit Product Description";
   }

   @Override
   protected void recognizePressedCancel() throws Exception {
      // Only asks when the text has been edited since the panel opened; declining calls
      // haltCancelRecognition, which keeps the dialog open.
      if (_dirty) {
         String msg = "The Description has unsaved changes that will be discarded if you cancel."
                  + " Are you sure you want to cancel?";
         if (!D20LF.Dlg.showConfirmation(this, msg))
            haltCancelRecognition();
      }
   }
}
