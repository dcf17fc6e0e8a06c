/*
 * Shows one text field of a creature template in a word-wrapping, scrollable text area, and
 * subclasses decide which field through accessText and assignText. The constructor and refresh
 * load the area from accessText, and commit writes the area's current text into the given template
 * through assignText.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JTextArea;

public abstract class Content_AbstractText extends AbstractCreatureContent
{
	private JTextArea _text;

	public Content_AbstractText(CreatureTemplate template, boolean editable)
	{
		super(template, editable);

		// accessText runs here during construction, so a subclass's own fields are not yet
		// assigned when it is called.
		_text = new JTextArea(accessText());
		_text.setFont(D20LF.F.common(14.0F));
		_text.setWrapStyleWord(true);
		_text.setLineWrap(true);
		_text.setEditable(editable);

		setLayout(new BorderLayout(0, 1));
		setBorder(D20LF.Brdr.tabContent());
		add(D20LF.Spcl.sPane(_text), BorderLayout.CENTER);
		setPreferredSize(new Dimension(0, 0));
	}

	@Override
	public void refresh()
	{
		_text.setText(accessText());
	}

	@Override
	public void commit(CreatureTemplate template)
	{
		assignText(template, _text.getText());
	}

	protected abstract String accessText();

	protected abstract void assignText(CreatureTemplate template, String text);
}
