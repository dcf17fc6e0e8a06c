/*
 * Builds the "Themes" options tab, where a theme-name combo and a background-color button both
 * write into the app's preferences and save them at once. buildContent stacks these in a
 * one-column grid and asks the rules layer, by reflection, for an optional extra component for the
 * bottom of the tab. It wraps the result in a scroll pane. The _color field is shared:
 * buildColorSelector seeds it from preferences, MapColorArea reads it through
 * ColorUpdater.initialColor, and ColorUpdater.applyColor overwrites it. Changing the theme
 * rebuilds the frames of every gump the menu knows about.
 */
package com.calsatro.d20.common.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.lf.gump.TabletopGump;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.apache.log4j.Logger;

public class Console_OptionsContent_Theme extends TabbedStackContent {
   private static final Logger lg = Logger.getLogger(Console_OptionsContent_Theme.class);
   /**
    * Must be set before a MapColorArea is built, because its constructor reads this value through
    * initialColor.
    */
   private Color _color;
   private final AbstractApp<?> _app;

   public Console_OptionsContent_Theme(AbstractApp<?> app) {
      this._app = app;
   }

   public String getName() {
      return "Themes";
   }

   protected JComponent buildContent() {
      D20PreferencesModel prefs = this._app.accessPreferences();
      Box box = Box.createVerticalBox();
      // GridLayout(0, 1) gives one column with as many rows as children; the blank labels added
      // between rows act as spacers.
      JComponent areaStack = LAF.Area.clear(new GridLayout(0, 1));
      areaStack.add(this.buildThemeSelector(prefs));
      areaStack.add(LAF.Label.common(" "));
      areaStack.add(this.buildColorSelector("Background", "themeBGColor", prefs));
      areaStack.add(LAF.Label.common(" "));
      JComponent addOns = LAF.Area.clear(new GridLayout(0, 1));
      JComponent excludeCheckbox;
      try {
         // The rules method receives addOns and the preferences, and may return a component. Any
         // exception, including a missing method, leaves excludeCheckbox null, so the tab still
         // builds without it.
         excludeCheckbox = (JComponent)Rules.getInstance().invokeMethod("Rules.Skin.buildThemeOptions", new Object[]{addOns, prefs});
      } catch (Exception e) {
         excludeCheckbox = null;
      }

      JComponent area = LAF.Area.clear();
      area.add(areaStack, BorderLayout.NORTH);
      if (excludeCheckbox != null) {
         area.add(excludeCheckbox, BorderLayout.SOUTH);
      }

      box.add(area);
      box.add(Box.createVerticalStrut(4));
      // Only vertical scrolling is allowed; the horizontal bar is never shown, and the border is
      // removed below.
      JScrollPane sPane = LAF.Area.sPane(PanelFactory.newHuggingPanelN(box), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      sPane.setBorder(null);
      return sPane;
   }

   private JComponent buildColorSelector(String label, String prefsKey, D20PreferencesModel prefs) {
      Object fromPrefs = prefs.accessObject(prefsKey);
      // Fallback used when the preference is absent or holds something other than a Color; the
      // instanceof test already rejects null.
      this._color = new Color(253, 244, 209);
      if (fromPrefs != null && fromPrefs instanceof Color) {
         this._color = (Color)fromPrefs;
      }

      // The order matters: _color is assigned above before this updater is handed to MapColorArea,
      // which asks it for the initial color.
      ColorUpdater cu = new ColorUpdater();
      MapColorArea mca = new MapColorArea(cu);
      return mca;
   }

   private JComponent buildThemeSelector(D20PreferencesModel prefs) {
      ArrayList<String> themes = new ArrayList<>();
      themes.add("dark-001");
      themes.add("scifi-001");
      themes.add("gold-001");
      themes.add("wood-001");
      themes.add("classic-001");
      themes.add("starfinder-001");
      themes.add("dark-002");
      Collections.sort(themes);
      // Sorting first and then inserting at index 0 keeps "none" at the top regardless of how the
      // theme names sort.
      themes.add(0, "none");
      final JComboBox<String> combo = D20LF.Spcl.combo(themes.toArray(new String[themes.size()]));
      String theme = (String)prefs.accessObject("theme");
      // A null or empty stored theme leaves the combo's initial selection. The selection is set
      // before the listener is attached, so restoring it does not trigger a save or a rebuild.
      if (theme != null && !theme.isEmpty()) {
         combo.setSelectedItem(theme);
      }

      combo.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            prefs.assignObject("theme", combo.getSelectedItem());
            Console_OptionsContent_Theme.this._app.savePreferences();
            ArrayList<TabletopGump> gumps = Console_OptionsContent_Theme.this._app.accessMenu().accessAllGumps();

            // Rebuild every gump frame so the new theme takes effect
            for (TabletopGump gump : gumps) {
               // Visibility is read before the frame is discarded. A showing gump is toggled off
               // and its frame removed, the frame is cleared, and accessFrame is called again so
               // the gump gets a frame under the new theme. Only gumps that were showing are
               // toggled back on.
               boolean isShowing = gump.accessFrame(Console_OptionsContent_Theme.this._app.accessTabletop()).isOnTabletop();
               if (isShowing) {
                  Console_OptionsContent_Theme.this._app.accessTabletop().toggleGump(gump);
                  Console_OptionsContent_Theme.this._app.accessTabletop().removeGumpFrame(gump.accessFrame(Console_OptionsContent_Theme.this._app.accessTabletop()));
               }

               gump.assignFrame(null);
               gump.accessFrame(Console_OptionsContent_Theme.this._app.accessTabletop());
               if (isShowing) {
                  Console_OptionsContent_Theme.this._app.accessTabletop().toggleGump(gump);
               }
            }

         }
      });
      return D20LF.Pnl.labeled("Theme Selection", combo);
   }

   /**
    * Links MapColorArea to the preferences: every applied color replaces _color, is stored under
    * "themeBGColor" and is saved immediately.
    */
   private class ColorUpdater implements MapColorArea.ColorApplicator {
      private ColorUpdater() {
      }

      public void applyColor(Color color) {
         Console_OptionsContent_Theme.this._color = color;
         Console_OptionsContent_Theme.this._app.accessPreferences().assignObject("themeBGColor", Console_OptionsContent_Theme.this._color);
         Console_OptionsContent_Theme.this._app.savePreferences();
      }

      public Color initialColor() {
         return Console_OptionsContent_Theme.this._color;
      }
   }

   /**
    * A horizontal strip with one button. It keeps its own copy of the current color, which is used
    * as the chooser's starting color.
    */
   static class MapColorArea extends JComponent {
      private Color _color;
      private final ColorApplicator _applyColor;

      MapColorArea(ColorApplicator applyColor) {
         this._applyColor = applyColor;
         this._color = applyColor.initialColor();
         lg.debug("Initial grid color: " + this._color);
         // Children are laid out horizontally.
         this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
         this.add(LAF.Button.common(new ColorAction()));
      }

      private void updateGrid() {
         // Passes on a new Color with the same red, green, blue and alpha instead of the held
         // instance.
         Color color = new Color(this._color.getRed(), this._color.getGreen(), this._color.getBlue(), this._color.getAlpha());
         this._applyColor.applyColor(color);
      }

      private class ColorAction extends AbstractAction {
         private ColorAction() {
            super("Panel Background Color");
         }

         public void actionPerformed(ActionEvent ae) {
            Color color = JColorChooser.showDialog(MapColorArea.this, "Color", MapColorArea.this._color);
            // showDialog returns null when the dialog is cancelled, so the held color and the
            // preferences stay unchanged in that case.
            if (null != color) {
               MapColorArea.this._color = color;
               MapColorArea.this._applyColor.applyColor(color);
            }

         }
      }

      private class UpdateGridColorAction implements ActionListener {
         private UpdateGridColorAction() {
         }

         public void actionPerformed(ActionEvent ae) {
            MapColorArea.this.updateGrid();
         }
      }

      interface ColorApplicator {
         Color initialColor();

         void applyColor(Color color);
      }
   }
}
