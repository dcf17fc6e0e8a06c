package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * A titled box of the wizard's console. Its content is built when the box is first shown.
 */
abstract class ConsoleView extends JComponent {
	private final String _title;
	private boolean _built;

	ConsoleView(String title) {
		_title = title;
		setLayout(new BorderLayout(0, 2));
		setBorder(D20LF.Brdr.padded(2));
	}

	protected abstract JComponent buildContent();

	@Override
	public void addNotify() {
		if (!_built) {
			_built = true;
			add(LAF.Label.common(_title, SwingConstants.CENTER), BorderLayout.NORTH);
			JComponent content = buildContent();
			if (null != content)
				add(content, BorderLayout.CENTER);
		}
		super.addNotify();
	}

	/**
	 * A box holding the given content under the title.
	 */
	static ConsoleView build(String title, final JComponent content) {
		return new ConsoleView(title) {
			@Override
			protected JComponent buildContent() {
				return content;
			}
		};
	}
}
