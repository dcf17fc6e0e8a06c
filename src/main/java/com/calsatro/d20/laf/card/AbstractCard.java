/*
 * Builds a card's content once and forwards blocker, window and button requests to the wrapper
 * stored by the first peekContent call, so every delegating method and any inner blocker control
 * needs that call first. The inner control runs subclass logic as the blocker's work and then
 * concludes an optional minimum pause.
 */
package com.calsatro.d20.laf.card;

import com.calsatro.d20.LAF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.evrenix.jfx.thread.MinPause;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * 'Card' is this notional construct where the ideal exchange pattern between
 * the Card UI component and its supporting logic is to facilitate a user
 * 'moving a card' to the next 'state'.
 */
public abstract class AbstractCard<W extends CardWRP>
{
	private static final Logger lg=Logger.getLogger(AbstractCard.class);
	
	private W _wrp;
	private JComponent _content=null;
	
	public final W peekWRP(){
		if(null==_wrp)
			throw new UnsupportedOperationException("Must call peekContent before peekWRP");
		return _wrp;
	}
	
	protected final BlockerView peekBlocker(){
		return _wrp.peekBlocker();
	}
	
	final JComponent peekContent(W wrp){
		// Later calls return the cached content and ignore their wrapper argument.
		if(null==_content){
			_wrp=wrp;
			_content=buildContent();
		}
		return _content;
	}
	
	protected final void pokeCard(AbstractCard card){
		_wrp.pokeCard(card);
	}
	
	protected abstract JComponent buildContent();
	
	public final void disposeWindow(){
		_wrp.disposeWindow();
	}
	
	public void handleIgnoredWindowExit(){
		lg.debug("Ignoring window exit");
	}
	
	protected void activate(){}
	
	public abstract class AbstractBlockerControl
	extends BlockerControl
	{
		protected AbstractBlockerControl(){
			this("");
		}
		
		protected AbstractBlockerControl(String msg){
			this(msg,true);
		}
		
		protected AbstractBlockerControl(String msg, boolean start){
			// Reads the outer card's wrapper, so construct this only after peekContent.
			super(AbstractBlockerControl.class,msg,_wrp.peekBlocker());
			// When a pause is defined, the block delay drops to zero.
			if(null!=defineMinPause())
				setBlockDelay(0);
			if(start)
				startThread();
		}
		
		protected abstract void doLogic();
		
		protected MinPause defineMinPause(){
			return null;
		}
		
		@Override
		protected final void work(){
			// Called again here rather than reused from the constructor; a null result skips the
			// conclude step.
			MinPause paws=defineMinPause();
			doLogic();
			if(null!=paws)
				paws.conclude();
		}
	}
	
	protected final void pokeEnterButton(AbstractButton button){
		_wrp.pokeEnterButton(button);
	}
	
	protected final void pokeEscapeButton(AbstractButton button){
		_wrp.pokeEscapeButton(button);
	}
	
	/**
	 * Places center in the middle and the components in a centered row below it with 2-pixel gaps;
	 * with no components the row is empty.
	 */
	public static JComponent buildCenterWithConsole(JComponent center,JComponent ... components){
		final JComponent areaConsole=LAF.Area.clear(new FlowLayout(FlowLayout.CENTER,2,2));
		for(JComponent component : components)
			areaConsole.add(component);
		final JComponent area=LAF.Area.clear();
		area.add(center,BorderLayout.CENTER);
		area.add(areaConsole,BorderLayout.SOUTH);
		return area;
	}
}
