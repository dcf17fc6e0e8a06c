/*
 * Shows one game handout inside a tabletop window. Building the content creates a blocker view and
 * starts a background load that fetches the handout's data from the app. By data type it then
 * shows a URL as an image or an open-link button, an image, or a PDF in an embedded panel; any
 * other data is written to a temp file, opened with the desktop's default program, and replaced by
 * an "Open" button. URL, image and PDF views get a roll bar that rolls the handout's dice against
 * its table and posts the roll and the matching entry to the game log. Every task and display step
 * writes into the shared blocker view, so it must exist before any task starts.
 */
package com.calsatro.d20.common.handout;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.common.gamelog.GameLogColors;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogEntryToken;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.dm.handout.HandoutTemplate;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.GroupableGump;
import com.calsatro.lf.gump.GumpRetrieverStrategy;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.calsatro.util.BrowserLauncher;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.embed.swing.JFXPanel;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class HandoutGump extends AbstractTabletopGump implements GroupableGump {
	private static final Logger lg=Logger.getLogger(HandoutGump.class);

	/**
	 * Strategy for finding an open gump by handout identifier. The unchecked cast in wantsGump
	 * assumes candidates are limited to the single class that allowedGumps declares.
	 */
	public static class Fido implements GumpRetrieverStrategy {
		private final HandoutIdentifier _handoutID;

		public Fido(final HandoutIdentifier id) {
			this._handoutID=id;
		}

		@Override
		public boolean wantsGump(final TabletopGump tfg) {
			final HandoutGump gump=(HandoutGump)tfg;
			return this._handoutID.equals(gump.getId());
		}

		@Override
		public Class<? extends TabletopGump>[] allowedGumps() {
			// Java cannot create a generic array directly, so a raw Class array is created and
			// assigned unchecked.
			final Class<HandoutGump>[] result=new Class[]{HandoutGump.class};
			return result;
		}
	}
	
	public HandoutGump(AbstractApp app, HandoutIdentifier id) {
		this._app=app;
		this._handoutId=id;
	}

	public static interface HandoutProvider {
		HandoutData provideHandoutData(HandoutIdentifier id) throws Exception;
	}

	/**
	 * Wraps one button for the action in horizontal, then vertical, floating panels. It serves as
	 * the fallback view for "Open file" and "Open URL".
	 */
	private static JComponent holderPane(final Action action) {
		return PanelFactory.newFloatingPanelV(PanelFactory.newFloatingPanelH(LAF.Button.common(action)));
	}

	@Override
	public Color accessTint() {
		return LAF.Colors.CREATURE_GUMP_BG;
	}

	public HandoutIdentifier getId() {
		return this._handoutId;
	}

	/**
	 * Two gumps match when their handout identifiers are equal; a null other never matches.
	 */
	public boolean matches(final HandoutGump other) {
		if(null!=other)
			return other.getId().equals(getId());

		return false;
	}

	@Override
	public String accessTitle() {
		return getId().getName();
	}

	@Override
	public Dimension defineMinimumSize() {
		return new Dimension(100, 50);
	}

	@Override
	public boolean isPermanent() {
		return true;
	}

	@Override
	protected JComponent buildGumpContent() {
		// The blocker must be assigned before the task is created, because the task's constructor
		// passes it to its superclass and immediately starts the thread that fills it.
		this._blockable=D20LF.Spcl.blocker(PanelFactory.newClearPanel());
		// The task starts its own thread in its constructor, so no reference needs to be kept.
		new LoadHandoutTask();
		return this._blockable;
	}

	private void showErrorForNullData() {
		D20LF.Dlg.showError(this._blockable, "This Handout's data is not available.  Please repair this handout, recreating it if necessary.");
	}

	@Override
	protected TabletopGumpModel buildDefaultModel(final TabletopAndGumpView tvfb) {
		return new TabletopGumpModel(new Rectangle(350, 200, 350, 350));
	}

	@Override
	public ArrayList<JMenuItem> buildContextMenu() {
		return null;
	}

	private JComponent buildDesktopHolderPane(final String name) {
		return holderPane(new OpenFileAction(name));
	}

	private void openViaDesktop(final byte[] data, String extension) throws IOException {
		// Writing the file and launching the external program must run off the event thread; both
		// worker tasks call this.
		D20LF.throwIfEventThread();

		// createTempFile needs the dot in the suffix so the desktop can pick an application by
		// extension; for example "pdf" gives a name like d20ProHandout_123.pdf.
		extension="."+extension;
		final File temp=File.createTempFile("d20ProHandout_", extension);
		FileLibrary.writeDataToFile(data, temp);
		openFile(temp);
	}

	private void openFile(final File file) {
		try {
			// A null or missing file produces a user message instead of a launch attempt.
			if(null!=file && file.exists()){
				Desktop d=Desktop.getDesktop(); 
				d.open(file);
			}else
				notifyUserOfError("Could not open file. No data was received.", 30000);
		} catch(IOException ioe) {
			D20LF.Dlg.showError("Could not open file.", 30000, ioe, HandoutGump.class, this._app);
		}
	}

	private void notifyUserOfError(String msg, int level) {
		D20LF.Dlg.showError(msg, level, null, HandoutGump.class, this._app);
	}

	
	/**
	 * Background loader that fetches the handout once and picks the view by data type. Each
	 * display step hands its Swing work to the event thread.
	 */
	private class LoadHandoutTask extends BlockerControl {
		private LoadHandoutTask() {
			super(LoadHandoutTask.class.getName(), "Loading...", HandoutGump.this._blockable, false);
			startThread();
		}

		@Override
		protected void work() {
			if(HandoutGump.this._handoutId==null)
				return;
			final String name=HandoutGump.this._handoutId.getName();
			try {
				final HandoutData dataWrapper=HandoutGump.this._app.provideHandoutData(HandoutGump.this._handoutId);

				final HandoutTemplate.DataType type=dataWrapper.getType();
				final HashMap<String, String> table=dataWrapper.getTable();
				final String dice=dataWrapper.getDice();

				// URL is tested before the null-data check. Its bytes are decoded as text with the
				// platform charset, and null bytes would throw, ending in the "Failed to load
				// handout" dialog below.
				if(type==HandoutTemplate.DataType.URL) {
					displayURL(new String(dataWrapper.getData()), table, dice);
					return;
				}

				final byte[] data=dataWrapper.getData();
				if(null!=data) {
					if(type==HandoutTemplate.DataType.IMG) {
						displayImage(data, table, dice);
						return;
					}
					if(type == HandoutTemplate.DataType.PDF){
						displayPDF(data, table, dice);
						return;
					}
					// For types other than URL, image and PDF, the file is opened externally. The
					// gump then shows only an Open button, built on the event thread because Swing
					// components must change there.
					openViaDesktop(data, dataWrapper.getFilenameExtension());
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							HandoutGump.this._blockable.setContent(buildDesktopHolderPane(name));
						}
					});
					return;
				}

				// Reached when image, PDF or other data arrives as null.
				showErrorForNullData();
			}catch(final Exception e) {
				D20LF.Dlg.showError(HandoutGump.this._blockable, "Failed to load handout.", e);
			}
		}


		/**
		 * Returns an empty centered panel unless the dice text is non-empty and the table has
		 * entries; only then is a Roll button added and kept in _rollButton.
		 */
		private JComponent buildRollBar(HashMap<String, String> table, String dice){
			JComponent areaCenter = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
			if(dice != null && !dice.isEmpty()){
				if(table.isEmpty()){
					return areaCenter;
				} 
				_rollButton = LAF.Button.common(new RollAction(dice, table));
				areaCenter.add(_rollButton);
				return areaCenter;
			}
			return areaCenter;
		}
		private class RollAction extends AbstractAction {

			private Dice _dice;
			private HashMap<String, String> _table;

			/**
			 * Invalid dice notation leaves _dice null and disables the action.
			 */
			private RollAction(String dice, HashMap<String, String> table) {
				super("Roll");
				putValue("ShortDescription", "Roll for table results");

				try {
					_dice = new Dice(dice);
				} catch (DiceFormatException e) {
					e.printStackTrace();
					setEnabled(false);
				}
				_table = table;
			
				
			}

			@Override
			public void actionPerformed(ActionEvent ae) {
				
					// Rolls once, then scans the table in HashMap order and stops at the first
					// entry whose key covers the total. For example, with
					// {"1-3":"Goblin","4":"Orc"} and a total of 2, "1-3" splits into 1 and 3, 2
					// lies in that range, and "Goblin" is logged.
					_rollResults = _dice.roll();
					int rolled = _rollResults.total(); 
					String results = null; 
					// Table keys are either a single number or a "low-high" range
					for(Map.Entry<String,String> entry : _table.entrySet()){
						int r1 = 0;
						int r2 = 0;

						// A key that does not split into exactly two parts keeps r1 and r2 at 0,
						// so only a total of 0 can match it. A key that is not a number makes
						// parseInt throw.
						if(entry.getKey().contains("-")){
							String[] ranges = entry.getKey().split("-");
							if(ranges.length == 2){
								ranges[1] = ranges[1].replace("-", "").trim();
								ranges[0] = ranges[0].replace("-", "").trim();
								r1 = Integer.parseInt(ranges[0]);
								r2 = Integer.parseInt(ranges[1]);
							}

						} else {
							r1 = Integer.parseInt(entry.getKey().trim());
							r2 = r1;
						}
						
						// Inclusive range test, the same as r1 <= rolled <= r2. This break only
						// leaves this inner loop.
						for(int i = r1; i <= r2; i++){
							if(rolled == i){
								results = entry.getValue();
								break;
							}
						}
						// On a match, two log entries are written: first who rolled which dice on
						// which table, then the result text. The individual rolls go to the dice
						// box, and the scan ends. With no match, nothing is logged.
						if(results!= null){
							ArrayList<GameLogEntryToken> tokens=new ArrayList<>();
							tokens.add(GameLogTokenFactory.buildJudge(_app.accessUsername()));
							tokens.add(GameLogTokenFactory.buildText(" rolles "+_dice.toString()+" for "));
							tokens.add(GameLogTokenFactory.DiceRolls.d20(rolled, true));
							tokens.add(GameLogTokenFactory.buildText(" on table "));
							tokens.add(GameLogTokenFactory.buildText(_handoutId.getName(), GameLogColors.INFO));

							GameLogEntry log=new GameLogEntry(tokens, "Dice Rolls");
							_app.addToGameLog(log);

							// The same list is reused, so the second entry is built from the
							// result text alone.
							tokens.clear();
							tokens.add(GameLogTokenFactory.buildText(results, GameLogColors.HEALING));
							log=new GameLogEntry(tokens, "Dice Rolls");
							_app.addToGameLog(log);

							_rollResults.SendToDiceBox("green", new ArrayList<>(_rollResults.getIndividualRolls()));
							break;
						}
						
					}

				
			}

		}

		/**
		 * The image attempt runs on the worker thread before invokeLater, since ImageIcon from a
		 * URL loads the image synchronously. Without an image, a button that opens the URL in a
		 * browser is shown instead.
		 */
		private void displayURL(final String URL, HashMap<String, String> table, String dice) {
			final ImageIcon img=attemptUrlToImage(URL);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JPanel panel = new JPanel();
					panel.setLayout(new BorderLayout());
					panel.add(buildRollBar(table, dice), BorderLayout.NORTH);
					if(img == null)
						panel.add(holderPane(new OpenWebUrlAction(URL)), BorderLayout.CENTER);
					else 
						panel.add(new ImageViewPane(img), BorderLayout.CENTER);
					HandoutGump.this._blockable.setContent(panel);
				}
			});
		}

		/**
		 * Tries an image only when the location ends, ignoring case, with "." plus a known image
		 * extension, such as map.PNG. A malformed URL is logged and yields null, as does any other
		 * ending.
		 */
		private ImageIcon attemptUrlToImage(final String location) {
			try {
				for(final String ext:D20LF.IMAGE_EXTENSIONS) {
					if(location.toLowerCase().endsWith("."+ext)) {
						final URL url=new URL(location);						
						final ImageIcon icon=new ImageIcon(url);
						return icon;
					}
				}
			} catch (Exception e) {
				lg.warn("Failed to wrap URL with image", e);
			}
			return null;
		}

		private void displayImage(final byte[] data, final HashMap<String, String> table, String dice) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JPanel panel = new JPanel();
					panel.setLayout(new BorderLayout());
					panel.add(buildRollBar(table, dice), BorderLayout.NORTH);
					panel.add(new ImageHandoutWrap(data).wrapForSwing(), BorderLayout.CENTER);
					HandoutGump.this._blockable.setContent(panel);
				}
			});
		}

		/**
		 * Built entirely on the event thread. The app's Jetty port is handed to the PDF wrapper,
		 * which supplies the embedded JavaFX panel.
		 */
		private void displayPDF(final byte[] data, final HashMap<String, String> table, final String dice){
			lg.debug("Displaing PDF");
			SwingUtilities.invokeLater(() -> {
				int port = _app.getJettyPort();
				final PDFHandoutWrap wrap = new PDFHandoutWrap(data, port);
				JPanel panel = new JPanel();
				JFXPanel pdfPanel = wrap.wrapForSwing();
				panel.setLayout(new BorderLayout());
				panel.add(buildRollBar(table, dice), BorderLayout.NORTH);
				panel.add(pdfPanel, BorderLayout.CENTER);
				HandoutGump.this._blockable.setContent(panel);
			});
		}
	}

	@Override
	public String defineGroup() {
		return "Handouts";
	}

	@Override
	public JComponent declarePrimaryFocus() {
		return null;
	}

	@Override
	public Icon defineStartMenuIcon() {
		return LAF.StartMenu.HANDOUT_ICON;
	}

	/**
	 * Runs each time the Open button is pressed. It fetches the handout data again and writes a
	 * new temp file before launching it.
	 */
	private class OpenFileTask extends BlockerControl {
		private OpenFileTask() {
			super(OpenFileTask.class.getName(), "Opening file...", HandoutGump.this._blockable, false);
			startThread();
		}

		@Override
		protected void work() {
			try {
				final HandoutData dataWrapper=HandoutGump.this._app.provideHandoutData(HandoutGump.this._handoutId);
				openViaDesktop(dataWrapper.getData(), dataWrapper.getFilenameExtension());
			}catch(final Exception e) {
				D20LF.Dlg.showError(HandoutGump.this._blockable, "Failed to open handout", e);
			}
		}
	}

	private class OpenFileAction extends AbstractAction {
		public OpenFileAction(String name) {
			super("Open "+name);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			new OpenFileTask();
		}
	}

	/**
	 * Fallback action for URL handouts that are not images. Launch errors are shown over the app's
	 * main frame.
	 */
	private class OpenWebUrlAction extends AbstractAction {
		private final String _url;

		public OpenWebUrlAction(final String url) {
			super("Open "+url);

			this._url=url;
		}

		@Override
		public void actionPerformed(final ActionEvent ae) {
			try {
				BrowserLauncher.openURL(this._url);
			}catch(final UserVisibleException uve) {
				D20LF.Dlg.showError(HandoutGump.this._app.accessFrame(),uve);
			}
		}
	}

	/**
	 * Identifies which handout this gump shows; Fido and matches compare by it.
	 */
	private final HandoutIdentifier _handoutId;

	private final AbstractApp _app;

	/**
	 * Shared target that the load and open tasks block and fill with content.
	 */
	private BlockerView _blockable;
	/**
	 * Last roll made by any Roll action of this gump, used for its dice-box send.
	 */
	private Dice.RollResult _rollResults;
	private JButton _rollButton;
}
