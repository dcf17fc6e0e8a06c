package com.calsatro.d20.laf.wizard;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A wizard page whose content is built once, on first use. Floating content keeps its preferred
 * size, centred in the page; otherwise it fills the page.
 */
public abstract class AbstractWizardPage implements WizardPage {

	private JComponent _content;

	protected abstract JComponent buildContent();

	protected boolean doesContentFloat() {
		return true;
	}

	@Override
	public JComponent peekContent() {
		if (null == _content) {
			JComponent content = buildContent();
			JPanel area = new JPanel(doesContentFloat() ? new GridBagLayout() : new BorderLayout());
			area.setOpaque(false);
			area.add(content);
			_content = area;
		}
		return _content;
	}

	/**
	 * Lays the page out again and repaints it, after its components changed.
	 */
	protected void validateAndRepaint() {
		if (null == _content)
			return;
		_content.revalidate();
		_content.repaint();
	}

	@Override
	public boolean processCancel() {
		return false;
	}
}
