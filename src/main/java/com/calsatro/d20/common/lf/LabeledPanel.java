/*
 * Stacks rows, each a label-like west component beside a center component. The west components are
 * padded to one shared width so the centers line up. Each built row is kept so callers can show or
 * hide whole rows by index.
 */
package com.calsatro.d20.common.lf;

import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;

public class LabeledPanel extends JComponent {
	private final JComponent[] _rows;
	
	public LabeledPanel(JComponent[] wests, JComponent[] centers, int hGap) {
		// The array is sized from centers while the loop walks wests, so centers must be at least
		// as long as wests. Any slots past wests.length stay null.
		_rows = new JComponent[centers.length];
    	
		//measure
    	int preferredWidth = 0;
    	// For example, west widths 40, null and 65 give 65, and both non-null labels are then
    	// fixed to 65.
    	for(int i=0; i<wests.length; i++)
    		if(wests[i]!=null){
    			int prefWidth = wests[i].getPreferredSize().width;
    			if(prefWidth>preferredWidth)
    				preferredWidth = prefWidth;
    		}
    	
    	//fix-width
    	for(int i=0; i<wests.length; i++)
    		if(wests[i]!=null)
    			PanelFactory.fixWidth(wests[i], preferredWidth);
    	
    	//construct
    	JComponent area = Box.createVerticalBox();
    	
    	for(int i=0; i<wests.length; i++){
    		// A 2-pixel gap goes between rows but not above the first.
    		if(i!=0)
    			area.add(Box.createVerticalStrut(2));
    		
    		// With a null or filler west entry, the center component is added alone at full width.
    		if(wests[i]==null || wests[i] instanceof Box.Filler){
    			area.add(centers[i]);
    			_rows[i] = centers[i];
    			continue;
    		}
    		
    		JComponent areaWest = PanelFactory.newClearPanel();
    		areaWest.setBorder(BorderFactory.createEmptyBorder(0,0,0,hGap));
    		if(wests[i]!=null)
    			areaWest.add(wests[i], BorderLayout.CENTER);
    		else
    			PanelFactory.fixWidth(areaWest, preferredWidth);
    		
    		JComponent areaRow = PanelFactory.newClearPanel(new BorderLayout(hGap,0));
    		areaRow.add(areaWest, BorderLayout.WEST);
    		areaRow.add(centers[i], BorderLayout.CENTER);
    		
    		area.add(areaRow);
    		// The stored row wraps both label and field, so hiding it hides both together.
    		_rows[i] = areaRow;
    	}
    	
    	setLayout(new BorderLayout());
    	add(area, BorderLayout.CENTER);
    }

	public JComponent[] getRows() {
		return _rows;
	}
	
	public void setVisible(final boolean visible, int ...indexes){
		for(int i : indexes)
			_rows[i].setVisible(visible);
	}
	
	public void setVisible(final boolean visible, int from, int to){
		// A to of -1, or one past the end, clamps to the last row. With 5 rows, from 2 and to -1
		// affects rows 2 to 4. The from value is not clamped.
		if(to==-1 || to>=_rows.length)
			to=_rows.length-1;
		
		for(int i=from; i<=to; i++)
			_rows[i].setVisible(visible);
	}
	
	/**
	 * Box.Filler is a JComponent, so the cast holds. Passed as a west entry, it makes that row's
	 * center span the full width.
	 */
	public static JComponent strut(int height){
		return (JComponent)Box.createVerticalStrut(height);
	}
}
