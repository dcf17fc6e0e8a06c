/*
 * Embeds a Blockly editor page from a local HTTP port in a JxBrowser panel. Its only injected
 * value is window.content, which is set before each page load. Code is read and written by running
 * editor.getValue and editor.setValue on the main frame, which does nothing when there is no
 * frame. buildNode must run before any editor call, because the region is created only there.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.list.editor;

import com.ralvavia.jfx.node.D20AbstractNodeWrap;
import com.ralvavia.temp_extraction.common.jxbrowser.JxBrowserBasicPanel;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.List;
import java.util.Map;

import javafx.scene.Parent;

import org.apache.log4j.Logger;

public class BlocklyBrowserPanel extends D20AbstractNodeWrap<Parent>
{
	private static final Logger lg = Logger.getLogger(BlocklyBrowserPanel.class);
	private int _port;
	private EditorRegion viewer;
	private String content;
	private Map<String, List<String>> autocomplete;

    public BlocklyBrowserPanel(int port){
        // Leaves content null, and that null is what gets injected as window.content.
        this._port = port;
    }
    public BlocklyBrowserPanel(int port, String content, Map<String, List<String>> autocomplete){
        this._port = port;
        this.content = content;
        this.autocomplete = autocomplete;
    }

	@Override
	protected Parent buildNode() {
        viewer = new EditorRegion();
		return viewer.panel;
	}

    public String getCode(){
        return viewer.getCode();
    }
    public void setCode(String code){
        viewer.setCode(code);
    }

    public void deactivate() {
        // Shutdown is left entirely to the panel's own deactivate.
        viewer.panel.deactivate();
    }

    // Quotes a value as a JavaScript string literal.
    private static String jsString(String value){
        return "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(value))) + "\"";
    }

    private class EditorRegion
	{
        private JxBrowserBasicPanel panel = new JxBrowserBasicPanel();

        private EditorRegion()
		{
            // Registered before the URL is loaded, so the page finds the content on window.
            panel.getBrowser().set(InjectJsCallback.class, (InjectJsCallback) params -> {
                JsObject window = (JsObject)params.frame().executeJavaScript("window");
                // Unlike the Ace panel, the content is passed without trimming.
                window.putProperty("content",content);
                return InjectJsCallback.Response.proceed();
            });

			String url = "http://localhost:"+_port+"/blockly/editor.html";

            panel.loadURL(url);

		}

        public String getCode(){
            // The array carries the lambda's result out; it returns null when no main frame
            // exists.
            String retv[] = new String[1];
            panel.getBrowser().mainFrame().ifPresent(frame -> retv[0] = (String) frame.executeJavaScript("editor.getValue();"));
            return retv[0];
        }
        public void setCode(String code){
            // The code is escaped and quoted with jsString, so quotes and line breaks reach
            // setValue intact.
            panel.getBrowser().mainFrame().ifPresent(frame -> frame.executeJavaScript("editor.setValue("+jsString(code)+");"));
        }

        public void setMode(String path){
            panel.getBrowser().mainFrame().ifPresent(frame -> frame.executeJavaScript("editor.session.setMode("+jsString(path)+");"));
        }
	}
}
