/*
 * Shows a PDF, given as bytes, inside a scroll pane, with previous/next buttons, an editable page
 * combo and a scale choice. `buildNode` creates the controls first, then `openPDF` decodes the
 * bytes, fills the page list and opens page 1. If decoding fails, the centre shows an error label
 * and the controls are disabled. `_pageNum` and `_numPages` are shared by the buttons, the page
 * converter and `openPage`, and combo index i always stands for page i+1. `PDFRegion` separately
 * embeds a full viewer that sizes itself to the region.
 */
package com.calsatro.d20.common.handout;

import com.ralvavia.jfx.node.D20AbstractNodeWrap;
import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.layout.JFXLayout;
import com.evrenix.jfx.thread.JFXThread;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.util.StringConverter;

import org.apache.log4j.Logger;
import org.jpedal.PdfDecoderFX;
import org.jpedal.examples.viewer.OpenViewerFX;

public class PDFHandoutWrap0 extends D20AbstractNodeWrap<Parent>
{
	private static final Logger lg = Logger.getLogger(PDFHandoutWrap.class);

	private final byte[] _data;

	private final PdfDecoderFX _decoder;

	private Group _group;

	private BorderPane _pane;

	/**
	 * One-based once a page is opened; 0 before that.
	 */
	private int _pageNum;

	/**
	 * Stays 0 until `openPDF` succeeds.
	 */
	private int _numPages;

	private ChoiceBox<Double> _choiceScale;

	private ComboBox<Integer> _choicePage;

	private Button _buttonUp;

	private Button _buttonDown;

	public PDFHandoutWrap0(byte[] data)
	{
		_data = data;
		_decoder = new PdfDecoderFX();
		_numPages = 0;
		_pageNum = 0;
	}

	@Override
	protected Parent buildNode()
	{
		// The decoder sits in a `Group` so `adjustPagePosition` can shift it with `translateX`.
		_group = new Group(_decoder);
		
		ScrollPane scrollPane = new ScrollPane(_group);
		scrollPane.setPannable(true);
		scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		// Re-centres the page whenever the viewport is resized.
		scrollPane.viewportBoundsProperty().addListener(new ChangeListener<Bounds>(){

			@Override
			public void changed(ObservableValue<? extends Bounds> ov, Bounds ob, Bounds nb)
			{
				adjustPagePosition(nb);
			}});

		_buttonUp = new Button("<");
		_buttonUp.setTooltip(new Tooltip("Page Down"));
		// Page n is at index n-1, so `_pageNum-2` is the previous page; on page 3 this selects
		// index 1 (page 2), and the combo's action handler then opens it.
		_buttonUp.setOnAction((event)->{
			if(_pageNum>1) _choicePage.getSelectionModel().select(_pageNum-2);});

		_choicePage = new ComboBox<>();
		_choicePage.setEditable(true);
		_choicePage.setConverter(new StringConverter<Integer>()
		{
			@Override
			public String toString(Integer object)
			{
				return null!=object?object.toString():"";
			}

			@Override
			public Integer fromString(String string)
			{
				// Typed text is clamped to 1.._numPages: "0" gives 1, "99" with 12 pages gives 12,
				// and non-numeric text is logged and gives 1.
				try
				{
					int page = Integer.parseInt(string);
					if(page < 1) page = 1;
					if(page > _numPages) page = _numPages;
					return page;
				} catch(Exception e)
				{
					lg.warn("Ignoring invalid input: " + string);
					return 1;
				}

			}
		});
		_choicePage.setMaxWidth(70.0);
		
		_buttonDown = new Button(">");
		_buttonDown.setTooltip(new Tooltip("Page Up"));
		_buttonDown.setOnAction((event)->{
			// Index `_pageNum` is the next page, for example index 3 for page 4 when on page 3.
			if(_pageNum<_numPages) _choicePage.getSelectionModel().select(_pageNum);});
		
		_choiceScale = new ChoiceBox<>();

		ObservableList<Double> scaleItems = _choiceScale.getItems();
		// Adds 20 steps from 0.25 to 5.0; 0.25 is exact in binary, so the sum reaches 5.0 exactly
		// and `select(1.0)` finds its entry.
		for(double s = 0.25; s <= 5.0; s += 0.25) scaleItems.add(s);

		_choiceScale.getSelectionModel().select(1.0);
		// A new scale is reapplied to the current page, then the decoder is resized and the page
		// re-centred.
		_choiceScale.setOnAction((event)->{
			float scale = peekScale();
			_decoder.setPageParameters(scale, _pageNum);
			_decoder.autosize();
			adjustPagePosition(scrollPane.getViewportBounds());
		});

		FlowPane controls = JFXCommon.style(new FlowPane(_buttonUp, _choicePage, _buttonDown, new Label(" Scale: "), _choiceScale), "pane-pdf-controls");

		_pane = new BorderPane(scrollPane);

		_pane.setTop(controls);

		// Must run after `_pane` and `_choicePage` exist, because it writes to both.
		boolean success = openPDF();
		
		if(!success)controls.setDisable(true);
		return _pane;
	}

	private float peekScale()
	{
		// Throws `NullPointerException` if nothing is selected; `buildNode` selects 1.0 so there
		// is a default.
		return _choiceScale.getSelectionModel().getSelectedItem().floatValue();
	}

	private boolean openPDF()
	{
		try
		{
			lg.debug("Decoding...");
			_decoder.openPdfArray(_data);
			lg.debug("Decoded.");
		} catch(Exception e)
		{
			lg.error("Failed to decode", e);
			_pane.setCenter(new Label("Unable to open PDF"));
			return false;
		}
		_numPages = _decoder.getPageCount();
		lg.debug("Number of pages: " + _numPages);

		List<Integer> pages = new ArrayList<>(_numPages);
		for(int p = 1; p <= _numPages; p++) pages.add(p);
		_choicePage.getItems().setAll(pages);
		// Selection happens before the action handler is installed, so it opens nothing; page 1 is
		// opened explicitly below.
		_choicePage.getSelectionModel().selectFirst();
		
		_choicePage.setOnAction((event)->{
			openPage(_choicePage.getSelectionModel().getSelectedItem());
		});
		
		openPage(1);
		
		return true;
	}
	
	/**
	 * Blocks the caller until decoding finishes. Page parameters are applied before decoding,
	 * after the wait, and once more in a later FX run.
	 */
	private void openPage(int pageNum)
	{
		float scale = peekScale();

		_decoder.setPageParameters(scale, pageNum);
		lg.debug("Page params set");

		long time=System.currentTimeMillis();

		_decoder.decodePage(pageNum);

		lg.debug("Waiting for decoding...");

		_decoder.waitForDecodingToFinish();

		lg.debug("Finished waiting ("+(System.currentTimeMillis()-time)+"ms).");
		
		_decoder.setPageParameters(scale, pageNum);
		
		_pageNum = pageNum;
		// "<" is disabled on page 1 and ">" on the last page.
		_buttonUp.setDisable(_pageNum==1);
		_buttonDown.setDisable(_pageNum==_decoder.getPageCount());
		
		JFXThread.runSafeLater(()->{_decoder.setPageParameters(scale, pageNum);});
	}
	
	private void adjustPagePosition(Bounds nb)
	{
		// Center the page horizontally within the viewport
		double adjustment = nb.getWidth()/2.0 - _group.getBoundsInLocal().getWidth()/2.0;
		// For example, an 800-wide viewport and a 600-wide page give 100; a page wider than the
		// viewport is clamped to 0 so its left edge stays at the scroll origin.
		if(adjustment<0.0) adjustment=0.0;
		_group.setTranslateX(adjustment);
	}
	
	/**
	 * Hosts a viewer in a `BorderPane` and, later on the FX thread, hands it a file stream through
	 * `executeCommand`; any failure is only logged.
	 */
	private class PDFRegion extends BorderPane
	{
		private final OpenViewerFX _viewer;

		PDFRegion()
		{
			_viewer = new OpenViewerFX(this, null);
			_viewer.setupViewer();
			
			JFXThread.runSafeLater(()->{
				try
				{
					_viewer.executeCommand(10,new Object[]{new FileInputStream("C:/Users/someone/Desktop/Divide and Conquer.pdf")});
				} catch(Exception e)
				{
					lg.error("nut", e);
				}
				
			});
		}

		/**
		 * Sizes the viewer's root to fill the region on each layout pass.
		 */
		@Override
		protected void layoutChildren()
		{
			double width = getWidth();
			double height = getHeight();

			JFXLayout.layoutInArea(_viewer.getRoot(), width, height);
		}
	}
}
