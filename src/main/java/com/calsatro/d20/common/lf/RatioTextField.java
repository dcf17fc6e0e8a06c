/*
 * Shows two text fields with a divider icon between them, drawn as one white box with a 1-pixel
 * black border. The fields' own borders are stripped so the pair reads as a single control.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * A field for user <code>ratio</code> entry that contains a left and a right value.
 * 
 */
public class RatioTextField extends JComponent {
	private JTextField _left, _right;
	private JLabel _divider;
	/**
	 * This is the default icon; the third constructor replaces it before init builds the label.
	 */
	private ImageIcon _lineImg = LAF.Icons.DIVIDER;
	
	public RatioTextField() {
		setLeft(new JTextField());
		setRight(new JTextField());
		init();
	}
	
	public RatioTextField(JTextField left, JTextField right) {
		setLeft(left);
		setRight(right);
		init();
	}

	public RatioTextField(JTextField left, JTextField right, ImageIcon divider) {
		// This must come before init, because init reads _lineImg to create the divider label.
		_lineImg = divider;
		setLeft(left);
		setRight(right);
		init();
	}
	
	private void init() {
		setLayout(new BorderLayout());
		setOpaque(true);
		setBackground(Color.WHITE);
		setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		_divider = new JLabel(_lineImg);
		_divider.setOpaque(true);
		// Takes the white set just above, so the divider blends with the box.
		_divider.setBackground(getBackground());
		add(_left, BorderLayout.WEST);
		add(_divider, BorderLayout.CENTER);
		add(_right, BorderLayout.EAST);
	}

	/**
	 * Removes the field's border so only the outer line border is drawn.
	 */
	private JTextField skin(JTextField fld) {
		fld.setBorder(BorderFactory.createEmptyBorder());
		return fld;
	}
	
	public JTextField getLeft() {
		return _left;
	}

	public JTextField getRight() {
		return _right;
	}

	public JLabel getDivider() {
		return _divider;
	}

	/**
	 * This only swaps the stored reference and border. After construction, the component that init
	 * added stays in the layout.
	 */
	public void setLeft(JTextField c) {
		_left = skin(c);
	}

	public void setRight(JTextField c) {
		_right = skin(c);
	}
	
}
