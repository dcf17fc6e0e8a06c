/*
 * Lets the user override the filename and the folder under which a map image is stored. Each has a
 * checkbox that unlocks its text field. The shared MapWizardDefinition holds the override flags
 * and the text: the checkboxes write the flags, and the text monitors write the trimmed text and
 * notify change listeners. verify checks only the fields whose override is on. Because
 * requiresImage is true, ConfigureMapVC uses this view only when an image exists.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.LabelOverlayArea;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

final class ImageFilenameAndPathVC extends ConfigureVC {

	private final JTextField _textFilename;
	private final JTextField _textPath;

	private JCheckBox _checkFilename;
	private JCheckBox _checkPath;
	private final MapWizardDefinition _def;

	ImageFilenameAndPathVC(MapWizardDefinition def,ActionListener actionListener) {
		_def=def;
		_textFilename=D20LF.T.field(_def.getImageFilename(), 18, 12);
		_textPath=D20LF.T.field(_def.getImagePath(), 18, 12);
		_textFilename.addActionListener(actionListener);
		_textPath.addActionListener(actionListener);
	}

	// CONV

	String peekFilename() {
		return _textFilename.getText().trim();
	}

	String peekImagePath(){
		return _textPath.getText().trim();
	}

	// VERIFIER

	@Override
	public void verify() throws VerificationException {
		// Fields that are not overridden are not checked, because the tooltips say a default from
		// the map name or module is used then.
		if(isFilenameOverridden()){
			String filename=peekFilename();
			throwIfEmpty(filename, "filename", _textFilename);
		}

		if(isPathOverridden()){
			String path=peekImagePath();
			throwIfEmpty(path, "path", _textPath);
		}
	}

	/**
	 * Input arrives trimmed, so text made only of spaces counts as empty and fails too.
	 */
	private void throwIfEmpty(String txt,String name,JComponent comp) throws VerificationException{
		if(txt.isEmpty()){
			requestFocusIfNotValidating(comp);
			throw new VerificationException("Please provide a "+name+" for the image to be stored");
		}
	}

	@SuppressWarnings("unused")
	private void throwIfIllegalChar(String txt,String name,JComponent comp) throws VerificationException{
		char illegal=FileLibrary.hasIllegalFileCharacter(txt);

		if( 0!= illegal ){
			requestFocusIfNotValidating(comp);
			throw new VerificationException("The "+name+" may not contain: " + illegal);
		}
	}

	// DEFAULT GETTERS

	private boolean isFilenameOverridden(){
		return _def.isOverrideFilename();
	}

	private boolean isPathOverridden(){
		return _def.isOverridePath();
	}

	// VIEW

	@Override
	protected JComponent buildContent_Initial() {
		Runnable callback=new Runnable(){
			@Override
			public void run() {
				// Whichever field changed, both trimmed values are written back to the definition.
				_def.setImageFilename(peekFilename());
				_def.setImagePath(peekImagePath());
				notifyChangeListeners();
			}
		};

		_checkFilename=LAF.Check.common("Filename");
		_checkFilename.setFont(D20LF.F.common(14.0F));
		_checkFilename.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// The field is unlocked before the flag is stored, and focus moves into it only
				// when overriding is switched on.
				boolean override=_checkFilename.isSelected();
				updateFilename(override);
				_def.setOverrideFilename(override);
				if(override){
					_textFilename.requestFocus();
				}
			}
		});

		boolean isFilenameOverridden=isFilenameOverridden();
		// setSelected does not fire action events, so the field's starting state is applied by the
		// explicit update call that follows.
		_checkFilename.setSelected(isFilenameOverridden);
		updateFilename(isFilenameOverridden);

		_checkPath=LAF.Check.common("Path");
		_checkPath.setFont(D20LF.F.common(14.0F));
		_checkPath.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean override=_checkPath.isSelected();
				updatePath(override);
				_def.setOverridePath(override);
				if(override){
					_textPath.requestFocus();
				}
			}
		});

		boolean isOverridden=isPathOverridden();
		_checkPath.setSelected(isOverridden);
		updatePath(isOverridden);

		JComponent[] labels={
			LAF.Area.Hugging.right(_checkFilename),
			LAF.Area.Hugging.right(_checkPath)
		};

		JComponent[] contents={
			LabelOverlayArea.EmptyTextMonitor.build(_textFilename, "Provide an Image Filename", callback),
			LabelOverlayArea.EmptyTextMonitor.build(_textPath, "Provide an Image Path", callback),
		};
		
		return D20LF.Pnl.labeled(labels, contents, 2);
	}

	/**
	 * The tooltip gains a note about the default only when overriding is off. The field is then
	 * both disabled and read-only.
	 */
	private void updateFilename(boolean override) {
		HTMLTooltip ttip=new HTMLTooltip();
		ttip.append("Define the filename where this image will be stored (in res/FLR)");
		if(!override)
			ttip.br().append("Currently defaulting to Map Name. Select to override.");
		String conclude=ttip.conclude();
		_checkFilename.setToolTipText(conclude);
		_textFilename.setToolTipText(conclude);
		_textFilename.setEnabled(override);
		_textFilename.setEditable(override);
	}

	private void updatePath(boolean override) {
		HTMLTooltip ttip=new HTMLTooltip();
		ttip.append("Defines where these images are stored (in res/FLR)");
		if(!override)
			ttip.br().append("Currently defaulting to Module. Select to override.");
		String conclude=ttip.conclude();
		_checkPath.setToolTipText(conclude);
		_textPath.setToolTipText(conclude);
		_textPath.setEnabled(override);
		_textPath.setEditable(override);
	}

	@Override
	boolean requiresImage() {
		return true;
	}


}
