package com.ralvavia.jfx.node;

import com.evrenix.jfx.JFXColor;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadOnly;

import java.awt.Color;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Swatch of an AWT colour (alpha included) that opens the Swing colour chooser over the anchor
 * when pressed. A null colour means "none": the swatch is empty, the chooser starts from the
 * default colour, and "None" clears the colour again.
 */
public class JFXColorChooserWrap extends D20SimpleNodeWrap
{
	private static final double SWATCH_SIZE = 16;

	private final String _title;
	private final Color _defaultColor;
	private final JComponent _anchor;

	private volatile Color _color;
	private Rectangle _swatch;

	public JFXColorChooserWrap(String title, Color color, Color defaultColor, JComponent anchor)
	{
		_title = title;
		_color = color;
		_defaultColor = defaultColor;
		_anchor = anchor;
	}

	/**
	 * The chosen colour, or null for none.
	 */
	public Color peekColor()
	{
		return _color;
	}

	@Override
	@JFXThreadOnly
	protected Node buildNode()
	{
		_swatch = new Rectangle(SWATCH_SIZE, SWATCH_SIZE);
		_swatch.setStroke(javafx.scene.paint.Color.DARKGRAY);
		updateSwatch();

		Button buttonChoose = new Button("Choose...", _swatch);
		buttonChoose.setOnAction(event -> choose());

		Button buttonNone = new Button("None");
		buttonNone.setOnAction(event ->
		{
			_color = null;
			updateSwatch();
		});

		HBox box = new HBox(4, buttonChoose, buttonNone);
		box.setAlignment(Pos.CENTER_LEFT);
		return box;
	}

	private void updateSwatch()
	{
		Paint fill = null == _color ? javafx.scene.paint.Color.TRANSPARENT : JFXColor.convertFromAWT(_color);
		_swatch.setFill(fill);
	}

	private void choose()
	{
		final Color start = null == _color ? _defaultColor : _color;
		SwingUtilities.invokeLater(() ->
		{
			Color chosen = JColorChooser.showDialog(_anchor, _title, start, true);
			if (null != chosen)
			{
				JFXThread.runSafe(() ->
				{
					_color = chosen;
					updateSwatch();
				});
			}
		});
	}
}
