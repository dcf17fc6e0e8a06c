/*
 * Lays out one row of five parts: left, button, right, equals and end. The button and equals keep
 * their preferred sizes. Left and right each get a third of the remaining width, and end takes
 * whatever is left. The children can be washed out to 20% opacity.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JLabel;

final class TriColumnLayoutArea extends JComponent
{
	private final JComponent _left;
	private final JComponent _button;
	private final JComponent _right;
	private final JComponent _equals;
	private final JComponent _end;
	private boolean _washout;
	TriColumnLayoutArea( String left, JComponent button, String right, JComponent equals, String end )
		{
		// Plain strings are wrapped in common labels before delegating.
		this( label(left), button, label(right),  equals, label(end) );
		}

	/**
	 * Spacers sized like the equals label take the control slots, so text-only rows line up with
	 * rows that have controls.
	 */
	private TriColumnLayoutArea( String left, String right, String end )
		{
		this( left, buildSpacer(), right, buildSpacer(), end );
		}
	
	private static JComponent label(String text) {
		return LAF.Label.common(text);
	}

	TriColumnLayoutArea( JComponent left, JComponent button, JComponent right, JComponent equals, JComponent end)
		{
		_left = left;
		_button = button;
		_right = right;
		_equals = equals;
		_end = end;
		add( _left );
		add( _button );
		add( _right );
		add( _equals );
		add( _end );
		_washout = false;
		}

	@Override
	public void doLayout() 
		{
		Dimension size = getSize();
		
		Dimension buttonSize = _button.getPreferredSize();
		Dimension equalsSize = _equals.getPreferredSize();
		// For a width of 301 with a 30-wide button and a 24-wide equals, availW is 247 and dX is
		// 82. Left spans 0–82, button 82–112, right 112–194, equals 194–218, and end gets the
		// remaining 83, including the division remainder.
		int availW = size.width - buttonSize.width - equalsSize.width;
		
		int atX = 0;
		int dX = availW / 3;
		_left.setBounds( atX, 0, dX, size.height );
		atX += dX;
		
		// Button and equals are centered vertically at their preferred height, while the three
		// text parts fill the full height.
		_button.setBounds( atX, ( size.height - buttonSize.height ) / 2, buttonSize.width, buttonSize.height );
		atX += buttonSize.width;
		
		_right.setBounds( atX, 0, dX, size.height );
		atX += dX;
		
		_equals.setBounds( atX, ( size.height - equalsSize.height ) / 2, equalsSize.width, equalsSize.height );
		atX += equalsSize.width;
		
		_end.setBounds( atX, 0, size.width - atX, size.height );
		}
	
	@Override
	public Dimension getPreferredSize() 
		{
		int leftHeight = _left.getPreferredSize().height;
		int rightHeight = _right.getPreferredSize().height;
		int endHeight = _end.getPreferredSize().height;
		
		// The preferred width is a fixed 20, so actual width comes from the parent. Height is the
		// tallest of the three text parts; button and equals are ignored.
		return new Dimension( 20, Math.max(leftHeight, Math.max( rightHeight, endHeight) ) );
		} 
	
	void pokeWashout( boolean washout  )
		{
		_washout = washout;
		repaint();
		}
	
	@Override
	protected void paintChildren(Graphics g) 
		{
		if( !_washout )
			{
			super.paintChildren( g );
			return;
			}
		
		Graphics2D g2 = (Graphics2D) g;
		
		// The original composite is saved and restored, so the alpha applies only to the children
		// and not to anything painted later with this Graphics.
		Composite composite = g2.getComposite();
		g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.20f ) );
		
		super.paintChildren(g);
			
		g2.setComposite( composite );
		}
	
	public static JLabel buildEquals()
		{
		JLabel label = new JLabel( MergeOp.Equals.peekIcon() );
		label.setBorder( D20LF.Brdr.padded(4) );
		
		return label;
		}
	
	public static JComponent buildSpacer()
		{
		JComponent area = LAF.Area.clear();
		// The spacer takes its size from a freshly built equals label, so the two always match.
		area.setPreferredSize( buildEquals().getPreferredSize() );
		
		return area;
		}
}
