/*
 * Draws a creature's image as a small icon in the log panes, optionally with an HP change painted
 * over it. Static helpers paint save, attack and HP numbers with a black outline onto any
 * Graphics2D. Each buildStyle variant looks up a document style named from the image ID and HP
 * delta. Only when that style is missing does it scale the image, paint the overlay and register
 * the icon on a new style derived from "standard". render then inserts a single space carrying
 * that style, and clearStyles removes the style of the same name.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.options.dice.CoreDiceResultsPane;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.console.creature.EffectImpactHPDeltaDue;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class GameLogEntryToken_ImageIcon extends GameLogEntryToken_Abstract {
	
	private static final long serialVersionUID = 2238799778977623744L;
	/**
	 * Save result codes: paintSaveResult draws nothing for SAVE_NONE and treats any value other
	 * than SAVE_MADE as a failure.
	 */
	public static final byte SAVE_NONE = 0, SAVE_MADE = 1, SAVE_FAIL = 2;
	
	private String _category;
	private short _imageID;
	/**
	 * Integer.MIN_VALUE means there is no HP change to overlay; any other value, zero included,
	 * adds an overlay and its own style name.
	 */
	private int _hpDelta = Integer.MIN_VALUE;
	private byte _saveResult;
	
	GameLogEntryToken_ImageIcon(String category, short imageID) {
		_category = category;
		_imageID = imageID;
		_hpDelta = Integer.MIN_VALUE;
		_saveResult = SAVE_NONE;
	}
	
	public void assignHPDelta(int delta) {
		_hpDelta = delta;
	}
	
	public void assignSaveResult(byte result) {
		_saveResult = result;
	}
	
	@Override
	public java.awt.Dimension declareSize() {
		int pad = 0;
		
		// Reserves a fixed 32 by 32 area; pad is zero, so no extra width is added.
		return new Dimension(32+pad, 32);
	}
	
	public Style buildStyle(GameLogPane pane){
		StyledDocument doc = pane.getDocument();
		
		// The style name serves as a per-document cache key, e.g. image 12 with delta -5 gives
		// "Icon12_overlayed-5", so every token with the same image and delta shares one style.
		String styleName = "Icon"+getImageID();
		
		//Image Icon with Damage or Healing delta
		if(Integer.MIN_VALUE!=_hpDelta)
			styleName += ("_overlayed"+_hpDelta);
		
		Style iconStyle = doc.getStyle( styleName );
		Style standardStyle = doc.getStyle("standard");
		
		ImageIcon iconScaled = null;
		if( iconStyle == null ) {

			ImageProvider iProvider = pane.getImageProvider();
			BufferedImage bScaled = JAdvImageFactory.newImageARGB(ICON_SIZE.width, ICON_SIZE.height);
			Graphics2D g2Scaled = (Graphics2D)bScaled.getGraphics();
			g2Scaled.setRenderingHint(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			
			// In this variant a failed image lookup is only logged, and the icon is still built
			// without the creature drawn. The other buildStyle variants let such an exception
			// propagate.
			try {
				Image image = iProvider.getCreatureImage( getImageID() );
				g2Scaled.drawImage(image, 0, 0, ICON_SIZE.width, ICON_SIZE.height, null);
			}
			catch (Exception e) {
				LoggingManager.severe(GameLogEntryToken_ImageIcon.class,"Failed to getCreatureImage",e);
			}
			
			iconScaled = new ImageIcon(bScaled);
			
			// The overlay is painted on a fresh copy of the scaled icon at y -1, which lifts the
			// digits one pixel above their default top alignment.
			if( Integer.MIN_VALUE!=_hpDelta ) {
				BufferedImage bImg = JAdvImageFactory.newImageARGB(iconScaled.getIconWidth(), iconScaled.getIconHeight());
				Graphics2D g2 = (Graphics2D)bImg.getGraphics();
				g2.setRenderingHint(
						RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				g2.drawImage(iconScaled.getImage(), 0, 0, pane.getTextPane());
				paintDelta(g2, 0, -1, _hpDelta, false);
				iconScaled = new ImageIcon(bImg);
			}

			// With "standard" as parent, the new style inherits its attributes, and setIcon makes
			// the inserted character display as the icon.
			iconStyle = doc.addStyle(styleName, standardStyle);
			StyleConstants.setAlignment(iconStyle, StyleConstants.ALIGN_CENTER);
			StyleConstants.setIcon(iconStyle, iconScaled);
		}
		
		return iconStyle;
	}

	public String toLogfileString()   {
		return "";
	}
	
	public String toString(){
		return _category+" #"+_imageID;
	}
	
	/**
	 * Fixed slots on the icon: the primary save sits at x 0, the secondary at x 10 and the attack
	 * at x 20, all at y 17.
	 */
	public static void paintPrimarySaveResult(Graphics2D g2, int result, boolean primary) {
		paintSaveResult(g2, 0, 17, result, primary);
	}
	
	public static void paintSecondarySaveResult(Graphics2D g2, int result, boolean primary) {
		paintSaveResult(g2, 10, 17, result, primary);
	}
	
	public static void paintAttackResult(Graphics2D g2, int result, boolean primary) {
		paintSaveResult(g2, 20, 17, result, primary);
	}
	
	public static void paintSaveResult(Graphics2D g2, int originX, int originY, int result, boolean primary) {
		if( SAVE_NONE==result )
			return;
		
		String msg;
		Color color;
		if( SAVE_MADE==result ) {
			color = new Color(100, 255, 100);
			msg = primary ? "S " : "S ";
		}
		else {
			color = new Color(255, 50, 50);
			msg = primary ? "F " : "F ";
		}
		
		Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
		// Bold 16-point Arial, with tracking of -0.1 that draws the letters slightly closer
		// together.
		attributes.put(TextAttribute.TRACKING, -0.1);
		attributes.put(TextAttribute.JUSTIFICATION, 0);
		attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
		
		Font f = new Font("Arial", Font.PLAIN, 16).deriveFont(attributes);
		g2.getFontRenderContext();
		
		int atX = originX + 1;
		// Baseline sits half the font size below the origin, e.g. origin y 17 with size 16 gives y
		// 25.
		int atY = originY + f.getSize() / 2;
		
		g2.setFont(f);
		paintText(g2, atX, atY, color, msg);
	}
	
	public static void paintDelta(Graphics2D g2, EffectImpactHPDeltaDue deltaDue) {
		paintDelta(g2, 0, 0, deltaDue.resolveDelta(), deltaDue.hasOverride());
	}
	
	public static void paintDelta(Graphics2D g2, int deltaDue) {
		paintDelta(g2, 0, 0, deltaDue, true);
	}
	
	/**
	 * Draws only the magnitude, e.g. a delta of -7 prints "7"; damage versus healing shows only
	 * through the color GameLogColors picks for the signed delta. An override uses 15-point italic
	 * instead of 16-point upright.
	 */
	public static void paintDelta(Graphics2D g2, int originX, int originY, int delta, boolean hasOverride) {
		Font f = D20LF.F.common( hasOverride ? 15.0F : 16.0F );
		
		StringBuffer msg = new StringBuffer();
		if( delta >= 0 )
			msg.append( delta );
		else
			msg.append( -delta );

		if( hasOverride )
			f = f.deriveFont( Font.ITALIC );
		
		Color color = GameLogColors.resolveHPDelta(delta).getColor();
		
		int atX = originX + 1;
		// Adding the maximum ascent puts the top of the digits at about originY instead of putting
		// the baseline there.
		int atY = originY + g2.getFontMetrics(f).getMaxAscent() - 1; 
		
		g2.setFont(f);
		paintText(g2, atX, atY, color, msg.toString());
	}

	// Draws the text with a black outline underneath it
	private static void paintText(Graphics2D g2, int atX, int atY, Color color, String txt) {
		// The eight one-pixel offsets cover every neighbour in a 3 by 3 ring, so the final
		// coloured pass sits inside a full black edge; the Graphics2D is left set to the given
		// color.
		g2.setColor( Color.BLACK );
		
		g2.drawString(txt, atX + 1, atY);
		g2.drawString(txt, atX - 1, atY);
		g2.drawString(txt, atX, atY + 1);
		g2.drawString(txt, atX, atY - 1);
		g2.drawString(txt, atX + 1, atY + 1);
		g2.drawString(txt, atX - 1, atY - 1);
		g2.drawString(txt, atX - 1, atY + 1);
		g2.drawString(txt, atX + 1, atY - 1);
		
		g2.setColor( color );
		
		g2.drawString(txt, atX, atY);
	}
	
	
	
	public short getImageID() {
		return _imageID;
	}

	/**
	 * Appends a single space whose style carries the icon, so the icon shows in place of that
	 * character; a failed insertion is only logged.
	 */
	@Override
	public void render(EnhancedGameLogPane view) {
		StyledDocument doc = view.getDocument();
		
		Style iconStyle = buildStyle(view);
		
		try {
			doc.insertString(doc.getLength(), " ", iconStyle); 
		}
		catch(BadLocationException e) { LoggingManager.warn(GameLogEntryToken_ImageIcon.class,"Couldn't insert Image Icon into StyledDocument."); }
	}
	
	@Override
	public Style buildStyle(EnhancedGameLogPane view){
		StyledDocument doc = view.getDocument();
		
		String styleName = "Icon"+getImageID();
		
		//Image Icon with Damage or Healing delta
		if(Integer.MIN_VALUE!=_hpDelta)
			styleName += ("_overlayed"+_hpDelta);
		
		Style iconStyle = doc.getStyle( styleName );
		Style standardStyle = doc.getStyle("standard");
		
		ImageIcon iconScaled = null;
		if( iconStyle == null ) {
			ImageProvider iProvider = view.getImageProvider();
			Image image = iProvider.getCreatureImage( getImageID() );
			BufferedImage bScaled = JAdvImageFactory.newImageARGB(ICON_SIZE.width, ICON_SIZE.height);
			Graphics2D g2Scaled = (Graphics2D)bScaled.getGraphics();
			g2Scaled.setRenderingHint(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2Scaled.drawImage(image, 0, 0, ICON_SIZE.width, ICON_SIZE.height, null);
			iconScaled = new ImageIcon(bScaled);
			
			if( Integer.MIN_VALUE!=_hpDelta ){
				BufferedImage bImg = JAdvImageFactory.newImageARGB(iconScaled.getIconWidth(), iconScaled.getIconHeight());
				Graphics2D g2 = (Graphics2D)bImg.getGraphics();
				g2.setRenderingHint(
						RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				g2.drawImage(iconScaled.getImage(), 0, 0, view.getGameLogTextPane());
				paintDelta(g2, 0, -1, _hpDelta, false);
				iconScaled = new ImageIcon(bImg);
			}

			iconStyle = doc.addStyle(styleName, standardStyle);
			StyleConstants.setAlignment(iconStyle, StyleConstants.ALIGN_CENTER);
			StyleConstants.setIcon(iconStyle, iconScaled);
		}
		
		return iconStyle;
	}
	
	/**
	 * Recomputes the name from the current delta, so assigning a new delta after building targets
	 * a different style. Removing the style affects every token that shares the name, and each
	 * rebuilds it on its next buildStyle.
	 */
	@Override
	public void clearStyles(EnhancedGameLogPane view){
		StyledDocument doc = view.getDocument();
		
		String styleName = "Icon"+getImageID();
		//Image Icon with Damage or Healing delta
		if(Integer.MIN_VALUE!=_hpDelta)
			styleName += ("_overlayed"+_hpDelta);
		
		Style iconStyle = doc.getStyle( styleName );
		
		if (iconStyle != null )
			doc.removeStyle(styleName);
	}

	/**
	 * Inserts nothing into the dice results pane.
	 */
	@Override
	public void render(CoreDiceResultsPane view) {
	}
	
	/**
	 * Same steps as the enhanced-pane variant, using this pane's document, image provider and text
	 * pane.
	 */
	@Override
	public Style buildStyle(CoreDiceResultsPane view){
		StyledDocument doc = view.getDocument();
		
		String styleName = "Icon"+getImageID();
		
		//Image Icon with Damage or Healing delta
		if(Integer.MIN_VALUE!=_hpDelta)
			styleName += ("_overlayed"+_hpDelta);
		
		Style iconStyle = doc.getStyle( styleName );
		Style standardStyle = doc.getStyle("standard");
		
		ImageIcon iconScaled = null;
		if( iconStyle == null ) {
			ImageProvider iProvider = view.getImageProvider();
			Image image = iProvider.getCreatureImage( getImageID() );
			BufferedImage bScaled = JAdvImageFactory.newImageARGB(ICON_SIZE.width, ICON_SIZE.height);
			Graphics2D g2Scaled = (Graphics2D)bScaled.getGraphics();
			g2Scaled.setRenderingHint(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2Scaled.drawImage(image, 0, 0, ICON_SIZE.width, ICON_SIZE.height, null);
			iconScaled = new ImageIcon(bScaled);
			
			if( Integer.MIN_VALUE!=_hpDelta ){
				BufferedImage bImg = JAdvImageFactory.newImageARGB(iconScaled.getIconWidth(), iconScaled.getIconHeight());
				Graphics2D g2 = (Graphics2D)bImg.getGraphics();
				g2.setRenderingHint(
						RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				g2.drawImage(iconScaled.getImage(), 0, 0, view.getGameLogTextPane());
				paintDelta(g2, 0, -1, _hpDelta, false);
				iconScaled = new ImageIcon(bImg);
			}

			iconStyle = doc.addStyle(styleName, standardStyle);
			StyleConstants.setAlignment(iconStyle, StyleConstants.ALIGN_CENTER);
			StyleConstants.setIcon(iconStyle, iconScaled);
		}
		
		return iconStyle;
	}

	/**
	 * Mirrors the enhanced-pane clearStyles for this pane's document.
	 */
	@Override
	public void clearStyles(CoreDiceResultsPane view) {
		StyledDocument doc = view.getDocument();
		
		String styleName = "Icon"+getImageID();
		//Image Icon with Damage or Healing delta
		if(Integer.MIN_VALUE!=_hpDelta)
			styleName += ("_overlayed"+_hpDelta);
		
		Style iconStyle = doc.getStyle( styleName );
		
		if (iconStyle != null )
			doc.removeStyle(styleName);
		
	}
}
