/*
 * Turns cells whose value is a ButtonizedTableValue into pressable buttons and routes other clicks
 * to subclass hooks. A left press on a hit button selects it and remembers the press. Drags toggle
 * that selection as the pointer leaves or returns, and release fires doClick() only if it is still
 * hit in the same cell. Without a pressed button, a release in the same valid cell as the press
 * goes to processRightClick or processNormalClick. Every release clears _clickAt and
 * _buttonPressed.
 */
package com.calsatro.lf.table;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

public abstract class AbstractTableButtonMouseAdapter extends MouseAdapter{
	private TableClick _clickAt = null;
	
	private AbstractButton _buttonPressed = null;
	
	private final MultiSortTable _table;
	
	public AbstractTableButtonMouseAdapter(MultiSortTable table){
		_table = table;
		
		// Registering in the constructor means creating the adapter activates it; both listener
		// kinds are needed to see press, release and drag.
		_table.addMouseListener(this);
		_table.addMouseMotionListener(this);
	}

	private void acquireButton(TableClick click){
		Point mouseAt = click.mouseAt;
		
		_table.modelRowAtPoint(mouseAt);
		_table.columnAtPoint(mouseAt);
		
		if(click.value instanceof ButtonizedTableValue){
			ButtonizedTableValue bvt = (ButtonizedTableValue)click.value;
			AbstractButton nearbyButton = bvt.getButton();
			if(null != nearbyButton)
				if(bvt.isHit(click)){
					_buttonPressed = nearbyButton;
					_buttonPressed.setSelected(true);
					_table.repaint();
				}
		}
	}
	
	@Override
	public final void mousePressed(MouseEvent me) {
		_clickAt = new TableClick(_table, me);
		
		if(_clickAt.isLeft())
			acquireButton(_clickAt);
	}
	
	/**
	 * Subclasses lower this to ignore repeated clicks; returning 1, for example, makes the release
	 * of a double click's second click only unselect the button.
	 */
	protected int defineMaxClicks(){
		return Integer.MAX_VALUE;
	}
	
	@Override
	public final void mouseReleased(MouseEvent me){

		// Releases above the click-count limit only clear the pressed button.
		if(defineMaxClicks() < me.getClickCount()){
			if(null != _buttonPressed){
				_buttonPressed.setSelected(false);
				_table.repaint();
			}
			_clickAt = null;
			_buttonPressed = null;
			return;
		}
		TableClick click = new TableClick(_table, me);

		if(null != _buttonPressed){
			_buttonPressed.setSelected(false);
			if(click.value instanceof ButtonizedTableValue){
				ButtonizedTableValue bvt = (ButtonizedTableValue)click.value;
				// Requiring both the hit test and the same cell keeps a press dragged onto another
				// button cell from clicking that other button.
				if(bvt.isHit(click) && click.isSameCell(_clickAt))
					bvt.getButton().doClick();
			}
			_table.repaint();
		}else
			if(click.isSameCell(_clickAt))
				if(click.isValid()){
					if(click.isRight())
						processRightClick(click);
					else{
						processNormalClick(click);
					}
				}
		
			
		_clickAt = null;
		_buttonPressed = null;
	}
	
	@Override
	public final void mouseDragged(MouseEvent me){
		TableClick click = new TableClick(_table, me);

		if(null != _buttonPressed){
			if(click.value instanceof ButtonizedTableValue){
				ButtonizedTableValue bvt = (ButtonizedTableValue)click.value;
				// Dragging off the hit area or out of the pressed cell unselects the button and
				// dragging back reselects it; nothing fires until release.
				_buttonPressed.setSelected(bvt.isHit(click) && click.isSameCell(_clickAt));
			}else
				_buttonPressed.setSelected(false);
			_table.repaint();
		}
	}
	
	protected abstract void processNormalClick(TableClick click);
	
	protected abstract void processRightClick(TableClick click);
}
