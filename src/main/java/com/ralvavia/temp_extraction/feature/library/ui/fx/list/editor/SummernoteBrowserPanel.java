/*
 * Embeds a Summernote rich-text editor, loaded from a local HTTP port, in a JxBrowser panel and
 * reads and writes its HTML through jQuery calls on the main frame. Initial content goes in twice:
 * as window.content before the page loads, and through setCode once the load has finished.
 * buildNode creates the region and writes any non-null content again.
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

public class SummernoteBrowserPanel extends D20AbstractNodeWrap<Parent>
{
	private static final Logger lg = Logger.getLogger(SummernoteBrowserPanel.class);
	private int _port;
	private EditorRegion viewer;
	private String _content;
	private Map<String, List<String>> autocomplete;

    public SummernoteBrowserPanel(int port){
        this._port = port;
    }
    public SummernoteBrowserPanel(int port, String content){
        this._port = port;
        _content   = content;
    }

	@Override
	public Parent buildNode() {
		viewer = new EditorRegion();
		// The region constructor has already written the content, so non-null content is set a
		// second time here.
		if (_content != null)
			setCode(_content);

		return viewer.panel;
	}

    public String getCode(){
        return viewer.getCode();
    }
    public void setCode(String code){
        viewer.setCode(code);
    }

	public void deactivate() {
        // Closes the browser directly, with no delay and no fallback.
        viewer.panel.closeBrowser();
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
            panel.getBrowser().set(InjectJsCallback.class, (InjectJsCallback) params -> {
                JsObject window = (JsObject)params.frame().executeJavaScript("window");
                // The assignment inside the expression also stores an empty string in _content, so
                // later reads of the field get "" instead of null.
                window.putProperty("content", _content == null ?  _content="" : _content);
                return InjectJsCallback.Response.proceed();
            });
			String url = "http://localhost:"+_port+"/summernote/editor.html";
            // Uses the waiting load, unlike loadURL in the other panels, so the setCode on the
            // next line runs against a page that has finished loading.
            panel.loadUrlAndWait(url);

            setCode(_content);
		}

        public String getCode(){
            String retv[] = new String[1];
			// Summernote's code call with no value returns the editor's HTML; the result is null
			// when there is no main frame.
			panel.getBrowser().mainFrame().ifPresent(frame -> retv[0] = (String) frame.executeJavaScript("$('#summernote').summernote('code');"));
            return retv[0];
        }
        public void setCode(String code){
			panel.getBrowser().mainFrame().ifPresent(frame -> frame.executeJavaScript("$('#summernote').summernote('code',"+jsString(code)+");"));
        }
	}
}
