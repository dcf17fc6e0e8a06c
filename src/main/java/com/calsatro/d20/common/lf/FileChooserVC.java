/*
 * Holds a file or directory path in a text field, filled either by a Browse dialog or by dropping
 * a file onto the field. Both routes write the absolute path through pokeFilename, and readers get
 * it back trimmed through peekFilename. The directory flag is fixed at construction and decides
 * three things: which dialog opens, which dropped items are accepted, and what exists() counts as
 * present.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * Text field with a browse button (and drop support) for choosing a file or a directory.
 */
 public class FileChooserVC extends D20AbstractMVC {
	private static final Logger lg = Logger.getLogger(FileChooserVC.class);
	
	private final AbstractApp<?> _app;
	private final JTextField _textFile;
	/**
	 * Passed unchanged to whichever chooser dialog opens.
	 */
	private final String _pathKey;
	private final boolean _isDirectory;
	
	private final JButton _buttonChoose;
	
	public FileChooserVC(AbstractApp<?> app, String pathKey) {
		this(app,pathKey,false);
	}
	
	public FileChooserVC(AbstractApp<?> app, String pathKey, boolean isDirectory) {
		_app = app;
		_pathKey = pathKey;
		_isDirectory = isDirectory;
		_textFile = LAF.Text.field();
		
		_buttonChoose = LAF.Button.common(new ChooseAction());
	}
	
	public void pokeFilename(String filename) {
		_textFile.setText(filename);
		// Moving the caret to the start makes a long path show its beginning rather than its end.
		_textFile.setCaretPosition(0);
	}
	
	/**
	 * Text that is only whitespace comes back as an empty string.
	 */
	public String peekFilename(){ return _textFile.getText().trim(); }
	
	/**
	 * Validation runs first, so a path is returned only once it names an existing item of the
	 * right kind.
	 */
	public String peekFilenameOrThrowIfNotExists() throws UserVisibleException { throwIfNotExists(); return peekFilename(); }
	
	public JTextField peekTextField() { return _textFile; }
	
	public JButton peekButton() { return _buttonChoose; }
	
	@Override
	protected JComponent buildContent_Initial() {
		JComponent area = LAF.Area.clear(new BorderLayout(2, 0));
		area.add(_textFile, BorderLayout.CENTER);
		new FileDropper(_textFile) {
			@Override
			protected void handleDrop(List<File> files) throws Exception {
				// Only the first dropped item is checked, and any others are ignored.
				File file = files.get(0);
					
				// In file mode, dropping a folder gives false here, so an error is shown and the
				// field keeps its old text.
				boolean allow = _isDirectory ? file.isDirectory()
						:file.isFile();
						
				if(allow) {
					pokeFilename(file.getAbsolutePath());
				} else {
					D20LF.Dlg.showError(getView(), "You dragged a "+(_isDirectory?"File":"Directory")+"; however, only "+(_isDirectory?"Directorie":"File")+"s are allowed here.");
				}
			}};
		area.add(_buttonChoose, BorderLayout.EAST);

		return area;
	}
	
	/**
	 * Protected so a subclass can supply another dialog; ChooseAction leaves the field untouched
	 * when UserCancelledException is thrown.
	 */
	protected File chooseFile() throws UserCancelledException {
		if(_isDirectory)
			return FileChooserFactory.showBasicOpenDirectoryChooser( _app, getView(), _pathKey, null);
		return D20LF.Dlg.showFileOpen(_app, getView(), _pathKey, null, "Choose");
	}
	
	private class ChooseAction extends AbstractAction {
		ChooseAction() {
			super("Browse");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			try{
				File file = chooseFile();
				pokeFilename(file.getAbsolutePath());
			} catch(UserCancelledException uce){
				// Swallow
			}
		}
	}
	
	public boolean isEmpty(){
		String filename = peekFilename().trim();
		boolean empty = filename.isEmpty();
		return empty;
	}
	
	public boolean exists(){
		if(isEmpty())
			return false;

		String filename = peekFilename();
		File file = new File(filename);
		
		// In directory mode a path to a regular file counts as missing, and the reverse holds in
		// file mode.
		boolean exists = _isDirectory ? file.isDirectory()
				:file.isFile();
		return exists;
	}
	
	public void throwIfNotExists() throws UserVisibleException {
		if(!isEmpty() && exists())
			return;

		// Focus moves to the field first, so the user lands there to correct the entry.
		_textFile.requestFocus();
		throw new UserVisibleException("Please specify a valid "+(_isDirectory?"Directory":"File"));
	}
}
