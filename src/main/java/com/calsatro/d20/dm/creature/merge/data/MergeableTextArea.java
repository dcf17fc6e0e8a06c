/*
 * Shows a text value in a read-only scrolling area and merges two texts. buildContent must run
 * before updateContent, which sets the text and a tooltip giving its length. isRevelant reads the
 * area's current text.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.lf.HTMLTooltip;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

abstract class MergeableTextArea extends MergeableData<String>
{

	private JTextArea _text;

	@Override
	MergeOp[] supportedOps() {
		return CAN_MERGE;
	}

	@Override
	public boolean mayBeOdd() {
		return false;
	}

	@Override
	String merge(String incoming, String existing) {
		boolean emptyIncoming = incoming.isEmpty();
		boolean emptyExisting = existing.isEmpty();

		// When either side is empty the other is returned unchanged. When both are empty the
		// result is the empty incoming text.
		if( emptyIncoming || emptyExisting ){
			if( emptyExisting )
				return incoming;
			else
				return existing;
		}

		String title = peekTitle();

		// When both texts are present they are joined under headings built from the title,
		// incoming first and existing second.
		StringBuilder merge = new StringBuilder("=Incoming "+title+"=\n");
		merge.append(incoming);
		merge.append("\n\n= Existing "+title+"=\n").append(existing);
		return merge.toString();
	}


	@Override
	protected JComponent buildContent() {
		_text = LAF.Text.area();
		_text.setEditable(false);

		JScrollPane sPane = LAF.Area.sPane(_text);
		sPane.setPreferredSize( new Dimension(10, 100) );

		return sPane;
	}

	@Override
	final void updateContent(String data) {
		_text.setText(data);
		// The caret is moved to the start so the area shows the top of the text rather than
		// scrolling to its end.
		_text.setCaretPosition(0);

		HTMLTooltip tooltip = new HTMLTooltip();
		tooltip.append(data.length()).append(" total characters");

		_text.setToolTipText( tooltip.conclude() );
	}

	@Override
	public boolean wantsDivider() {
		return false;
	}

	@Override
	public boolean isRevelant() {
		return !_text.getText().isEmpty();
	}

	

}
