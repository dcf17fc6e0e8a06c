/*
 * Hosts an Ace code editor page, served on a local HTTP port, inside an embedded JxBrowser panel
 * and moves text between Java and that page. Before a page loads, an injection callback sets
 * window.content and window.wordsAceAutocomplete, the autocomplete map as JSON, for the page to
 * read. An empty map selects textEditor.html instead of editor.html. Reads and writes run
 * executeJavaScript on the main frame and do nothing while there is none. buildNode must run
 * first, because viewer is only created there.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.list.editor;

import com.ralvavia.jfx.node.D20AbstractNodeWrap;
import com.ralvavia.temp_extraction.common.jxbrowser.JxBrowserBasicPanel;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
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

public class AceBrowserPanel extends D20AbstractNodeWrap<Parent>
{
	private static final Logger lg = Logger.getLogger(AceBrowserPanel.class);
	private int _port;
	private EditorRegion viewer;
	private String content;
	private Map<String, List<String>> autocomplete;

    public AceBrowserPanel(int port){
        // Empty content and a null map, which the next constructor turns into an empty map, so
        // this form loads the text editor page.
        this(port, "", null);
    }
    public AceBrowserPanel(int port, String content, Map<String, List<String>> autocomplete){
        this._port = port;
        this.content = content;
        if(autocomplete == null)
            this.autocomplete = new HashMap<>();
        else
            this.autocomplete = autocomplete;
    }

	@Override
	public Parent buildNode() {
        // With no completion words the plain text page is loaded; one or more entries select
        // editor.html.
        if(autocomplete==null || autocomplete.size()==0)
            viewer = new EditorRegion(true);
        else
            viewer = new EditorRegion(false);
        return viewer.panel;
	}

    public String getCode(){
        return viewer.getCode();
    }
    public void setCode(String code){
        viewer.setCode(code);
    }
    public void highlightErrors(Map<Integer,String> map){
        viewer.highlightErrors(map);
    }

    public EditorRegion accessEditor(){
        return viewer;
    }

    // Quotes a value as a JavaScript string literal.
    private static String jsString(String value){
        // JSON string escaping makes the value safe inside a JavaScript literal; for example a"b
        // becomes "a\"b". A null value becomes the text null.
        return "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(value))) + "\"";
    }


    public void deactivate() {
        // If close() throws, the browser is closed directly instead.
        try{
            viewer.panel.close();
        }catch (Exception exc){
            viewer.panel.closeBrowser();
        }
        // A background task waits one second and then prints a message from its success handler,
        // which runs on the FX thread; an interrupt cuts the wait short but still counts as
        // success.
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

	public class EditorRegion
	{
        /**
         * Each region owns one browser panel, and the outer class exposes it as its node.
         */
        private JxBrowserBasicPanel panel = new JxBrowserBasicPanel();

		private EditorRegion(boolean useText)
		{
            // The callback runs as each frame loads, so the values are on window before the page's
            // own scripts can read them.
            panel.getBrowser().set(InjectJsCallback.class, (InjectJsCallback) params -> {
                JsObject window = (JsObject)params.frame().executeJavaScript("window");
                // Content is trimmed before injection, and the map is serialised to a JSON string
                // rather than passed as an object.
                window.putProperty("content",content.trim());
                window.putProperty("wordsAceAutocomplete",new ObjectMapper().valueToTree(autocomplete).toString().trim());

                return InjectJsCallback.Response.proceed();
            });
			String url = "http://localhost:"+_port+"/ace/editor.html";
            if(useText)
                url =  "http://localhost:"+_port+"/ace/textEditor.html";
            panel.loadURL(url);
		}

        public String getCode(){
            // A one-slot array lets the lambda hand back its result; it stays null when there is
            // no main frame.
            String retv[] = new String[1];
            panel.getBrowser().mainFrame().ifPresent(frame -> retv[0] = (String) frame.executeJavaScript("editor.getValue();"));
            return retv[0];
        }
        public void setCode(String code){
            panel.getBrowser().mainFrame().ifPresent(frame -> frame.executeJavaScript("editor.setValue("+jsString(code)+");"));
        }
        public void setSyntaxChecking(boolean syntaxChecking) {
            // Switches the Ace session's background worker on or off.
            panel.getBrowser().mainFrame().ifPresent(frame -> {
                if (syntaxChecking)
                    frame.executeJavaScript("editor.session.setUseWorker(true);");
                else
                    frame.executeJavaScript("editor.session.setUseWorker(false);");
            });
        }
        public void setMode(String path){
            panel.getBrowser().mainFrame().ifPresent(frame -> frame.executeJavaScript("editor.session.setMode("+jsString(path)+");"));
        }
        public void highlightErrors(Map<Integer,String> result) {
            // The map becomes JSON, for example {3: "missing ;"} becomes {"3":"missing ;"} with
            // the keys turned into strings, and is passed as a quoted string, so
            // applyValidationResults receives text rather than an object.
            String validations = new ObjectMapper().valueToTree(result).toString();
            panel.getBrowser().mainFrame().ifPresent(frame -> frame.executeJavaScript("applyValidationResults("+jsString(validations)+")"));
        }
	}
}
