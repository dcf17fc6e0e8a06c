/*
 * Shows and edits a creature's death-save failure and success counts as two centred integer fields
 * joined in a labelled ratio widget. The constructor and refresh copy the counts from a
 * CreatureTemplate into the fields. verify rejects counts outside 0 to 3, and commit clamps the
 * field text into that range before writing both counts back to a template as bytes.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.calsatro.d20.common.lf.RatioTextField;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JTextField;

public class Content_DeathSaves extends AbstractCreatureContent {
	/**
	 * The text fields hold the counts as text; the getters below parse them on each call.
	 */
	private final JTextField _textFailure, _textSuccess;
    private final RatioTextField _ratioField;

    public Content_DeathSaves(CreatureTemplate template, boolean editable)
	{
		super(template, editable);

		int ff = 16;

        this._textFailure = D20LF.T.fieldAnyInt("0", ff);
        _textFailure.setColumns(2);
		_textFailure.setHorizontalAlignment(JTextField.CENTER);

		this._textSuccess = D20LF.T.fieldAnyInt("0", ff);
		_textSuccess.setColumns(2);
		_textSuccess.setHorizontalAlignment(JTextField.CENTER);

		this._textFailure.setText(Short.toString((short)template.getDeathSavesFailure()));
		this._textSuccess.setText(Short.toString((short)template.getDeathSavesSuccess()));

		Box areaHPEdits = Box.createHorizontalBox();
		_ratioField = new RatioTextField(this._textSuccess, this._textFailure,LAF.Icons.GOODBAD);
		areaHPEdits.add(D20PanelFactory.labeledAbove(_ratioField, "    Death Saves"),"Center");

		// Read-only mode only stops typing; the fields are still built, filled and laid out.
		if (!editable)
		{
			this._textFailure.setEditable(false);
			this._textSuccess.setEditable(false);
		}

		setLayout(new BorderLayout());
		add(areaHPEdits);
	}

	/**
	 * An empty field reads as 1, not 0; any other text is parsed by Short.parseShort, which throws
	 * NumberFormatException if the text is not a valid short.
	 */
	public short getDeathSavesFailure()
	{
		String txt = this._textFailure.getText();
		if(txt.length()==0)
			return 1;

		return Short.parseShort(txt);
	}

	public short getDeathSavesSuccess()
	{
		String txt = this._textSuccess.getText();
		if (txt.length() == 0)
			return 1;

		return Short.parseShort(txt);
	}

	/**
	 * Both counts must lie in 0 to 3 inclusive; an empty field reads as 1 and so passes.
	 */
	public void verify()
            throws VerificationException
	{
		int fail = getDeathSavesFailure();
		int pass = getDeathSavesSuccess();

		if (fail < 0 || pass < 0)
            throw new VerificationException("Death Saves cannot be less than 0");

		if (fail > 3 || pass > 3)
            throw new VerificationException("Death Saves cannot be greater than 3");
	}

	public void refresh()
	{
        // Reads from the creature given by accessCreature(), not from a template passed in,
        // replacing any unsaved text.
        CreatureTemplate template = accessCreature();
        this._textFailure.setText(Short.toString((short)template.getDeathSavesFailure()));
		this._textSuccess.setText(Short.toString((short)template.getDeathSavesSuccess()));
	}

	/**
	 * The clamped text is written back into the fields, so the later getter calls see it: failure
	 * "5" becomes "3", and the template gets 3.
	 */
	public void commit(CreatureTemplate template)
	{
		//sanity valuation
		if (getDeathSavesFailure() > 3)
			this._textFailure.setText("3");
		else if (getDeathSavesFailure() < 0)
			this._textFailure.setText("0");
		if (getDeathSavesSuccess() > 3)
			this._textSuccess.setText("3");
		else if (getDeathSavesSuccess() < 0)
			this._textSuccess.setText("0");

		template.setDeathSavesFailure((byte) getDeathSavesFailure());
		template.setDeathSavesSuccess((byte) getDeathSavesSuccess());
	}
}
