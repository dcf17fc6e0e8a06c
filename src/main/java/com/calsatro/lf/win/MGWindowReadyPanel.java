/*
 * Base Swing panel that builds its own JDialog or JFrame and then steers that window's lifecycle.
 * buildDialog and buildFrame take content from buildEnhancedWindowContent, pass it through
 * prepareEnhancedWindowContent for keystroke registration, hand it to a factory, set the close
 * operation to do nothing, and attach a WindowLogic listener. That listener forwards window events
 * to the overridable recognize* hooks. It also decides whether a close request disposes the
 * window, using allowClosingWindow, the assigned close source and the 'X' setting. A build flag
 * set by the builders and cleared by disposeWindow marks whether the panel has a window. The panel
 * also relays change events to its own listeners while events are enabled.
 */
package com.calsatro.lf.win;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.event.HasChangeListeners;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class MGWindowReadyPanel extends JPanel implements ChangeListener, HasChangeListeners
{
	/**
	 * When true (the default), an allowed close in windowClosing calls recognizeWindowClosed
	 * instead of recognizeWindowClosing, and the following windowClosed event is then swallowed so
	 * the hook runs once.
	 */
	public void setRoutsWindowClosingToClosed(boolean closed) {
		_routsWindowClosingToClosed = closed;
	}

	/**
	 * Sets whether the dialog will allow closing via the typical 'X'. It defaults to true,
	 * however it can be set to false if the panel wants to force only if a foreign client governs closing behavior
	 * via assigning a source using assignDialogCloseSource().
	 * @param allowed whether ability to close dialog via 'X' is allowed
	 */
	public void setWindowXCloseAllowed(boolean allowed) {
		// Checked only while _dialogCloseSource is null; once a source is assigned, windowClosing
		// moves on to the allowClosingWindow checks whatever this flag holds.
		_allowDialogCloseButton = allowed;
	}
	
	/**
	 * Used as the title of built dialogs, frames and the offscreen owner frame, and again by
	 * updateTitle.
	 */
	public abstract String getTitle();
	
	/**
	 * Assembles the content body of a window around a component content.
	 * Subclasses may choose to prepend or append content to their component, or wrap it altogether.
	 * By default this method returns 'this'.
	 */
	protected Component buildEnhancedWindowContent(){	
		// Whatever is returned becomes the window's whole content and gets keystroke registration
		// only if it is a JComponent.
		return this;
	}
	
	public final Color getWindowBG(){
		return _colorWindowBG;
	}
	
	public final void setWindowBG(Color colorWindowBG) {
		_colorWindowBG = colorWindowBG;
	}

	public final boolean isModal(){
		return _isModal;
	}
	
	public final void setModal(boolean isModal){
		_isModal = isModal;
	}
	
	public final boolean isResizable(){
		return _isResizable;
	}
	
	public final void setResizable(boolean isResizable){
		_isResizable = isResizable;
	}
	
	public final boolean isHovering(){
		return _isHovering;
	}
	
	public final void setHovering(boolean isHovering){
		_isHovering = isHovering;
	}
		
	public final Border getBorderWindow() {
		return _borderWindow;
	}

	public final void setBorderWindow(Border borderWindow) {
		_borderWindow = borderWindow;
	}
	
	public final Border getBorderContent() {
		return _borderContent;
	}
	
	public final void setBorderContent(Border borderContent) {
		_borderContent = borderContent;
	}
	
	protected final void setInitialFocusComponent(JComponent component) {
		_initialFocusComponent=component;
	}
	
	public final JComponent peekInitialFocusComponent() {
		return _initialFocusComponent;
	}
	
	protected final void setButton_Default(JButton button) {
		_buttonReferenceDefault = button;
	}
	
	protected final void setButton_Cancel(JButton button) {
		_buttonReferenceCancel = button;
	}
	
	public final Image getFrameImage() {
		return _frameImage;
	}

	public final void setFrameImage(Image frameImage) {
		_frameImage = frameImage;
	}

	/**
	 * Checks the build flag and also the real Swing ancestor, so a panel already placed in some
	 * window by hand is rejected too.
	 */
	private void throwIfAlreadyInWindow(){
		if(_isEnhancedWindowContentAlreadyBuilt || SwingUtilities.getWindowAncestor(this)!=null)
			throw new IllegalStateException("This MGWindowReadyPanel is already part of a window");
	}
	
	public final JDialog buildDialog(){
		return buildDialog(null);
	}
	
	public final JDialog buildDialog(Component source){
		throwIfAlreadyInWindow();
		JDialog dlg = buildDialogHelper(source);
		// With DO_NOTHING_ON_CLOSE the 'X' only raises windowClosing, and WindowLogic alone
		// decides whether to dispose.
		dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		// Set only after the helper returned, so an exception from the factory leaves the panel
		// still buildable.
		_isEnhancedWindowContentAlreadyBuilt=true;
		
		dlg.addWindowListener(new WindowLogic());
		
		return dlg;
	}
	
	/**
	 * Lets the anonymous Runnable pass the dialog back out, since a captured local variable must
	 * be effectively final.
	 */
	private class DialogWrapper {
		private JDialog _dlg;
	}
	
	public final JDialog showDialog(final Component source){
		// Off the event thread the method re-enters itself through invokeAndWait, and the caller
		// blocks until run returns, which for a modal dialog means until it closes. If the
		// invocation fails, the error is logged and null is returned.
		if(SwingUtilities.isEventDispatchThread()) {
			JDialog dlg = buildDialog(source);
			dlg.setVisible(true);	
			return dlg;
		}
		
		final DialogWrapper dw = new DialogWrapper();
		try{
			SwingUtilities.invokeAndWait(new Runnable(){
				public void run() {
					dw._dlg = showDialog(source);
				}				
			});
		}catch(Exception e){
			LoggingManager.severe(MGWindowReadyPanel.class, "Unexpected error in showDialog()", e);
		}
		return dw._dlg;
	}
		
	public final JDialog showDialogAnchoredOffscreen(){
		final JFrame frame = MGDialogFactory.buildOffscreenFrame(getTitle());
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// The offscreen frame acts as the owner, giving the dialog a parent window. Closing the
		// dialog disposes the frame.
		JDialog dlg = buildDialog(frame);
		dlg.addWindowListener(new WindowAdapter(){
			public void windowClosed(WindowEvent we){	
				frame.dispose();
			}
		});
		frame.setVisible(true);
		dlg.setVisible(true);
		return dlg;
	}
	
	public final JDialog showDialog(){
		JDialog dlg = buildDialog();
		dlg.setVisible(true);	
		return dlg;
	}
	
	public final JFrame buildFrame(){
		JFrame frame = buildFrameHelper();
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		_isEnhancedWindowContentAlreadyBuilt=true;
		
		frame.addWindowListener(new WindowLogic());
		
		// An explicit image wins; otherwise the look-and-feel frame icon list is used.
		if(_frameImage!=null)
			frame.setIconImage(_frameImage);
		else
			frame.setIconImages(LAF.Icons.frame());
		
		return frame;
	}
	
	public final JFrame showFrame() {
		JFrame frame = buildFrame();
		// Centred before it is shown, so it does not appear first at its default spot.
		MGWinUtil.centerWindow(frame);
		frame.setVisible(true);
		return frame;
	}
	
	// PROTECTED
	
	protected JDialog buildDialogHelper(Component owner) {
		// Focus falls back to the default button when no component was set; both may be null.
		JComponent initialFocus = _initialFocusComponent!=null?_initialFocusComponent:_buttonReferenceDefault;		
	
		Component content = buildEnhancedWindowContent();
		prepareEnhancedWindowContent(content);
		
		return MGDialogFactory.buildDialog(owner, getTitle(), 
				content, 
				_buttonReferenceDefault, _buttonReferenceCancel, initialFocus, 
				isModal(), isResizable(), null, isHovering());
	}

	protected JFrame buildFrameHelper(){
		Component content = buildEnhancedWindowContent();
		prepareEnhancedWindowContent(content);
		
		return MGFrameFactory.buildFrame(getTitle(),
				isResizable(), content);
	}
	
	/**
	 * A plain non-JComponent content skips registerKeystrokes entirely.
	 */
	protected void prepareEnhancedWindowContent(Component content) {
		if(content instanceof JComponent)
			registerKeystrokes((JComponent)content);
	}

	protected void registerKeystrokes(JComponent area) {
		// subclasses may override
	}
	
	/**
	 * Reports the build flag, not whether a window ancestor exists right now; it stays true from a
	 * build until disposeWindow.
	 */
	public boolean isInWindow(){
		return _isEnhancedWindowContentAlreadyBuilt;
	}
	
	protected final void throwIfNotInWindow() {
		if(!isInWindow())
			throw new IllegalStateException("Attempted operation is not permitted unless the panel has a window built for it");
	}
	
	protected void recognizeWindowOpened(WindowEvent we){
		return;
	}
	
	protected void recognizeWindowClosing(WindowEvent we){
		return;
	}
	
	protected void recognizeWindowClosed(WindowEvent we){
		return;
	}
	
	protected void recognizeWindowActivated(WindowEvent we){
		return;
	}
	
	protected void recognizeWindowDeactivated(WindowEvent we){
		return;
	}	
	
	/**
	 * Consulted in both windowClosing and windowClosed; false in windowClosing keeps the window
	 * open, because the close operation does nothing by itself.
	 */
	protected boolean allowClosingWindow(){
		return true;
	}
	
	/**
	 * A non-null source is passed to allowClosingWindowBySpecificSource and also lets
	 * windowClosing go on when the 'X' is disallowed.
	 */
	protected final void assignDialogCloseSource(Object source) {
		_dialogCloseSource = source;
	}
	
	protected final void resetDialogCloseSource() {
		assignDialogCloseSource(null);
	}
	
	/**
	 * Default accepts any source, null included.
	 */
	protected boolean allowClosingWindowBySpecificSource(Object supposedSource) {
		return true;
	}
	
	// PRIVATE
	
	private boolean _isEnhancedWindowContentAlreadyBuilt = false;
	private boolean _isModal = false;
	private boolean _isResizable = false;
	private boolean _isHovering = false;
	/**
	 * Read during construction, so this holds the panel's initial background.
	 */
	private Color _colorWindowBG = getBackground();
	private Border _borderWindow = BorderFactory.createEmptyBorder(4, 4, 4, 4);
	private Border _borderContent = BorderFactory.createLineBorder(Color.BLACK);
	private JComponent _initialFocusComponent = null;
	private JButton _buttonReferenceDefault = null;
	private JButton _buttonReferenceCancel = null;
	private Image _frameImage = null;
	private boolean _routsWindowClosingToClosed = true;
	
	private class WindowLogic extends WindowAdapter{
		/**
		 * Each build creates its own WindowLogic, so this flag is per window and not shared.
		 */
		private boolean _isCascading = false;
		
		public void windowOpened(WindowEvent we){
			recognizeWindowOpened(we);
		}
		
		public void windowClosing(WindowEvent we){			
			
			// Example: 'X' disallowed and no source assigned gives only the ignore hook, and the
			// window stays open.
			if(_dialogCloseSource==null && !_allowDialogCloseButton) {
				handleIgnoredWindowsXClose();
				return; // ignore
			}
			
			// With routing off, recognizeWindowClosing runs here and recognizeWindowClosed runs
			// later from windowClosed after the dispose.
			if(allowClosingWindow() && allowClosingWindowBySpecificSource(_dialogCloseSource)){
				if(_routsWindowClosingToClosed)
					recognizeWindowClosed(we);
				else
					recognizeWindowClosing(we);
				
				// With routing on, marks that this listener started the dispose, so the
				// windowClosed event it causes does not run recognizeWindowClosed a second time.
				_isCascading = _routsWindowClosingToClosed;
				Window win = we.getWindow();
				// Only a showing window is disposed, and any exception from dispose is dropped.
				if(win.isShowing()){
					try{
						win.dispose();
					}catch(Exception e){
						// suppressed
					}
				}
	        }
	        else{
	            LoggingManager.info(WindowLogic.class, "Window was not allowed to close");
	        }
	    }
		
		public void windowClosed(WindowEvent we){
			// Consumes the flag set in windowClosing. Only a close that did not pass through
			// windowClosing with routing on, such as a direct dispose, reaches the hooks below.
			if(_isCascading){
				_isCascading=false;
				return;
			}
			
			// The window is already closed here, so false only skips the hook and logs.
			if(allowClosingWindow())
				recognizeWindowClosed(we);
	        else
	            LoggingManager.info(WindowLogic.class, "Window was not allowed to close");
		}
		
		public void windowActivated(WindowEvent we){
			recognizeWindowActivated(we);
		}
		
		public void windowDeactivated(WindowEvent we){
			recognizeWindowDeactivated(we);
		}
	}
	
	public void disposeWindow(){
		// Off the event thread this blocks through invokeAndWait. Failures that arrive wrapped as
		// checked exceptions are logged rather than thrown.
		if(SwingUtilities.isEventDispatchThread()) {
			if(!isInWindow()){
				LoggingManager.info(MGWindowReadyPanel.class, "Aborted attempt to dispose window that has not been created");
				return;
			}
			
			Window win = SwingUtilities.getWindowAncestor(this);
			Container parent = getParent();
			// Detaching the panel, together with clearing the flag below, lets
			// throwIfAlreadyInWindow pass so a new window can be built.
			if(parent!=null)
				parent.remove(this);
			
			// A hidden window is not disposed here. A dispose from here reaches windowClosed
			// without the cascade flag, so recognizeWindowClosed runs there.
			if(win!=null && win.isVisible())
				win.dispose();
			
			_isEnhancedWindowContentAlreadyBuilt = false;
			
		}else {
			try {
				SwingUtilities.invokeAndWait(new Runnable(){
					public void run() {
						disposeWindow();						
					}					
				});
			}catch(RuntimeException re) {
				throw re;
			}catch(Exception e) {
				LoggingManager.severe(MGWindowReadyPanel.class, "Unexpected error in disposeWindow()", e);						
			}
		}
	}
	
	public Optional<Window> peekWindow(){
		// Must run on the event thread; empty when the panel has no window ancestor.
		SwingSafe.throwIfNotEventThread();
		return Optional.ofNullable(SwingUtilities.getWindowAncestor(this));
	}
	
	public void packWindow(boolean maintainCenter){
		if(!isInWindow())
			throw new IllegalStateException("Aborted attempt to pack window that has not been created");
		
		Window win = SwingUtilities.getWindowAncestor(this);
		// The centre is measured before pack, so with maintainCenter the resized window keeps its
		// old midpoint.
		Point center = MGWinUtil.getCenterOfWindow(win);
		
		win.pack();
		
		if(maintainCenter)
			MGWinUtil.centerWindowAt(win, center, true);
	}
	
	protected void handleError(Exception e){
		D20OKReadyPanel.handleError(this, e);
	}
	
	protected void handleIgnoredWindowsXClose() {
		LoggingManager.info(MGWindowReadyPanel.class, "clicking on window's X is not condoned.");
	}
	
	// Events
	
	public final void setEventsEnabled(boolean activate) {
		_eventsEnabled = activate;
	}
	
	public final boolean isEventsEnabled() {
		return _eventsEnabled;
	}
	
	private boolean _eventsEnabled = true;
	
	
	
	// HasChangeListeners
	
	public final void notifyChangeListeners(){
		notifyChangeListeners(new ChangeEvent(this));
	}

	public final void notifyChangeListeners(ChangeEvent ce){
		if(_eventsEnabled){
			if(_listChangeListeners!=null){
				// Iterates a copy, so a listener may add or remove listeners during notification
				// without disturbing the loop.
				Iterator i = new ArrayList(_listChangeListeners).iterator();
				while(i.hasNext()){
					((ChangeListener)i.next()).stateChanged(ce);
				}
			}
		}
	}

	public final void addChangeListener(ChangeListener cl){
		// Created lazily; duplicates are kept, and each registration is notified separately.
		if(_listChangeListeners==null)
			_listChangeListeners=new ArrayList();
		_listChangeListeners.add(cl);
	}

	public final void removeChangeListener(ChangeListener cl){
		if(_listChangeListeners!=null){
			_listChangeListeners.remove(cl);
			// Dropped back to null once empty, which the null checks elsewhere rely on.
			if(_listChangeListeners.isEmpty())
				_listChangeListeners = null;
		}
	}
	
	private List _listChangeListeners;
	
	/**
	 * ChangeListener
	 * Assists 'listening' to other 'MGWindowReadyPanel's.
	 */
	public void stateChanged(ChangeEvent ce){
		// Fires a fresh event with this panel as source, dropping the incoming one, and still
		// honours _eventsEnabled.
		notifyChangeListeners();
	}
	
	public ContentChangedAdapter useAsContentChangedListener() {
		// Each call returns a new adapter whose recognizeChange fires this panel's change
		// listeners.
		ContentChangedAdapter recahner = new ContentChangedAdapter() {
			protected void recognizeChange() {
				notifyChangeListeners();
			}		
		};
		return recahner;		
	}
	
	// Title Management
	
	public void updateTitle() {
		Window win = SwingUtilities.getWindowAncestor(this); 
		// Only Frame and Dialog ancestors get a title; a null ancestor, as before a build, is
		// logged as severe.
		if(win instanceof Frame) {
			Frame frame = (Frame)win;
			frame.setTitle(getTitle());			
		} else if(win instanceof Dialog) {
			Dialog dialog = (Dialog)win;
			dialog.setTitle(getTitle());	
		} else {
			LoggingManager.severe(MGWinUtil.class, "Invalid window to set title against: "+win);
		}
	}
	
	/**
	 * Defaults to true, so the 'X' is honoured until it is turned off.
	 */
	private boolean _allowDialogCloseButton = true;
	private Object _dialogCloseSource = null;
}
