/*
 * Hosts a Summernote rich-text editor page, loaded from localhost on the given port, inside a
 * JxBrowser panel. HTML is moved in and out of the editor by running jQuery calls in the page's
 * main frame. The initial content is injected as window.content before the page scripts run, and
 * it is also pushed through the editor's code call once loading finishes.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.script.editor;

import com.ralvavia.jfx.node.D20AbstractNodeWrap;
import com.ralvavia.temp_extraction.common.jxbrowser.JxBrowserBasicPanel;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.List;
import java.util.Map;

import javafx.scene.Parent;

import org.apache.log4j.Logger;

public class SummernoteBrowserPanel extends D20AbstractNodeWrap<Parent> {
	
	private static final Logger lg = Logger.getLogger(SummernoteBrowserPanel.class);
	
	private int _port;
	private EditorRegion viewer;
	private String _content;
	private Map<String, List<String>> autocomplete;
	
	public SummernoteBrowserPanel(int port) {
		this._port = port;
	}
	
	public SummernoteBrowserPanel(int port, String content) {
		this._port = port;
		this._content = content;		
	}
	
	@Override
	public Parent buildNode() {
		viewer = new EditorRegion();
		// The EditorRegion constructor has already set this content once; this call sets it again
		// after viewer is assigned.
		if(_content != null)
			setCode(_content);
		return viewer.panel;
	}
	
	public String getCode() {
		return viewer.getCode();
	}
	public void setCode(String _content) {
		viewer.setCode(_content);
	}
	public void deactivate() {
		viewer.panel.closeBrowser();
	}

	// Escapes text for use inside a single-quoted JavaScript string literal.
	private static String escapeForJs(String value) {
		// String.valueOf turns a null value into the text "null"; for example, it's "ok" becomes
		// it\'s \"ok\".
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\\':
					sb.append("\\\\");
					break;
				case '\'':
					sb.append("\\'");
					break;
				case '"':
					sb.append("\\\"");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case 0x2028:
					sb.append("\\u2028");
					break;
				case 0x2029:
					sb.append("\\u2029");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private class EditorRegion {

		private JxBrowserBasicPanel panel;

		private EditorRegion() {
			panel = new JxBrowserBasicPanel();
			// Injects the content into the window object before the page scripts run
			panel.getBrowser().set(
					InjectJsCallback.class,
					params -> {
						JsObject window = (JsObject) params.frame().executeJavaScript("window");

						// A null content is replaced by an empty string, and that value is also
						// stored back into the field.
						String content = _content == null ? _content="" : _content;
						window.putProperty("content",content);
						return InjectJsCallback.Response.proceed();
					});
			
			String url = "http://localhost:" + _port + "/summernote/editor.html";
			
			// Waiting for the page to load lets the following setCode find a main frame to run in.
			panel.loadUrlAndWait(url);
			setCode(_content);		
		}
			
		public String getCode() {
			// A one-element array lets the lambda hand back its result; null is returned when no
			// main frame is present.
			String[] retv = new String[1];
			panel.getBrowser().mainFrame()
					.ifPresent(frame -> {
						String tmp = (String) frame.executeJavaScript("$('#summernote').summernote('code');");
						retv[0] = tmp;
					});
			return retv[0];
		}
		public void setCode(String _content) {
			panel.getBrowser().mainFrame()
			.ifPresent(
					frame -> frame.executeJavaScript("$('#summernote').summernote('code','"+escapeForJs(_content)+"');")
					);
		}
		
	}
	
}
