/*
 * Builds a "Sounds" options tab with one row per sound event: a folder button to choose .wav
 * files, a label, a reset button and a volume slider from 0 to 100. Each row is tied to a sound
 * id, and that id is what the file action, the reset action and the slider handler act on. After
 * any change, the app's whole sound map is stored in preferences under "useCustomSounds" and the
 * preferences are saved, so every edit is kept at once.
 */
package com.calsatro.d20.common.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;

import org.apache.log4j.Logger;

public class Console_OptionsContent_Sounds extends TabbedStackContent {
   private static final Logger lg = Logger.getLogger(Console_OptionsContent_Sounds.class);
   private AbstractApp _app;
   private ArrayList<String> _labels;
   private ArrayList<Byte> _buttons;
   /**
    * One entry per row holding the text form of that sound's file list, filled while the rows are
    * built.
    */
   private ArrayList<String> _files;

   public Console_OptionsContent_Sounds(AbstractApp app){
      this._app = app;
   }

   public String getName() {
      return "Sounds";
   }

   protected JComponent buildContent() {

      // _labels and _buttons are parallel lists: index i in both is one row, and the row's sound
      // is found by its id in _buttons.
      this._labels = new ArrayList();
      this._buttons = new ArrayList();
      this._files = new ArrayList();
      this._labels.add("Cancel");
      this._buttons.add(D20Sound.ID.CANCEL.getId());
      this._labels.add("Dice");
      this._buttons.add(D20Sound.ID.DICE.getId());
      this._labels.add("Chat");
      this._buttons.add(D20Sound.ID.CHAT.getId());
      this._labels.add("Next in initiative");
      this._buttons.add(D20Sound.ID.NEXT_IN_INIT.getId());
      this._labels.add("Initiative updated");
      this._buttons.add(D20Sound.ID.NEW_IN_INIT.getId());
      this._labels.add("Movement");
      this._buttons.add(D20Sound.ID.MOVEMENT.getId());
      this._labels.add("Start initiative");
      this._buttons.add(D20Sound.ID.INIT_MODE.getId());
      this._labels.add("Exit initiative");
      this._buttons.add(D20Sound.ID.FREE_MODE.getId());
      this._labels.add("Attack");
      this._buttons.add(D20Sound.ID.ATTACK.getId());
      this._labels.add("Possible critical hit");
      this._buttons.add(D20Sound.ID.POSSIBLE_CRIT.getId());
      this._labels.add("Confirmed critical hit");
      this._buttons.add(D20Sound.ID.CONFIRMED_CRIT.getId());
      this._labels.add("Missed attack");
      this._buttons.add(D20Sound.ID.MISS.getId());
      this._labels.add("Critical miss");
      this._buttons.add(D20Sound.ID.CRIT_MISS.getId());
      this._labels.add("Cast a spell");
      this._buttons.add(D20Sound.ID.CAST_SPELL.getId());
      this._labels.add("Apply Damage");
      this._buttons.add(D20Sound.ID.DEAL_DAMAGE.getId());
      this._labels.add("Apply healing");
      this._buttons.add(D20Sound.ID.HEAL_DAMAGE.getId());
      this._labels.add("Destroy creature");
      this._buttons.add(D20Sound.ID.DESTROY_CREATURE.getId());
      this._labels.add("Kill creature");
      this._buttons.add(D20Sound.ID.KILL_CREATURE.getId());
      this._labels.add("Log on");
      this._buttons.add(D20Sound.ID.LOG_ON.getId());
      this._labels.add("Log off");
      this._buttons.add(D20Sound.ID.LOG_OFF.getId());
      ArrayList soundMap = this._app.accessSound().getSoundMap();
      // Because the row count is nonzero, GridLayout ignores the 5 and derives the columns from
      // the component count: 20 rows and 80 components give 4 columns.
      JComponent areaStack = LAF.Area.clear(new GridLayout(this._labels.size(), 5));

      for(int i = 0; i < this._labels.size(); ++i) {
         // Each row's actions capture the row's sound id, not its index, so they act on that sound
         // whatever order the rows end up in.
         areaStack.add(LAF.Button.icon(LAF.Icons.loadFolder(), new SelectFileNamesAction(this._buttons.get(i))), i, 0);
         areaStack.add(D20LF.L.labelCommon_Left(this._labels.get(i)), i, 1);
         areaStack.add(LAF.Button.miniX(new SetToDefaultAction(this._buttons.get(i))), i, 2);
         JSlider slider = D20LF.Spcl.slider();
         slider.setOrientation(JSlider.HORIZONTAL);
         // The slider's name holds its row index as text. sliderChange parses it back to find the
         // row's sound, so it must stay a plain integer.
         slider.setName(String.valueOf(i));
         // The value is set before the range, which works because a new JSlider already spans 0 to
         // 100; the float volume is truncated, so 42.7 shows as 42.
         slider.setValue((int) D20Sound.ID.getSoundByID(this._buttons.get(i)).getVolume());
         slider.setMinimum(0);
         slider.setMaximum(100);
         slider.setPaintTrack(true);
         slider.setPaintTicks(true);
         slider.setMajorTickSpacing(10);
         slider.addChangeListener(this::sliderChange);
         areaStack.add(slider, i, 3);
         // Read by position i in the sound map, not looked up by the row's id.
         this._files.add(((D20Sound.sound)soundMap.get(i)).files.toString());
      }

      areaStack.setBorder(D20LF.Brdr.padded(2));
      Box box = Box.createVerticalBox();
      box.add(areaStack);
      box.add(Box.createVerticalStrut(4));
      JScrollPane sPane = LAF.Area.sPane(PanelFactory.newHuggingPanelN(box), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      sPane.setBorder(null);
      return sPane;
   }

   public void sliderChange(ChangeEvent e) {
      JSlider source = (JSlider)e.getSource();
      // Events fired while the knob is dragged are skipped, so preferences are written once, on
      // release. For example, slider "3" maps to _buttons index 3, the next-in-initiative id, and
      // releasing it at 70 sets that sound's volume to 70.0.
      if (!source.getValueIsAdjusting()) {
         float volume = (float)source.getValue();
         D20Sound.ID.getSoundByID(this._buttons.get(Integer.valueOf(source.getName()))).setVolume(volume);
         // The whole sound map is stored, so the files and volume of every sound are saved
         // together, not only this one.
         this._app.accessPreferences().assignObject("useCustomSounds", this._app.accessSound().getSoundMap());
         this._app.savePreferences();
      }

   }

   class SetToDefaultAction extends AbstractAction {
      private byte _type;

      /**
       * _type is the id of the sound whose row holds this reset button.
       */
      SetToDefaultAction(byte type) {
         this.putValue(SHORT_DESCRIPTION, "Reset audio to system default.");
         this._type = type;
      }

      public void actionPerformed(ActionEvent e) {
         // resetSoundMap resets the files of every sound, so each other sound gets its own files
         // back and only this row's sound keeps the default ones. Volumes are left as they are.
         D20Sound sound = Console_OptionsContent_Sounds.this._app.accessSound();
         ArrayList soundMap = sound.getSoundMap();
         // Each sound's file names are copied before the reset so they can be loaded back
         // afterwards; index i in this list matches index i in soundMap.
         ArrayList<String[]> files = new ArrayList();
         for (Object snd : soundMap) files.add(((D20Sound.sound) snd).getFilesAsArray());
         sound.resetSoundMap();
         for (int i = 0; i < soundMap.size(); ++i) {
            int id = ((D20Sound.sound) soundMap.get(i)).getID();
            if (id != this._type) sound.load(id, files.get(i));
         }
         Console_OptionsContent_Sounds.this._app.accessPreferences().assignObject("useCustomSounds", Console_OptionsContent_Sounds.this._app.accessSound().getSoundMap());
         Console_OptionsContent_Sounds.this._app.savePreferences();
      }
   }

   class SelectFileNamesAction extends AbstractAction {
      private byte _type;

      SelectFileNamesAction(byte type) {
         this.putValue(SHORT_DESCRIPTION, "Select a file or files for this sound option.");
         this._type = type;
      }

      public void actionPerformed(ActionEvent e) {
         List<File> files = Console_OptionsContent_Sounds.this.chooseFiles();
         // A cancelled dialog yields an empty list, so nothing is loaded or saved.
         if (files.isEmpty()) {
            return;
         }

         // Playback puts the sound's folder before each name, so names are passed relative to it:
         // a file in that folder keeps its bare name, and files elsewhere are found too.
         File dir = new File(D20Sound.ID.getSoundByID(this._type).getPath()).getAbsoluteFile();
         ArrayList<String> names = new ArrayList();
         files.forEach((f) -> {
            // Both paths are made absolute first because Path.relativize throws when one is
            // absolute and the other is not. For example, with the folder res/wav/dice,
            // res/wav/dice/roll.wav becomes roll.wav and res/wav/chat/ping.wav becomes
            // ../chat/ping.wav.
            names.add(dir.toPath().relativize(f.getAbsoluteFile().toPath()).toString());
         });
         // The chosen names replace this sound's files before the whole sound map is saved.
         Console_OptionsContent_Sounds.this._app.accessSound().load(this._type, names.toArray(new String[names.size()]));
         Console_OptionsContent_Sounds.this._app.accessPreferences().assignObject("useCustomSounds", Console_OptionsContent_Sounds.this._app.accessSound().getSoundMap());
         Console_OptionsContent_Sounds.this._app.savePreferences();
      }
   }

   /**
    * Opens a multi-select dialog that starts in res/wav/ and is filtered to .wav files. A cancel
    * arrives as UserCancelledException and becomes an immutable empty list, so callers must not
    * add to the result.
    */
   public List<File> chooseFiles(){
      ArrayList<File> files = new ArrayList();
      try {
         File[] selectedFiles = D20LF.Dlg.showFileMultiOpen(this._app, this._app.accessAppBlockerView(), "res/wav/", ".wav", "Select Files");
         for(File file : selectedFiles) {
            files.add(file);
         }
         return files;
      }catch (UserCancelledException uce){
         return Collections.emptyList();
      }
   }
}
