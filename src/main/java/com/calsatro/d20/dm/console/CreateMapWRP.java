/*
 * Shows a modal "New Map" dialog with three buttons: build a map from an image file, from an image
 * on the clipboard, or as a raw map. Each button starts a CommitTask, which closes this dialog and
 * then opens the matching follow-up dialog on the Swing thread. When the user cancels file
 * selection or an error message is shown, the task opens a fresh copy of this dialog so the user
 * can choose again.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGWindowReadyPanel;
import com.lorbenix.common.control.exception.SilentException;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;

public class CreateMapWRP extends D20OKReadyPanel {
	public static final int
		FF = 18;

	public static final String
		TOGGLE_FILE = "From File...",
		TOGGLE_CLIP = "From Clipboard",
		TOGGLE_RAW = "Raw Map";

	private final DM _dm;

	/**
	 * Wraps the button area so each CommitTask can block it while working; it is also the parent
	 * component passed to the file-open dialog.
	 */
	private BlockerView _blockable;

	private JButton
		_buttonFile, _buttonClipboard, _buttonRaw;

	public CreateMapWRP(DM dm) {
		_dm = dm;
		buildContent();
	}

	@Override
	public String getTitle() {
		return "New Map";
	}

	private void buildContent() {
		_buttonFile = LAF.Button.common(new FromFileAction());
		_buttonClipboard = LAF.Button.common(new FromClipboardAction());
		_buttonRaw = LAF.Button.common(new RawMapAction());
		JButton[] buttons = { _buttonFile, _buttonClipboard, _buttonRaw };

		JComponent area = PanelFactory.newClearPanel(new GridLayout(3, 1, 0, 4));

		for (int i = 0; i < buttons.length; i++) {
			area.add(buttons[i]);
		}
		area.setBorder(D20LF.Brdr.padded(4));
		_blockable = D20LF.Spcl.blocker(area);

		setLayout(new BorderLayout());
		add(_blockable, BorderLayout.CENTER);
		
		_buttonRaw.setSelected(true);		
		setModal(true);
	}

	private static final String
		PATH_KEY = FromFileAction.class.getName();

	private class FromFileAction extends AbstractAction {
		private FromFileAction() {
			super(TOGGLE_FILE);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			new CommitTask(_buttonFile);
		}
	}

	private class FromClipboardAction extends AbstractAction {
		private FromClipboardAction() {
			super(TOGGLE_CLIP);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			new CommitTask(_buttonClipboard);
		}
	}

	private class RawMapAction extends AbstractAction {
		private RawMapAction() {
			super(TOGGLE_RAW);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			new CommitTask(_buttonRaw);
		}
	}

	@Override
	protected JButton buildButtonOK(){
		// The OK slot holds a cancel-styled button, and recognizePressedOK is empty, so that
		// button never creates a map.
		return LAF.Button.cancel();
	}

	@Override
	public void recognizePressedOK() {
	}

	/**
	 * Each instance starts its thread in the constructor, so the actions only construct it. Which
	 * path runs is chosen by comparing _button by identity against the three fields.
	 */
	private class CommitTask extends BlockerControl{
		private final JButton 
		_button;

		private CommitTask(JButton button){
			super("CommitTask", "Please wait...", _blockable, false);
			_button = button;
			startThread();
		}

		@Override
		protected void work() {
			try{
				// This dialog is disposed before the next step, so relaunch must build a new
				// CreateMapWRP rather than reshowing this one.
				disposeWindow();

				if(_button==_buttonFile){
					fromFile();
				}else if(_button==_buttonClipboard){
					fromClipboard();
				}else{
					showNextWRP(new CreateRawMapWRP(_dm));
				}
			}catch(SilentException e) {
				relaunch();
			}catch(UserVisibleException uve){
				JFrame frame = _dm.accessFrame();
				D20LF.Dlg.showError(frame, uve.getMessage());
				relaunch();
			}
		}
		
		/**
		 * Runs later through SwingSafe.runLater, so the new dialog is created off this worker
		 * thread.
		 */
		private void relaunch() {
			SwingSafe.runLater(new SafeRunnable("relaunch"){
				@Override
				protected void safeRun(){
					new CreateMapWRP(_dm).showDialog(_dm.accessFrame());
				}
			});
		}
	}
	
	private void fromFile() throws UserVisibleException{
		try{
		    File file = D20LF.Dlg.showFileOpen(_dm,_blockable,PATH_KEY,"Import",null);

			if(file.exists()){
				// Load image locally
				Image img = D20ImageUtil.loadImage(file);
				showNextWRP(new CreateImageBasedMapWRP(_dm, img, TOGGLE_FILE));
			}else{
				// Caught in CommitTask.work, which shows this message and reopens the chooser.
				throw new UserVisibleException("File not found: " + file.getPath());
			}
		}catch(UserCancelledException uce){
			// Turns a cancel into a SilentException so work reopens the dialog without showing an
			// error.
			throw new SilentException("cancel");
		}
	}
	
	private void fromClipboard() throws UserVisibleException {
		Image img = D20LF.Dlg.chooseImageOnClipboard();
		// Any UserVisibleException from the clipboard chooser propagates to work.
		showNextWRP(new CreateImageBasedMapWRP(_dm,img,TOGGLE_CLIP));
	}

	/**
	 * Called from the CommitTask thread, so the dialog is shown later through SwingSafe.runLater.
	 */
	private void showNextWRP(final MGWindowReadyPanel wrp){
		SwingSafe.runLater(new SafeRunnable("showNextWRP"){
			@Override
			protected void safeRun(){
				wrp.showDialog(_dm.accessFrame());
			}
		});
	}
}
