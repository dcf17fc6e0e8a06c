/*
 * Embeds a browser-based editor page, served from localhost on the given port, in a JavaFX node,
 * and reads and writes the editor's text by running JavaScript in the page's main frame. buildNode
 * creates the EditorRegion, which injects the content string as window.content and then loads the
 * page; getCode, setCode and deactivate all go through that region, so buildNode must have run
 * first.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.script.editor;

import com.ralvavia.jfx.node.D20AbstractNodeWrap;
import com.ralvavia.temp_extraction.common.jxbrowser.JxBrowserBasicPanel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.List;
import java.util.Map;

import javafx.scene.Parent;

import org.apache.log4j.Logger;

public class BlocklyBrowserPanel extends D20AbstractNodeWrap<Parent> {

    private static final Logger lg = Logger.getLogger(BlocklyBrowserPanel.class);

    private int _port;
    private EditorRegion viewer;
    private String content;
    private Map<String, List<String>> autocomplete;

    /**
     * Leaves content and autocomplete null.
     */
    public BlocklyBrowserPanel(int port) {
        _port = port;
    }

    public BlocklyBrowserPanel(int port, String content, Map<String, List<String>> autocomplete) {
        _port = port;
        this.content = content;
        this.autocomplete = autocomplete;
    }

    @Override
    protected Parent buildNode() {
        viewer = new EditorRegion();
        return viewer.panel;
    }

    public String getCode() {
        return viewer.getCode();
    }

    public void setCode(String code) {
        viewer.setCode(code);
    }

    public void deactivate() {
        viewer.panel.deactivate();
    }

    // Quotes and escapes a value as a JavaScript string literal
    private static String toJsString(String value) {
        // Jackson turns the string into a JSON text node, so a"b becomes "a\"b"; String.valueOf
        // turns null into the four-letter text null before quoting.
        return new ObjectMapper().valueToTree(String.valueOf(value)).toString();
    }


    private class EditorRegion  {
        private JxBrowserBasicPanel panel = new JxBrowserBasicPanel();

        private EditorRegion() {

            // The callback sets window.content each time a frame's scripts are about to start, so
            // the page can read the content while it loads.
            panel.getBrowser().set(InjectJsCallback.class, (InjectJsCallback) params -> {
                JsObject window = (JsObject) params.frame().executeJavaScript("window");
                window.putProperty("content", content);
                return InjectJsCallback.Response.proceed();
            });

            String url = "http://localhost:" + _port + "/blockly/editor.html";
            panel.loadURL(url);
        }

        public String getCode() {
            // A one-element array lets the lambda pass out the result; with no main frame the
            // method returns null.
            final String[] retv = new String[1];
            panel.getBrowser().mainFrame().ifPresent(frame ->
                    retv[0] = (String) frame.executeJavaScript("editor.getValue();")
            );
            return retv[0];
        }

        public void setCode(String code) {
            // Without a main frame the call does nothing, so the text is silently not set.
            panel.getBrowser().mainFrame().ifPresent(frame ->
                    frame.executeJavaScript("editor.setValue(" + toJsString(code) + ");")
            );
        }

        public void setMode(String path) {
            // The mode path is quoted the same way as the code in setCode.
            panel.getBrowser().mainFrame().ifPresent(frame ->
                    frame.executeJavaScript("editor.session.setMode(" + toJsString(path) + ");")
            );
        }
    }
}
