/*
 * Edits a creature's description text and, beneath it, its top and bottom labels. Reading and
 * writing the text are passed up to the parent text view through `accessText` and `assignText`,
 * while the two label views handle the labels. `refresh` and `commit` first run the parent's text
 * step and then update or save both labels.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureLabel;
import com.calsatro.d20.common.creature.CreatureTemplate;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JComponent;

public class Content_Description extends Content_AbstractText {
	
	private final CreatureLabel.CreatureLabelView _labelTop;
	private final CreatureLabel.CreatureLabelView _labelBottom;
	
	public Content_Description(CreatureTemplate template, boolean editable) {
		super(template, editable);

		_labelTop = new CreatureLabel.CreatureLabelView();
		_labelBottom = new CreatureLabel.CreatureLabelView();
		
		JComponent areaLabels = LAF.Area.clear( new GridLayout(1, 2, 4, 0) );
		areaLabels.add( D20LF.Pnl.labeled("Top Label",_labelTop) );
		areaLabels.add( D20LF.Pnl.labeled("Bottom Label",_labelBottom) );
		
		// Uses the template passed to the constructor to fill both label views before the panel is
		// added.
		refresh(template);
		
		add(areaLabels, BorderLayout.SOUTH);
	}
	
	@Override
	protected String accessText() {
		return accessCreature().getDescription();
	}

	@Override
	protected void assignText(CreatureTemplate template, String text) {
		template.setDescription(text);
	}
	
	@Override
	public void refresh() {
		super.refresh();
		
		refresh(accessCreature());
	}
	
	private void refresh(CreatureTemplate template){
		_labelTop.refresh( template.getTopLabel() );
		_labelBottom.refresh( template.getBottomLabel() );
	}

	@Override
	public void commit(CreatureTemplate template) {
		super.commit(template);
		
		// Each view writes into the label object the template already holds, not into a new one.
		_labelTop.commit( template.getTopLabel() );
		_labelBottom.commit( template.getBottomLabel() );
	}
}
