package com.calsatro.d20.laf;

import javax.swing.JComponent;

import com.lorbenix.jadvanced.mvc.AbstractMVC;

/**
 * Supplies a component when it is needed, e.g. the anchor for a dialog.
 */
public interface ComponentProvider {

	JComponent provideComponent();

	/**
	 * Provides the view of a controller.
	 */
	public static class MVC implements ComponentProvider {

		private final AbstractMVC _mvc;

		public MVC(AbstractMVC mvc) {
			_mvc = mvc;
		}

		@Override
		public JComponent provideComponent() {
			return _mvc.getView();
		}
	}
}
