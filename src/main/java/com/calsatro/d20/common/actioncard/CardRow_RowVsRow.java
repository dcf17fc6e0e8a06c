/*
 * Shows two actor rows stacked in a two-row grid and paints a small downward arrow between them,
 * with a message label to its right. The message label is never added as a child. It is only
 * painted by hand, so assignActors must size it before a paint can centre it.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.ActorReference;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class CardRow_RowVsRow extends JComponent{
	private final CardRow_Actor _actorA, _actorB;
	private final JLabel _labelMessage;
	
	public CardRow_RowVsRow(AbstractApp app){
		this._actorA=new CardRow_Actor(app);
		
		this._actorB=new CardRow_Actor(app);

		// Not added to the layout; it only carries text, font and colour for paintComponent.
		this._labelMessage=D20LF.L.labelCommon("", SwingConstants.LEFT, 18);
		
		setLayout(new GridLayout(2,1,0,10));
		add(this._actorA);
		add(this._actorB);
	}
	
	public final void assignActors(final ActorReference actorA, final ActorReference actorB,final String msg){
		this._actorA.assignActor(actorA);
		this._actorB.assignActor(actorB);
		
		this._labelMessage.setText(msg);
		// The label is never laid out, so without this setSize its width would stay zero and the
		// message would be centred at x=64 instead of starting there.
		this._labelMessage.setSize(this._labelMessage.getPreferredSize());
	}
	
	@Override
	protected final void paintComponent(final Graphics g){
		// Arrow:
		final Dimension size=getSize();
		// The arrow lives in a 20 by 10 box: the shaft spans x 8 to 12 for y 0 to 5, and the head
		// widens from x 6 and narrows to the tip at (10, 10).
		final int h=10,w=h*2;
		final int x45=(int)(w*.40D),x3=(int)(w*.3D),x5=(int)(w*.5D),x7=(int)(w*.7),x55=(int)(w*.6D);
		final int yMin=0,yMax=h,y5=(int)(yMax*.55D);
		final int xpoints[]=new int[]{x45,x45,x3,x5,x7,x55,x55,x45};
		final int ypoints[]=new int[]{yMin,y5,y5,yMax,y5,y5,yMin,yMin};
		
		//Offset:
		final int xOffset=size.height/4-w/2+2;
		final int yOffset=size.height/2-h/2;
		for(int i=0;i<xpoints.length;i++){
			xpoints[i]+=xOffset;
			ypoints[i]+=yOffset;
		}
		
		final Polygon arrow=new Polygon(xpoints,ypoints,xpoints.length);
		final Graphics2D g2=(Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.BLACK);
		g2.setStroke(new BasicStroke(1));
		g2.fill(arrow);

		//Message:
		final Dimension labelSize=this._labelMessage.getSize();
		// Drawn centred on 64 plus half the label width, so the message's left edge sits at x=64,
		// just above the centre line.
		JAdvImageFactory.paintLabel(g2, 
				(64+labelSize.width/2), size.height/2-2, 
				this._labelMessage.getText(), 
				this._labelMessage.getFont(), this._labelMessage.getForeground());
	}
}
