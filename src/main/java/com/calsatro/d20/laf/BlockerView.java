/*
 * Wraps one content component in a layered pane and, while blocked, lays a translucent overlay
 * over it that swallows mouse, focus and drag-and-drop input and shows an optional spinner,
 * message, progress bar and cancel button. startBlocking and stopBlocking nest through a counter:
 * the first start builds the overlay and the matching last stop removes it and hands focus back.
 * Progress and message updates can come from any thread through the ProgressListener methods. They
 * are filtered against the last accepted values, applied on the event thread and forwarded to an
 * optional piggy-backed listener.
 */
package com.calsatro.d20.laf;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.icon.RepaintingIcon_Spinner;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.layout.AbsoluteLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.collections.Closure;

public class BlockerView extends JLayeredPane implements ProgressListener {
	/**
	 * Read by the overlay's layout and paint to decide whether the spinner gets room and is drawn;
	 * written on the event thread by setAnimated.
	 */
	private boolean _isAnimated;
	
	private final Color _colorTint;
	private final Color _colorText;
	
	private JComponent _content = null;
	
	private final JProgressBar _progress;
	
	private final JLabel _labelMessage = new JLabel();
	private AbstractButton _buttonCancel;

	private Overlay _overlay;
	/**
	 * Number of startBlocking calls not yet matched by stopBlocking; the overlay is present while
	 * this is above zero and null when it is zero.
	 */
	private int _blockCount;
	/**
	 * Focus target and optional closure used once when blocking fully ends, then cleared by
	 * resetComponentRequestingFocus.
	 */
	private Component _componentRequestingFocus;
	private Closure _postBlockingClosure;
	
	/**
	 * Last message and progress that got past the update filters; they are written on the caller's
	 * thread before the queued event-thread work runs.
	 */
	private transient String _lastProgressMessage;
	private transient float _lastProgress;
	
	private ProgressListener _piggyBackProgressListener;
	
	/**
	 * Progress passes only when it differs from the last accepted value by more than this, e.g.
	 * after 40.0 a value of 40.8 is dropped but 41.5 passes.
	 */
	private static final float PROGRESS_UPDATE_DIFFERENTIAL = 1.0f;
	
	/**
	 * Tint alpha at which the overlay's fade-in counts as finished: the message label, cancel
	 * button and spinner appear only from here.
	 */
	private static final int ALPHA_THRESHOLD = 192;
	
	private static final int SPINNER_SIZE = 24;

	/**
	 * Layer indices for JLayeredPane; the overlay's higher index keeps it painted above the
	 * content and first in line for mouse events.
	 */
	private interface Layer{
		Integer CONTENT = Integer.valueOf( 0 );
		Integer OVERLAY = Integer.valueOf( 100 );
	}

	/**
	 * All public constructors funnel here; the bar is ranged 0 to 100 so a percentage maps
	 * straight onto setValue, and it stays hidden until a non-negative progress arrives.
	 */
	private BlockerView(final JProgressBar progress){
		_labelMessage.setHorizontalAlignment(JLabel.CENTER);
		
		_progress = progress;
		_progress.setMinimum( 0 );
		_progress.setMaximum( 100 );
		_progress.setVisible( false );

		// Overlay
		_overlay = null;
		_blockCount = 0;
		
		// With this flag false the tint is translucent black at alpha 100 and text is white; when
		// true no tint is painted and text is black.
		final boolean DISABLE_ALPHA = false;
		
		_colorTint = DISABLE_ALPHA ? null : new Color( 0, 0, 0, 100 );
		_colorText = DISABLE_ALPHA ? Color.BLACK : Color.WHITE;
		_labelMessage.setForeground( _colorText );
		
		_piggyBackProgressListener = null;
	}
	
	public BlockerView( final JComponent content ){
		this();
		setContent( content );
	}

	public BlockerView() {
		this( new JProgressBar() );
	}

	public BlockerView( ProgressListener listener ){
		this();
		piggyBackProgressListener( listener );
	}
	
	public final void piggyBackProgressListener(final ProgressListener listener){
		_piggyBackProgressListener = listener;
	}

	public void setBlockingCursor( final Cursor cursor ){
		_overlay.setCursor( cursor );
	}

	/**
	 * Swaps the single child on the content layer; null only removes the current one. super.add is
	 * needed because this class's own add overloads all throw.
	 */
	public void setContent( JComponent component ){
		if( null != _content ) super.remove( _content );

		_content = component;

		if( null != component ) super.add( component, Layer.CONTENT );

		validate();
		repaint();
	}

	@Override
	public Dimension getPreferredSize(){
		if( _content != null ) return _content.getPreferredSize();
		else
		return super.getPreferredSize();
	}

	/**
	 * Content and overlay both fill the whole pane; their bounds are set by hand here because
	 * setLayout forces a null layout manager.
	 */
	@Override
	public void doLayout(){
		super.doLayout();

		Dimension size = getSize();

		if( null != _content ){
			_content.setBounds( 0, 0, size.width, size.height );
			_content.validate();
		}

		if( null != _overlay ){
			_overlay.setBounds( 0, 0, size.width, size.height );
			_overlay.validate();
		}

	}

	public boolean isBlocking(){
		return ( 0 < _blockCount );
	}
	
	public void startBlocking(){
		SwingSafe.runWait( new SafeRunnable( "BlockerView.startBlocking" ){
			protected void safeRun(){
				startBlockingLogic();
			}
		} );
	}

	/**
	 * Must run on the event thread. Every call adds one nesting level, but only the step from zero
	 * to one resets the message filter and creates and adds a fresh overlay.
	 */
	private void startBlockingLogic(){
		SwingSafe.throwIfNotEventThread();
		
		_blockCount++;

		if( 1 == _blockCount ){
			_lastProgressMessage = null;
			
			_overlay = new Overlay();
			super.add( _overlay, Layer.OVERLAY );
			
			// Move focus onto the overlay when it currently lies within this view
			final Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager( ).getFocusOwner( );
			if( c != null && ( ( c == this ) || ( SwingUtilities.isDescendingFrom( c, this ) ) ) )
				_overlay.requestFocusInWindow( );

			validate();
			repaint();
		}
	}
	
	public void stopBlocking(){
		class StopBlockingLogic extends SafeRunnable{
			StopBlockingLogic(){
				super("BlockerView.stopBlocking");
			}
			protected void safeRun(){
				stopBlockingLogic();
			}
		}
		SwingSafe.runWait( new StopBlockingLogic() );
	}
	
	/**
	 * Returns true only when this call ended the last nesting level. An unmatched stop is logged
	 * and ignored, so the counter never goes below zero. At zero the overlay is removed, its timer
	 * stopped, the message cleared and focus handed back.
	 */
	private boolean stopBlockingLogic(){
		SwingSafe.throwIfNotEventThread();
		
		if( 0 == _blockCount ){
			LoggingManager.warn( BlockerView.class, "Ignoring attempt to stop blocking when not already blocking" );
			return false;
		}

		_blockCount--;

		if( 0 == _blockCount ){
			super.remove( _overlay );
			validate();
			repaint();

			_overlay.dispose();
			_overlay = null;
			
			if( null != _labelMessage ) _labelMessage.setText("");

			requestComponentFocus();

			return true;
		}

		return false;
	}
	
	/**
	 * A post-blocking closure, when set, receives the stored component in place of a plain
	 * requestFocusInWindow; both fields are then cleared, so they apply to one unblock only.
	 */
	protected void requestComponentFocus(){
		if( _postBlockingClosure != null ) _postBlockingClosure.execute( _componentRequestingFocus );
		else 
			if (_componentRequestingFocus != null) _componentRequestingFocus.requestFocusInWindow();
		
		resetComponentRequestingFocus( );		
	}

	/**
	 * Queued rather than waited for; invalidating the overlay makes its next layout add or drop
	 * the spinner's space.
	 */
	public void setAnimated( final boolean animated ){
		SwingSafe.runLater( new SafeRunnable( "BlockerView.setAnimated" ){
		protected void safeRun ( ){
				_isAnimated = animated;
				if( null != _overlay ){
					_overlay.invalidate();
					repaint();
				}
			}
		} );
	}
	
	public final boolean isAnimated( ){ return _isAnimated; }
	
	/**
	 * Uses the same duplicate filter as updateMessage, so setting the text already accepted last
	 * does nothing.
	 */
	public final void setBanner( final String banner ){
		this.updateMessage( banner );
	}
	
	public final void setBannerFont( Font font ) {
		_labelMessage.setFont( font );
	}

	/**
	 * While an overlay exists the old button is taken out and the new one put in at once;
	 * otherwise the button is only stored, and the next overlay adds it when its fade-in
	 * completes.
	 */
	public void setCancelButton( final AbstractButton button ){
		class AssignCancelButtonLogic extends SafeRunnable{
			AssignCancelButtonLogic(){ super("setCancelButton"); }
			protected void safeRun ( ){
				if( null != _buttonCancel && null != _overlay ) _overlay.removeCancelButton( );
				_buttonCancel = button;
				if( null != _overlay ) _overlay.addCancelButton( );
			}
		}
		SwingSafe.runWait(new AssignCancelButtonLogic());
	}

	public void removeCancelButton( ){
		class RemoveCancelButtonLogic extends SafeRunnable{
			RemoveCancelButtonLogic(){ super( "BlockerView.removeCancelButton" ); }
			protected void safeRun(){
				if( null != _buttonCancel && null != _overlay ) _overlay.removeCancelButton();
				_buttonCancel = null;
			}
		}
		SwingSafe.runWait( new RemoveCancelButtonLogic() );
	}
	
	public void setEnabled_CancelButton(final boolean enabled) {
		SafeRunnable logic = new SafeRunnable("setEnabled_CancelButton")
		{
			protected void safeRun(){
				if( _buttonCancel != null ) _buttonCancel.setEnabled(enabled);
			}
		};
		SwingSafe.runWait(logic);
	}
	
	/**
	 * Runs on the event thread; the tooltip carries the same text, so the whole message can be
	 * read even when the label cuts it off.
	 */
	private void updateMessageLogic(final String message){
		SwingSafe.throwIfNotEventThread();
		_labelMessage.setText(message);
		_labelMessage.setToolTipText(message);
		
		if (_piggyBackProgressListener != null) _piggyBackProgressListener.updateMessage(message);
	}
	
	/**
	 * A negative value hides the bar; a non-negative one is truncated into it (42.9 shows 42) and
	 * shows it. Layout is redone only when visibility flips. The raw value is forwarded to the
	 * piggy-backed listener either way.
	 */
	private void updateProgressLogic(final float percentComplete){
		SwingSafe.throwIfNotEventThread();
		
		boolean wasOff = ! _progress.isVisible( );
				
		if( percentComplete < 0 ) {
			if (!wasOff)
			{
				_progress.setVisible( false );
				validate();
				repaint();
			}
		} else {
			_progress.setValue( (int) percentComplete );
			
			if (wasOff)
			{
				_progress.setVisible( true );
				validate();
				repaint();
			}
		}
		
		if (_piggyBackProgressListener != null)
			_piggyBackProgressListener.updateProgress(percentComplete);
	}

	/**
	 * The duplicate check and the record of the last message happen on the caller's thread, while
	 * only the label change is queued, so a repeated message never reaches the event queue.
	 */
	@Override
	public final void updateMessage(final String message){
		if(isMessageMeaningful(message))
		{
			SwingSafe.runLater( new SafeRunnable( "BlockerView.updateMessage" ){
				protected void safeRun(){
					updateMessageLogic( message );
				}
			} );
			_lastProgressMessage = message;
		}
	}

	private boolean isMessageMeaningful(String message) {
		return _lastProgressMessage == null || ! _lastProgressMessage.equals(message);
	}

	/**
	 * _lastProgress starts at 0, so a first call with 0.5 is filtered out while 2.0 gets through.
	 */
	private boolean isProgressMeaningful(float percentComplete) {
		return Math.abs(_lastProgress - percentComplete) > PROGRESS_UPDATE_DIFFERENTIAL;
	}

	@Override
	public final void updateProgress(final float percentComplete){
		if(isProgressMeaningful(percentComplete))
		{
			SwingSafe.runLater( new SafeRunnable( "BlockerView.updateProgress" ){
				protected void safeRun(){
					updateProgressLogic( percentComplete );
				}
			} );
			_lastProgress = percentComplete;
		}
	}

	/**
	 * A new message or a large enough progress change queues both updates together, progress
	 * first, and records both values as the last accepted ones.
	 */
	@Override
	public final void updateProgress(float percentComplete, final String message) {
		if(isMessageMeaningful(message) || isProgressMeaningful(percentComplete))
		{
			final float percentComplete_final = percentComplete;
			SwingSafe.runLater( new SafeRunnable( "BlockerView.updateProgressAndMessage" ){
				protected void safeRun(){
					updateProgressLogic(percentComplete_final);
					updateMessageLogic(message);
				}
			} );
			_lastProgressMessage = message;
			_lastProgress = percentComplete;
		}
		
	}
	
	private void resetComponentRequestingFocus( ){
		_componentRequestingFocus = null;
		_postBlockingClosure = null;
	}
	
	public void setComponentRequestingFocus( Component comp ){
		_componentRequestingFocus = comp;
	}
	
	/**
	 * Sets both fields together; with a null closure the unblock falls back to
	 * requestFocusInWindow on comp.
	 */
	public void setPostBlockingClosure( Closure closure, Component comp ){
		_componentRequestingFocus = comp;
		_postBlockingClosure = closure;
	}

	/**
	 * Whatever layout is passed is ignored, and the pane keeps a null layout so doLayout alone
	 * sizes its children.
	 */
	@Override
	public final void setLayout( LayoutManager layout ){
		super.setLayout( null );
	}

	/**
	 * Every add overload throws, so the only children are the content and the overlay, which this
	 * class places on its layers through super.add.
	 */
	@Override
	public final Component add( Component comp ){
		throw new UnsupportedOperationException("Components can't be added directly to a BlockerView.  Use setContent() instead.");
	}

	@Override
	public final Component add( String name, Component comp ){
		throw new UnsupportedOperationException("Components can't be added directly to a BlockerView.  Use setContent() instead.");
	}

	@Override
	public final Component add( Component comp, int index ){
		throw new UnsupportedOperationException("Components can't be added directly to a BlockerView.  Use setContent() instead.");
	}

	@Override
	public final void add( Component comp, Object constraints, int index ){
		throw new UnsupportedOperationException("Components can't be added directly to a BlockerView.  Use setContent() instead.");
	}

	@Override
	public final void add( Component comp, Object constraints ){
		throw new UnsupportedOperationException("Components can't be added directly to a BlockerView.  Use setContent() instead.");
	}
	
	/**
	 * Full-size layer that absorbs input, fades its tint in on a Swing timer, then stacks spinner,
	 * message, progress bar and cancel button around its centre.
	 */
	private class Overlay extends JComponent implements ActionListener{
		private Overlay(){
			// Keep the event delivery inside the component
			{
				// Registering mouse listeners, even empty ones, makes the overlay the target of
				// mouse events over its area, so the content beneath gets none.
				final MouseStopper mouseStopper = new MouseStopper();
				addMouseListener( mouseStopper );
				addMouseMotionListener( mouseStopper );
				addFocusListener( new FocusStopper( ) );
				
				setFocusable( true );
			}
			
			// Drags over the overlay and drops onto it are rejected, so nothing reaches the
			// blocked content by drag and drop.
			new DropTarget( this, new DropStopper() );

			setCursor( new Cursor( Cursor.WAIT_CURSOR ) );

			// The fade starts fully transparent; the spinner is moved on by nextFrame calls from
			// actionPerformed.
			_alpha = 0;
			_spinner = new RepaintingIcon_Spinner( SPINNER_SIZE, SPINNER_SIZE );
			_spinner.setColor( _colorText );
			_spinner.setFrameInterval( 0 );

			setLayout( new AbsoluteLayout() );
			
			// The label starts hidden and is shown only once the fade reaches ALPHA_THRESHOLD.
			if( null != _labelMessage ) {
				_labelMessage.setVisible( false );
				add( _labelMessage );
			}
			
			_progress.setVisible( false );
			add( _progress );

			// The cancel button will be added when the alpha threshold is reached
		}

		private void addCancelButton( ){
			add( _buttonCancel );
			this.validate( );
			this.repaint( );
			}
		
		private void removeCancelButton( ) {
			remove( _buttonCancel );
			this.validate( );
			this.repaint();
			}

		/**
		 * Stacks the visible pieces downward from a start centred on the spinner and message
		 * heights only. Example: height 400, spinner on, 16-pixel message gives totalHeight 40 and
		 * a start at y 180; the spinner sits at 180 and the message at 206, then the progress bar
		 * and button follow with 2 or 4 pixel gaps.
		 */
		@Override
		public void doLayout( ){
			super.doLayout();

			Dimension size = getSize( );

			boolean noSpinner = !_isAnimated;
			boolean noMsg = null == _labelMessage.getText() || _labelMessage.getText().isEmpty();
			boolean noProgress = !_progress.isVisible();
			boolean noButton = null == _buttonCancel;

			Dimension dimM = _labelMessage.getPreferredSize();
			Dimension dimP = _progress.getPreferredSize();
			Dimension dimB = null != _buttonCancel ? _buttonCancel.getPreferredSize() : null;

			int totalHeight = 0;
			if( noSpinner ) ;
			else{
				totalHeight += SPINNER_SIZE;
			}

			if( noMsg ) ;
			else{
				totalHeight += dimM.height;
			}

			int cX = size.width / 2;
			int cY = size.height / 2;
			int y = cY - totalHeight / 2;

			if( noSpinner ) ;
			else{
				_spinnerY = y;
				y += SPINNER_SIZE + 2;
			}

			if( noMsg ) ;
			else{
				_labelMessage.setBounds( 0, y, size.width - 1, dimM.height );
				y += dimM.height + ( noProgress ? 4 : 2 );
				}

			if( noProgress ) ;
			else{
				_progress.setBounds( cX - dimP.width / 2, y, dimP.width, dimP.height );
				y += dimP.height + 4;
			}

			if( noButton ) ;
			else
			{
				_buttonCancel.setBounds( cX - dimB.width / 2, y, dimB.width, dimB.height );
			}
		}

		/**
		 * The fade timer is made on first paint, ticking every 41 ms. The tint is painted with the
		 * current _alpha on every paint; the spinner is drawn only past the threshold and with
		 * animation on.
		 */
		@Override
		protected void paintComponent( Graphics g ){
			super.paintComponent( g );
			
			if (null == _timer)
			{
				_timer = new javax.swing.Timer( 41, this );
				_timer.start();
			}

			final Dimension size = getSize( );

			if( null != _colorTint ) {
				g.setColor( LAF.Colors.withAlpha( _colorTint, _alpha));
				g.fillRect( 0, 0, size.width, size.height );
			}

			if( _alpha < ALPHA_THRESHOLD ) return;
			
			if( _isAnimated )
				_spinner.paintIcon(this, g, size.width/2 - SPINNER_SIZE/2, _spinnerY);
		}
		
		/**
		 * Each tick below the threshold adds 32 to _alpha, so 192 is reached on the sixth tick,
		 * about 246 ms in. That tick slows the timer to 62 ms, shows the message and adds any
		 * cancel button; later ticks only step the spinner. Each tick repaints.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if( _alpha < ALPHA_THRESHOLD ){
				_alpha += 32;
	
				if( _alpha >= ALPHA_THRESHOLD ){
					_timer.setDelay( 62 );
					if( null != _labelMessage) _labelMessage.setVisible( true );
					if(null != _buttonCancel) addCancelButton( );
				}
			} else
				_spinner.nextFrame();
			
			repaint();
		}
		
		/**
		 * Called from stopBlockingLogic; the timer is still null when the overlay was never
		 * painted.
		 */
		private void dispose(){
			if (null != _timer) {
				_timer.stop();
			}
		}
		
		private Timer _timer;
		private int _alpha;
		private int _spinnerY;
		private final RepaintingIcon_Spinner _spinner;

		private class MouseStopper extends MouseAdapter{
			// Do nothing, ignore the events
		}
		
		private class DropStopper extends DropTargetAdapter{
			public void dragEnter( DropTargetDragEvent dtde ){ dtde.rejectDrag(); }
			public void dragOver( DropTargetDragEvent dtde ){ dtde.rejectDrag(); }
			public void drop( DropTargetDropEvent dtde ){ dtde.rejectDrop(); }
		}
		
		private class FocusStopper extends FocusAdapter{
			private boolean takeAction(Container candidate){
				if( candidate == BlockerView.this ){
					Overlay.this.requestFocusInWindow();
					return true;
				}
				return false;
			}
			
			public void focusLost(FocusEvent fe){
				Component component = fe.getOppositeComponent();
				/*
				 * This generally happens when another component attempts to grab focus out from under
				 * the overlay.  This logic will scan upwards in the component tree looking for this
				 * view.  If it is found, the overlay will maintain its grip on focus.
				 * Otherwise it will relinquish focus.
				 */
				if( null != component ){
					// The walk starts from the opposite component's parent; meeting this view
					// means focus moved to something inside the blocked area, so the overlay takes
					// it back.
					Container parent = component.getParent();
					while( null != parent ){
						// If the overlay detects that focus should be returned, exit
						if( takeAction( parent ) ) return;
						parent = parent.getParent();
					}
				}
			}
		}
	}

	/**
	 * Has no effect; the overlay's timer delays stay fixed at 41 and 62 ms.
	 */
	@Deprecated
	public void setBusyTimerDelay(int i) {
	}

}
