package com.lorbenix.jadvanced.event;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Splits mouse presses, releases and clicks by button, so subclasses override only the
 * left or right variant they care about.
 */
public class EliteMouseAdapter extends MouseAdapter {

	@Override
	public void mousePressed(MouseEvent me) {
		if (SwingUtilities.isLeftMouseButton(me))
			leftPressed(me);
		else if (SwingUtilities.isRightMouseButton(me))
			rightPressed(me);
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		if (SwingUtilities.isLeftMouseButton(me))
			leftReleased(me);
		else if (SwingUtilities.isRightMouseButton(me))
			rightReleased(me);
	}

	@Override
	public void mouseClicked(MouseEvent me) {
		if (SwingUtilities.isLeftMouseButton(me))
			leftClicked(me);
	}

	protected void leftPressed(MouseEvent me) {}

	protected void leftReleased(MouseEvent me) {}

	protected void leftClicked(MouseEvent me) {}

	protected void rightPressed(MouseEvent me) {}

	protected void rightReleased(MouseEvent me) {}
}
