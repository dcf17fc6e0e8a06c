/*
 * Builds a printable HTML page for a creature by reading a template file chosen from preferences,
 * replacing each placeholder key found in its lines with the value its print strategy parses from
 * the creature, and opening the result in a browser from a temporary file. print drives the flow:
 * getTemplateFile picks the file, the loop builds the text, and openHtml writes and launches it.
 * Read failures are logged and shown on the app frame, while write or launch failures are shown
 * against the source component.
 */
package com.calsatro.d20.common.print;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.options.D20PreferencesModel;
import com.calsatro.util.BrowserLauncher;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Parses and prints template
 */
public class PrintHandler {
    public static final String
            DEFAULT_TEMPLATE = "Basic.html";

    /**
     * Uses currently saved preferences template
     */
    public static void print(JComponent src, AbstractApp app, CreatureTemplate template) {
        String html = "";

        File file = getTemplateFile(app);
        PrinterContent content = new PrinterContent(app);

        try {
            // Lines are joined below with no separator added, so any line breaks in the output
            // come only from what readLinesFromFile returns.
            String[] lines = FileLibrary.readLinesFromFile(file, '#');
            for (String line : lines) {
                // loop through the strategy
                for (Map.Entry<String, CreaturePrintStrategy> entry : content.getStrategies().entrySet()) {
                    // Every strategy key is checked against each line, so one line can hold
                    // several placeholders, and replace swaps every occurrence of a key.
                    if (line.contains(entry.getKey())) {
                        String value = entry.getValue().parseValue(template);
                        line = line.replace(entry.getKey(), value);
                    }
                }
                html += line;
            }
            openHtml(html, template.getName(), src);
        } catch (IOException e) {
            String msg = "Could not read the template file " + file.getName() + ".";
            LoggingManager.warn(PrintHandler.class, msg + "\n" + e);
            D20LF.Dlg.showError(app.accessFrame(), msg);
        }
    }

    private static File getTemplateFile(AbstractApp app) {
        String prefTemplate = "";
        D20PreferencesModel prefs = app.accessPreferences();
        // A missing or empty preference falls back to DEFAULT_TEMPLATE, and both paths are
        // relative to the working directory.
        if (null != prefs.accessObject("creature_print_tmpl")) {
            prefTemplate = (String) prefs.accessObject("creature_print_tmpl");
        }
        // if no preference setting exist, use Basic template
        if (!prefTemplate.isEmpty())
            return new File("res/templates/print/" + prefTemplate);
        else
            return new File("res/templates/print/" + DEFAULT_TEMPLATE);
    }

    private static void openHtml(String html, String ctrName, JComponent src) {
        try {
            LoggingManager.info(PrintHandler.class, html);
            ctrName = FileLibrary.encodeIllegalCharacters(ctrName);
            ctrName = ctrName.replace(' ', '_');
            String prefix = ctrName + "_";
            // createTempFile needs a prefix of at least three characters, so an empty name gives
            // "_" padded to "___" and "A" gives "A___".
            File file = File.createTempFile(prefix.length() < 3 ? prefix + "__" : prefix, ".html");
            FileLibrary.writeDataToFile(html.getBytes(), file);
            BrowserLauncher.openURL("file://" + file.getAbsolutePath());
        } catch (IOException ioe) {
            D20LF.Dlg.showError(src,
                    "Failed to write Creature data to HTML", ioe);
        } catch (UserVisibleException uve) {
            D20LF.Dlg.showError(src, uve);
        }
    }

}
