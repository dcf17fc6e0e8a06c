/*
 * Static Swing helpers for giving components a shared preferred size, error dialogs, timed pauses,
 * sentence punctuation for message text, Tab focus keys, gray icons and searches down or up a
 * component tree. The helpers hold no state; the logger is the only field.
 */
package com.calsatro.d20.laf;

import com.calsatro.common.ObjectLibrary;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class SwingLibrary{
	private static final Logger _log = Logger.getLogger( SwingLibrary.class );
	
	private SwingLibrary(){ }

	/**
	 * Finds the maximum preferred size of all members, then assigns this size (plus padding)
	 * to all members.
	 */
	public static void matchSize( Collection<? extends JComponent> collection, Dimension padding ) {
		matchSize( collection.toArray( new JComponent[ collection.size( ) ] ), padding );
	}

	public static void matchSize( Collection<? extends JComponent> collection ) {
		matchSize( collection.toArray( new JComponent[ collection.size( ) ] ), new Dimension( 0, 0 ) );
	}

	public static void matchSize( JComponent[] elements ) {
		matchSize( elements, new Dimension( 0, 0 ) );
	}

	/**
	 * Example: preferred sizes 80x20 and 120x24 with padding 10x4 give every element 130x28. An
	 * empty array sets nothing.
	 */
	public static void matchSize( JComponent[] elements, Dimension padding ) {
		int max_x = 0;
		int max_y = 0;

		for( int n = 0; n < elements.length; n++ ) {
			Dimension size = elements[ n ].getPreferredSize( );
			max_x = Math.max( max_x, size.width );
			max_y = Math.max( max_y, size.height );
		}

		max_x += padding.width;
		max_y += padding.height;

		for( int n = 0; n < elements.length; n++ ) {
			elements[ n ].setPreferredSize( new Dimension( max_x, max_y ) );
		}
	}

	/**
	 * The current preferred width is kept; once set explicitly, the preferred size no longer
	 * follows later changes to the component's content.
	 */
	public static void fixHeight( JComponent element, int height ) {
		Dimension size = element.getPreferredSize( );
		element.setPreferredSize( new Dimension( size.width, height ) );
	}

	public static void fixWidth( JComponent element, int width ) {
		Dimension size = element.getPreferredSize( );
		element.setPreferredSize( new Dimension( width, size.height ) );
	}

	public static class Dialog {
		public static void error( JComponent anchor, String message ) {
			JOptionPane.showMessageDialog( anchor, message, "Error", JOptionPane.ERROR_MESSAGE );
		}
		
		public static void error( JComponent anchor, Throwable t ) {
			error( anchor, ObjectLibrary.buildCollapsedExceptionMessage( t ) );
		}
	}
	
	/**
	 * Sleeps only for what is left of the pause, e.g. reference 1000, now 1300 and minimum 500
	 * sleep 200 ms; no sleep once it has passed. An interrupt is logged and cuts the wait short.
	 */
	public static void provideMinimumPause( long referenceTime, final long minimumPause ) {
		long currentTime = System.currentTimeMillis();
		long elapsedTime = currentTime - referenceTime;

		if( elapsedTime < minimumPause )
			try{
				Thread.sleep( minimumPause - elapsedTime );
			}
			catch ( InterruptedException ie ) {
				_log.warn( "generatePause interrupted", ie );
			}
	}

	/**
	 * Elapsed time against the current instant is about zero, so this sleeps the whole pause.
	 */
	public static void providePause( final long pause ){
		provideMinimumPause( System.currentTimeMillis( ), pause );
	}
	
	/**
	 * Validates the root pane that holds c; nothing happens when c has none.
	 */
	public static void forceValidate(Component c){
	    Component root = SwingUtilities.getRootPane(c);
	    if(root!=null){
	    	root.validate();
	    }
	}
	
	/**
	 * Examples: "Done~NO_P~" becomes "Done", "Saved" becomes "Saved.", "Ready?" is unchanged, and
	 * null or empty gives "".
	 */
	public static final String NO_PUNCTUATION = "~NO_P~";
	public static String enforcePunctuation(String original){
		if(original==null||original.length()==0){
			return "";
		}else if(original.endsWith(NO_PUNCTUATION)){
			return original.substring(0, original.length()-NO_PUNCTUATION.length());
		}else if(original.endsWith(".")||original.endsWith("?")||original.endsWith("!")){
			return original;
		}else{
			return original+".";
		}
	}
	
	/**
	 * Replaces the container's traversal keys with plain Tab forward and Shift+Tab backward only,
	 * so other bindings such as the Ctrl+Tab defaults no longer move focus.
	 */
	public static void createTabKeyTraversalOverrides( final JComponent container ){
		// Forward
		{
		Set<KeyStroke> strokes = new HashSet<KeyStroke>( Arrays.asList( KeyStroke.getKeyStroke( "pressed TAB" ) ) );
		container.setFocusTraversalKeys( KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, strokes );
		}
		// Reverse
		{
		Set<KeyStroke> strokes = new HashSet<KeyStroke>( Arrays.asList( KeyStroke.getKeyStroke( "shift pressed TAB" ) ) );
		container.setFocusTraversalKeys( KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, strokes );
		}
	}
	
	public static ImageIcon disabledIcon( ImageIcon icon ){
		Image disable = GrayFilter.createDisabledImage( icon.getImage( ) );
		return new ImageIcon( disable );
	}

	// Returns the first component of the given class, checking direct children before descending
	public static Component fetchFromWithin( final Container parent, final Class targetClass ){
		// isAssignableFrom lets subclasses match. Each child's subtree is searched in full before
		// the next, so a deep match under the first child wins over a grandchild match under the
		// second; null when none matches.
		final Component[] children = parent.getComponents( );
		for( int i = 0; i < children.length; i++ ){
			if( targetClass.isAssignableFrom( children[ i ].getClass( ) ) ) return children[ i ];
		}

		for( int i = 0; i < children.length; i++ ){
			if( children[ i ] instanceof Container ){
				Component result = SwingLibrary.fetchFromWithin( (Container)children[ i ], targetClass );
				if( result != null ) return result;
			}
		}

		return null;
	}

	/**
	 * comp itself is tested before its ancestors, so the nearest match wins; null once the top of
	 * the tree is passed.
	 */
	public static Component scanAbove( final Component comp, final Class<? extends Component> target ){
		if( target.isAssignableFrom( comp.getClass( ) ) ) return comp;
		
		final Container parent = comp.getParent( );
		if( null != parent )
			return scanAbove( parent, target );

		return null;
	}

}
