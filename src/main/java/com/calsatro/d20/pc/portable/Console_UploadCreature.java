/*
 * Player-side console page that lets the player pick a creature file and send it to the Judge.
 * buildContent_Initial lays out an explanatory note above a single button. The button's action
 * opens a file dialog filtered to native creature files and hands the chosen file to a blocker
 * task that uploads it through FileUploader. Failures are logged and reported with an error
 * dialog. The shared PC reference supplies the dialogs' parent, the blocker view and the
 * uploader's context.
 */
package com.calsatro.d20.pc.portable;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.console.Console_Abstract_Game;
import com.calsatro.d20.dm.console.creature.ImportCreaturePlugin_Native;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.pc.PC;
import com.calsatro.d20.pc.transport.FileUploader;
import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public class Console_UploadCreature extends Console_Abstract_Game {
	private final PC _pc;

	private static final String PATH_KEY = "Console_UploadCreature";

	public Console_UploadCreature(PC pc) {
		_pc = pc;
	}

	@Override
	public void reap() {
		// NO-OP
	}

	@Override
	public String getName() {
		return "Upload";
	}

	private JComponent buildNotesSection() {
		JComponent panel = PanelFactory.newClearPanel();

		String msg = "\n\nThe Upload Creature button below allows you to submit creatures to the Judge for approval.  " +
		"Creatures must be created in d20pro's Judge mode and exported to a file.  If you have a Player-only license, you " +
		"may still upload *.d20_ctr files.\n\n";
		JTextComponent textPane = D20LF.T.info(msg, 14);
		// Turned non-opaque so the clear panel's background shows through the text instead of a
		// painted box.
		textPane.setOpaque(false);
		panel.add(textPane);

		return panel;
	}

	protected JComponent buildContent_Initial() {
		JButton button = LAF.Button.common(new DemandUploadDecisionAction());

		final JComponent area = PanelFactory.newClearPanel();
		area.setBorder(D20LF.Brdr.padded(4));
		area.add(buildNotesSection(), BorderLayout.CENTER);
		area.add(PanelFactory.newFloatingPanelH(button), BorderLayout.SOUTH);
		return area;
	}

	private class DemandUploadDecisionAction extends AbstractAction {

		private DemandUploadDecisionAction() {
			super("Upload Creature");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// Cancelling the dialog throws UserCancelledException, so an upload task is only
				// created once a file has actually been chosen.
				File file = D20LF.Dlg.showFileOpen(_pc, null, PATH_KEY, "d20_ctr", "Upload", new ImportCreaturePlugin_Native.NativeFileFilter());
				// The task starts its own thread from its constructor, so constructing it is
				// enough and no reference needs to be kept.
				new UploadCreatureTask(file);
			} catch (UserCancelledException cancel) {
				// user dismissed the file dialog; nothing to upload
			}
		}
	}

	private class UploadCreatureTask extends BlockerControl {
		private final File _file;

		private UploadCreatureTask(File file) {
			super("UploadCreatureTask", "Uploading Creature...", _pc.accessGameBlockerView(), false);
			_file = file;
			startThread();
		}

		@Override
		protected void work() {
			try {
				FileUploader uploader = new FileUploader(_pc);
				// Whether the file is already encoded is checked from its contents and passed
				// along, so both encoded and plain creature files are accepted.
				uploader.uploadFile(_file, "d20_ctr", CryptUtil.isEncoded(_file));
			} catch (TransportException te) {
				// Transport failures get a message naming the GM link, which separates them from
				// local file errors below; both paths warn in the log and show the error over the
				// main frame.
				String msg = "Failed to communicate with GM while uploading Creature";
				LoggingManager.warn(UploadCreatureTask.class, msg, te);
				D20LF.Dlg.showError(_pc.accessFrame(), msg);
				return;
			} catch (IOException ioe) {
				String msg = "Failed to upload Creature";
				LoggingManager.warn(UploadCreatureTask.class, msg, ioe);
				D20LF.Dlg.showError(_pc.accessFrame(), msg);
			}
		}
	}
}
