/*
 * Builds a JavaFX node that shows PDF bytes. buildNode puts a PdfDecoderFX in a Group inside a
 * pannable scroll pane and decodes the bytes. It then replaces the centre with an embedded browser
 * region. That region loads a viewer page from a local HTTP server on the given port, and the page
 * reads the same bytes as base64 through an injected PdfLoader. The browser exists only after
 * buildNode has run, so stopBrowser must not be called before that; closing the browser also leads
 * back to stopBrowser.
 */
package com.calsatro.d20.common.handout;

import com.ralvavia.jfx.node.D20AbstractNodeWrap;
import com.ralvavia.temp_extraction.common.jxbrowser.JxBrowserBasicPanel;
import com.evrenix.jfx.layout.JFXLayout;
import com.evrenix.jfx.thread.JFXThread;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.js.JsObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;

import org.apache.log4j.Logger;
import org.jpedal.PdfDecoderFX;

public class PDFHandoutWrap extends D20AbstractNodeWrap<Parent>{

	private static final Logger lg = Logger.getLogger(PDFHandoutWrap.class);

	private final byte[] _data;
	private final PdfDecoderFX _decoder;
	private Group _group;
	private BorderPane _pane;
	private int _pageNum;
	private int _numPages;
	private ChoiceBox<Double> _choiceScale;
	private ComboBox<Integer> _choicePage;
	private Button _buttonUp;
	private Button _buttonDown;
	private PDFRegion viewer;
	private int _port;


	public PDFHandoutWrap(byte[] data, int port){
		_data = data;
		_port = port;
		_decoder = new PdfDecoderFX();
		_numPages = 0;
		_pageNum = 0;
	}

	/**
	 * Closes the browser first, then the panel. The BrowserClosed listener registered in PDFRegion
	 * also calls this method.
	 */
	public void stopBrowser(){
		viewer.getBrowser().close();
		viewer.close();
		viewer.deactivate();


	}

	@Override
	protected Parent buildNode() {
		_group = new Group(_decoder);

		ScrollPane scrollPane = new ScrollPane(_group);
		scrollPane.setPannable(true);
		scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		// Each time the visible viewport resizes, the page group is centred again across the new
		// width.
		scrollPane.viewportBoundsProperty().addListener(new ChangeListener<Bounds>() {
			public void changed(ObservableValue<? extends Bounds> ov, final Bounds ob, final Bounds nb) {
				adjustPagePosition(nb);
			}
		});

		_pane = new BorderPane(scrollPane);
		openPDF();

		// The PDF is shown in an embedded browser, which replaces the decoder view
	    viewer = new PDFRegion();

			_pane.setCenter(viewer.getView());

		return _pane;
	}


	private float peekScale() {
		return (_choiceScale.getSelectionModel().getSelectedItem()).floatValue();
	}


	/**
	 * Returns whether the decoder accepted the bytes; any exception is logged and the centre is
	 * set to an error label instead of being passed on.
	 */
	private boolean openPDF() {
		try {
			lg.debug("Decoding...");
			_decoder.openPdfArray(_data);
			lg.debug("Decoded.");
			return true;
		}catch(Exception e) {
			lg.error("Failed to decode",e);
			_pane.setCenter(new Label("Unable to open PDF"));
			return false;
		}
	}


	/**
	 * Page parameters are applied before decoding, again after waitForDecodingToFinish returns,
	 * and once more later on the JavaFX thread. waitForDecodingToFinish blocks the calling thread
	 * until decoding is done.
	 */
	private void openPage(int pageNum) {
		float scale = peekScale();

		_decoder.setPageParameters(scale, pageNum);

		lg.debug("Page params set");

		long time = System.currentTimeMillis();
		_decoder.decodePage(pageNum);
		lg.debug("Waiting for decoding...");
		_decoder.waitForDecodingToFinish();
		lg.debug("Finished waiting ("+(System.currentTimeMillis() - time)+"ms)." );

		_decoder.setPageParameters(scale, pageNum);

		_pageNum = pageNum;

		// Pages are counted from 1, so Up is disabled on page 1 and Down on the page equal to the
		// decoder's page count.
		_buttonUp.setDisable(_pageNum == 1);
		_buttonDown.setDisable(_pageNum == _decoder.getPageCount());

		JFXThread.runSafeLater(() -> {
			_decoder.setPageParameters(scale, pageNum);
		});
	}


	/**
	 * Centres the group horizontally. An 800-wide viewport and a 500-wide page shift it by 150. A
	 * page wider than the viewport stays at 0 so that its left edge can be reached by scrolling.
	 */
	private void adjustPagePosition(Bounds nb) {
		double adjustment = nb.getWidth()/2D - _group.getBoundsInLocal().getWidth()/2D;
		if (adjustment < 0.0D)
			adjustment = 0.0D;
		_group.setTranslateX(adjustment);
	}
	
	
	/**
	 * Handed to the page script as window.PDFfromJava; sendData must run before getData, which
	 * returns the held bytes encoded as base64 text.
	 */
	public static class PdfLoader {
		byte[] _data;
		
		public void sendData(byte[] data) {
			this._data = data;
		}
		
		public void logMsg(String msg) {

		}
		
		public String getData() {
			ByteArrayInputStream data = new ByteArrayInputStream(_data);
			// For a ByteArrayInputStream, available() is the whole remaining array, so every byte
			// is copied before encoding; base64 turns each 3 bytes into 4 characters.
			int n = data.available();
			byte[] bytes = new byte[n];
			data.read(bytes, 0, n);
			new String(bytes, StandardCharsets.UTF_8);
			String base64 = Base64.getEncoder().encodeToString(bytes);
			return base64;
		}
		
	}




	/**
	 * The constructor clears the cache, installs the injection callback and starts loading the
	 * page, so _data and _port must already be set when it runs.
	 */
	private class PDFRegion extends JxBrowserBasicPanel {

		PDFRegion() {
			clearCache();
			// Expose the PDF bytes to the page's script as window.PDFfromJava
			getBrowser().set(InjectJsCallback.class, params -> {
				JsObject window = (JsObject)params.frame().executeJavaScript("window");
				PdfLoader pdfLoader = new PdfLoader();
				pdfLoader.sendData(_data);
				window.putProperty("PDFfromJava", pdfLoader);
				// The callback puts a fresh loader holding the same bytes into each frame's window
				// and then lets the load go on.
				return InjectJsCallback.Response.proceed();
			});
			getBrowser().on(BrowserClosed.class, event ->{
				stopBrowser();
			});

			// The viewer page is fetched over HTTP from the local machine, on the port given to
			// the outer constructor.
			String url = "http://localhost:" + _port+ "/pdf/web/app.html";
			loadURL(url);

		}

		@Override
		protected void layoutChildren() {
			double width = getWidth();
			double height = getHeight();
			JFXLayout.layoutInArea(getView(), width, height);
		}
	}

}
