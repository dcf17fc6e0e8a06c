/*
 * Hosts an Ace code editor page, served by a local HTTP server on the given port, inside a
 * JxBrowser panel and exposes it as a JavaFX node. buildNode creates the inner EditorRegion, which
 * puts the initial text and an autocomplete word map on the page's window object and then loads
 * either the code editor page or the plain text page. The outer getters and setters delegate to
 * that region, so they need buildNode to have run first. Every editor operation is JavaScript
 * executed in the browser's main frame, and deactivate closes the browser.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.script.editor;

import com.ralvavia.jfx.node.D20AbstractNodeWrap;
import com.ralvavia.temp_extraction.common.jxbrowser.JxBrowserBasicPanel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.Parent;

import org.apache.log4j.Logger;

public class AceBrowserPanel extends D20AbstractNodeWrap<Parent> {

    private static final Logger lg = Logger.getLogger(AceBrowserPanel.class);
    private int _port;
    private EditorRegion viewer;
    private String content;
    /**
     * Word lists keyed by string; the three-argument constructor turns null into an empty map, and
     * an empty map makes buildNode pick the plain text page.
     */
    private Map<String, List<String>> autocomplete;

    /**
     * Leaves content and autocomplete null, so buildNode always loads the plain text editor page
     * for a panel built this way.
     */
    public AceBrowserPanel(int port) {
        _port = port;
    }

    public AceBrowserPanel(int port, String content, Map<String, List<String>> autocomplete) {
        _port = port;
        this.content = content;

        if (autocomplete == null) {
            this.autocomplete = new HashMap<>();
        } else {
            this.autocomplete = autocomplete;
        }
    }

    @Override
    public Parent buildNode() {
        // Null or empty autocomplete means there are no words to offer, so EditorRegion(true)
        // loads textEditor.html; any entries select editor.html instead.
        if (autocomplete == null || autocomplete.size() == 0) {
            viewer = new EditorRegion(true);
        } else {
            viewer = new EditorRegion(false);
        }
        return viewer.panel;
    }

    public String getCode() {
        return viewer.getCode();
    }

    public void setCode(String code) {
        viewer.setCode(code);
    }

    public void highlightErrors(Map<Integer, String> result) {
        viewer.highlightErrors(result);
    }

    public EditorRegion accessEditor() {
        return viewer;
    }


    public class EditorRegion {

        private JxBrowserBasicPanel panel;

        private EditorRegion(boolean useText) {

            panel = new JxBrowserBasicPanel();
            // The inject callback is registered before loadURL so the first load already gets it;
            // it runs as each frame's JavaScript context is prepared, so content and the word map
            // are on window before the page's own scripts read them.
            panel.getBrowser().set(InjectJsCallback.class, params -> {
                JsObject window = (JsObject) params.frame().executeJavaScript("window");
                window.putProperty("content", content);
                // The map arrives as JSON text rather than a JS object: a map of "keys" to
                // ["a","b"] becomes the string {"keys":["a","b"]}, which the page must parse
                // itself.
                window.putProperty("wordsAceAutocomplete", new ObjectMapper().valueToTree(autocomplete).toString());
                return InjectJsCallback.Response.proceed();
            });

            String url = "http://localhost:" + _port + "/ace/editor.html";

            if (useText){
                url = "http://localhost:" + _port + "/ace/textEditor.html";
            }

            panel.loadURL(url);
        }

        public String getCode() {
            // A one-element array lets the lambda hand back the value; if there is no main frame
            // the slot stays null and null is returned.
            String[] retv = new String[1];
            panel.getBrowser().mainFrame().ifPresent(frame -> {
                        retv[0] = (String) frame.executeJavaScript("editor.getValue();");
                    }
            );
            return retv[0];
        }

        public void setCode(String code) {
            // JSON-encoded so quotes and line breaks in the code stay a valid JS string literal
            String codeLiteral = new ObjectMapper().valueToTree(String.valueOf(code)).toString();

            panel.getBrowser().mainFrame().ifPresent(frame -> {

                        frame.executeJavaScript("editor.setValue(" + codeLiteral + ");");

                    }
            );
        }

        public void setSyntaxChecking(boolean syntaxChecking) {

            // Ace's session worker does the background syntax checking, so this switches its error
            // annotations on or off.
            panel.getBrowser().mainFrame().ifPresent(frame -> {
                        if (syntaxChecking) {
                            frame.executeJavaScript("editor.session.setUseWorker(true);");
                        } else {
                            frame.executeJavaScript("editor.session.setUseWorker(false);");
                        }
                    }
            );
        }

        public void setMode(String path) {
            panel.getBrowser().mainFrame().ifPresent(frame -> {
                        // The path is placed between double quotes exactly as given.
                        frame.executeJavaScript("editor.session.setMode(\"" + path + "\");");
                    }
            );
        }

        public void highlightErrors(Map<Integer, String> result) {
            // Encoded twice: the map first becomes JSON text such as {"3":"missing ;"}, with
            // integer keys turned into strings, and that text then becomes a quoted JS string
            // literal, so applyValidationResults receives a string to parse.
            String validations = new ObjectMapper().valueToTree(result).toString();
            String validationsLiteral = new ObjectMapper().valueToTree(validations).toString();
            panel.getBrowser().mainFrame().ifPresent(frame -> {
                frame.executeJavaScript("applyValidationResults(" + validationsLiteral + ")");
            });
        }
    }

    public void deactivate() {

        // If close throws, closeBrowser is called as the fallback.
        try {
            viewer.panel.close();
        } catch (Exception e) {
            viewer.panel.closeBrowser();
        }

        // A background task waits one second and then prints a confirmation on success; nothing
        // waits for it, so deactivate returns at once.
        Task<Void> sleeper = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                return null;
            }
        };
        sleeper.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent event) {
                System.out.println("Browser closed successfully");
            }
        });
        new Thread(sleeper).start();
    }
}
