package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.laf.HorizontalLineArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.colorchooser.ColorSelectionModel;

/**
 * A button that picks one of the map's colors. The color is written to the definition live while
 * the chooser is open; Cancel puts the earlier color back, OK keeps the chosen one and commits any
 * extra choices of the custom preview.
 */
abstract class AbstractColorAwareVC extends ConfigureVC {
	private JComponent _areaButton;

	protected abstract String defineActionText();

	protected abstract Color readColor();

	protected abstract void writeColor(Color color);

	protected String defineActionTooltip() {
		return "Change the " + defineActionText() + " color";
	}

	protected Color transformColor(Color color) {
		return color;
	}

	protected JComponent buildCustomPreviewComponent() {
		return null;
	}

	protected boolean useAlternateButton() {
		return false;
	}

	protected void commit() {
	}

	JComponent peekView() {
		return getView();
	}

	private class SetColorAction extends AbstractAction {
		private SetColorAction() {
			super(defineActionText());
			putValue(SHORT_DESCRIPTION, defineActionTooltip());
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			final JColorChooser pane = new JColorChooser(readColor());

			class ColorTracker implements ActionListener {
				private Color _color = readColor();
				private boolean _committed = false;

				@Override
				public void actionPerformed(ActionEvent e) {
					_color = transformColor(pane.getColor());
					_committed = true;
				}
			}
			ColorTracker okListener = new ColorTracker();

			final ColorSelectionModel selectionModel = pane.getSelectionModel();
			selectionModel.addChangeListener(ce -> {
				writeColor(transformColor(selectionModel.getSelectedColor()));
				notifyChangeListeners();
			});

			pane.setPreviewPanel(new CustomPreviewArea(pane.getPreviewPanel()));

			JDialog dialog = JColorChooser.createDialog(getView(), "Choose " + defineActionText() + " Color", true, pane, okListener, null);
			dialog.setVisible(true);

			writeColor(okListener._color);
			if (okListener._committed) {
				commit();
				updateColorAwareButton();
			}
			notifyChangeListeners();
		}
	}

	private class CustomPreviewArea extends JComponent {
		private final JComponent _originalPreview;

		private CustomPreviewArea(JComponent originalPreview) {
			setLayout(new BorderLayout());
			_originalPreview = originalPreview;
			add(originalPreview, BorderLayout.WEST);
			JComponent custom = buildCustomPreviewComponent();
			if (null != custom)
				add(custom, BorderLayout.EAST);
			add(HorizontalLineArea.build(1), BorderLayout.SOUTH);
		}

		/**
		 * The chooser shows its color through the preview's foreground; it is passed on to the
		 * stock preview.
		 */
		@Override
		public void setForeground(Color color) {
			_originalPreview.setForeground(color);
		}
	}

	/**
	 * The button is rebuilt because its style follows useAlternateButton when it is made.
	 */
	protected final void updateColorAwareButton() {
		_areaButton.removeAll();
		_areaButton.add(buildColorAwareButton());
		_areaButton.validate();
		_areaButton.repaint();
	}

	private JComponent buildColorAwareButton() {
		SetColorAction action = new SetColorAction();
		return useAlternateButton() ? LAF.Button.alternate(action) : LAF.Button.common(action);
	}

	@Override
	protected JComponent buildContent_Initial() {
		_areaButton = LAF.Area.clear();
		_areaButton.add(buildColorAwareButton());
		return _areaButton;
	}

	@Override
	public void verify() {
	}

	@Override
	final boolean requiresImage() {
		return false;
	}
}
