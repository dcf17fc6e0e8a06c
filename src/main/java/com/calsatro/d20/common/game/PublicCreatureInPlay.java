/*
 * Holds the publicly known in-play state of a creature: template, effect list, owner, visibility
 * flag and visibility mask. Every constructor ends in the five-argument one, which derives the
 * mask from the visibility flag; the seven-argument one then overrides the mask and sets the
 * owner. determineIfCreatureIsVisible decides visibility against the map's fog-of-war. It may hand
 * a pixel test of the shared visibility mask image to a scheduled thread pool, which writes
 * _visible and _dirty later. isBefore orders two creatures by dexterity score.
 */
package com.calsatro.d20.common.game;

import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.map.ShadowRender;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureEffect_Delay;
import com.calsatro.d20.dm.game.CreatureEffect_Ready;
import com.calsatro.d20.pc.PC;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * This represents the "publicly known" state of the
 * creature, so it has only essential current state
 * information
 *
 */
public class PublicCreatureInPlay
	extends AbstractCreatureInPlay
	implements Serializable
{
	private static final long serialVersionUID = 3613626656697463753L;

	private ArrayList<PublicEffectInPlay> _effects;
	/**
	 * Fixed at construction from whether the list was non-empty. getEffects hands out the same
	 * list, so adding to it later leaves hasEffects unchanged.
	 */
	private boolean _hasEffects;
	
	/**
	 * Public and also set through setDirty; the visibility task sets it to false.
	 */
	public boolean _dirty;
	
	public PublicCreatureInPlay(long UIN,
										  CreatureTemplate template,
										  ArrayList<PublicEffectInPlay> effects,
										  List<AppliedFeatureBehavior> appliedFeatureBehaviorList)
	{
		this(  UIN, template,  effects,appliedFeatureBehaviorList, true);
	}

	public PublicCreatureInPlay(long UIN,
			  CreatureTemplate template,
			  ArrayList<PublicEffectInPlay> effects,
			  List<AppliedFeatureBehavior> appliedFeatureBehaviorList,
			  String owner,
			  int mask,
			  boolean isVisible)
	{
		// The mask and owner are applied after the chained constructor, so the given mask replaces
		// the one derived from isVisible.
		this(  UIN,  template,  effects,appliedFeatureBehaviorList, isVisible);
		setVisibilityMask(mask);
		this.setOwner(owner);
	}	

	
	public PublicCreatureInPlay(long UIN,
								CreatureTemplate template,
								ArrayList<PublicEffectInPlay> effects,
								List<AppliedFeatureBehavior> appliedFeatureBehaviorList,
								boolean isVisible)
	{
		super(template);

		this.setAppliedFeatureBehaviorList(appliedFeatureBehaviorList);
		setUIN(UIN);

		// A null list becomes an empty list, so getEffects does not return null for objects built
		// here.
		if(null == effects){
			this._effects = new ArrayList<>();
			_hasEffects = false;
		}
		else
		{
			this._effects = effects;
			_hasEffects = !_effects.isEmpty();
		}
		
		_visible = isVisible;
		// Visible creatures start with DM.MASK_NONE and hidden ones with DM.MASK_ALL.
		if ( isVisible) {
			_visibilityMask = DM.MASK_NONE;
		} else {
			_visibilityMask = DM.MASK_ALL;
		}
	}

	/**
	 * @return Returns the template.
	 */
	@Override
	public CreatureTemplate getTemplate() {
		return this._template;
	}
	
	/**
	 * @return Returns the effects.
	 */
	@Override
	public ArrayList<PublicEffectInPlay> getEffects(){
		return this._effects;
	}
	
	/**
	 * @return
	 * 		{@code true} When at least one effect is applied; {@code false} otherwise.
	 */
	@Override
	public boolean hasEffects(){
		return this._hasEffects;
	}
	
	/* (non-Javadoc)
	 * @see com.calsatro.d20.common.game.AbstractCreatureInPlay#getFootprint()
	 */
	@Override
	public Rectangle getFootprint() {
		Dimension face = this._template.getScaledFace();
		Point location = this.getLocation();

		// A creature without a location is placed at the origin so a footprint can still be
		// computed.
		if ( location == null ) {
			location = new Point( 0, 0 );
		}

		// Rotation swaps the face dimensions: a 2x3 face becomes a 3x2 rectangle at the location.
		return new Rectangle( location, (isRotated()) ? new Dimension( face.height, face.width ) : face );
	}
	
	/**
	 * @param thatOwner the owner to test against
	 * @return
	 * 		{@code true} when this creature is publicly owned or the specified
	 * 		{@code thatOwner} is equal to {@link #getOwner()}.
	 */
	@Override
	public boolean isActionable(String thatOwner)
	{
		String thisOwner = getOwner();
		
		// The "Publicly Owned" owner lets anyone act. A null owner matches only a null caller;
		// otherwise the names must be equal.
		if( "Publicly Owned".equals( thisOwner ) )
			return true;
		else if ( thisOwner == null )
			return thatOwner == null;
		
		return thisOwner.equals(thatOwner);
	}

	@Override
	public void setVisible(boolean visible){
		_visible = visible;
	}
	
	@Override
	public boolean isVisible(){
		return _visible;
	}
	
	public void setVisibilityMask(int visibilityMask) {
		_visibilityMask = visibilityMask;
	}
	
	public int getVisibilityMask() {
		return _visibilityMask;
	}

	
	
	
	public void setDirty(boolean dirty){
		_dirty = dirty;
	}

	public boolean isDirty(){
		return _dirty;
	}
	
	/**
	 * Populates the local _visible variable
	 * @return _visible
	 */
	public boolean determineIfCreatureIsVisible(){	

		// The cast throws ClassCastException unless the running app is a PC.
		PC pc = (PC) Rules.getInstance().getAbstractApp();
		
		boolean owned = this.isOwnedByOrPublic(pc.accessUsername());

		// Verbose logging inside the task is limited to creatures the local user owns or that are
		// public.
		boolean debug = pc.accessPreferences().accessBoolean("enableVerboseDispatchLogging") && owned;
		
		// The bounds are computed now, on the calling thread, and captured by the task.
		Rectangle mobBounds = pc.accessMapView().getFootprintBounds(getFootprint());
		
		if ((pc.accessMapView().accessMap().getFOWPolygons() != null &&
				!pc.accessMapView().accessMap().getFOWPolygons().isEmpty())){
			
				// In the fog-of-war branch, only creatures that are not owned, have a negative
				// mask and are on a map without easy fog-of-war get the pixel test. All others
				// keep their current _visible.
				if (!pc.accessMapView().accessMap().hasEasyFOW() &&
						_visibilityMask < 0 &&
						!owned)
				{
					// Runs later on a pool thread, so the value this method returns is _visible as
					// it stood before the task finishes.
					Runnable task = () -> {

						if (debug) {
							lg.warn(PublicCreatureInPlay.this.getName() +
									" processing by corners");
						}

						// if there are shadows, do detailed visibility test
						if (!pc.accessMapView().accessMap().getFOWPolygons().isEmpty()
								&& pc.accessMapView().accessMap().getUIN() == getMapUIN()) {
							// The task rechecks that polygons remain and that the shown map is the
							// creature's map, since both may change before it runs.
							if (debug) {
								lg.warn(PublicCreatureInPlay.this.getName() +
										" processing by corners");
							}
							
							// Uses five sample points: the centre and four points inset by 10% of
							// the width from each corner. For a 50x50 box at 0,0 the factor is 5,
							// giving (25,25), (5,5), (45,45), (5,45) and (45,5).
							Point2D[] checks = new Point2D[5];
							double factor = mobBounds.getWidth()* 0.10;
							
							checks[0] = new Point2D.Double(mobBounds.x + (mobBounds.width / 2), mobBounds.y + (mobBounds.height / 2));
							checks[1] = new Point2D.Double(mobBounds.x + (factor), mobBounds.y + (factor));
							checks[2] = new Point2D.Double(mobBounds.x + (mobBounds.width - factor), mobBounds.y + (mobBounds.height - factor));
							checks[3] = new Point2D.Double(mobBounds.x + (factor), mobBounds.y + (mobBounds.height - factor));
							checks[4] = new Point2D.Double(mobBounds.x + (mobBounds.width - factor), mobBounds.y + (factor));
							ShadowRender.getInstance();
							// If no image is available, _visible is left as it was.
							final BufferedImage vm = ShadowRender.accessVisibilityMask().peek();

							// do we have an image?
							if( vm != null ) {
								// yes, check test points against image
								for (int i = 0; i < checks.length; ++i) {

									// getRGB throws for coordinates outside the image. The catch
									// marks that point invisible, but the loop goes on, so a later
									// lit point can still make the creature visible.
									try {
										int c = vm.getRGB((int) checks[i].getX(), (int) checks[i].getY());
										int r = (c & 0x00ff0000) >> 16;
										int g = (c & 0x0000ff00) >> 8;
										int b = c & 0x000000ff;

										// Any point with a non-black RGB marks the creature
										// visible and ends the loop; alpha is ignored. If all five
										// points are black, the last write leaves it invisible.
										if (r != 0 || g != 0 || b != 0) {
											_visible = true;
											break;
										} else {
											_visible = false;
										}
									} catch (ArrayIndexOutOfBoundsException ex) {
										// this should only happen with creatures near the edges -- mark them invisible
										_visible = false;
									}
								}
							}
						}

						if (debug) {
							lg.warn(PublicCreatureInPlay.this.getName() + " vis " + _visibilityMask);
							lg.warn(PublicCreatureInPlay.this.getName() + " END ");
						}
						

						// Leaves _dirty false once the task has run.
						if (_dirty || !isOwnedByOrPublic(pc.accessUsername())) {
							_dirty = false;
						}

					};
					
					// The pool is requested under a name built from the creature's name. Each
					// thread it makes is named with that name plus the current epoch milliseconds.
					final ScheduledExecutorService srv = Rules.getInstance().getScheduledThreadPool("determineViz_"+this.getName(), new ThreadFactory() {
						@Override
						public Thread newThread(Runnable r) {
							Instant instant = Instant.now();
							long eventID = instant.toEpochMilli();
							return new Thread(r,"determineViz_"+PublicCreatureInPlay.this.getName()+eventID);
						}
					});
					
					// A failed submission is swallowed and logged only when verbose dispatch
					// logging is on; _visible then keeps its old value.
					try{
						srv.submit(task);
						
					} catch (Exception e){
						if (pc.accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
							LoggingManager.warn(this.getClass(), "Failed to execute determineViz runnable for "+this.getName()+" : "+e.getMessage());

						}					
					}
				}
				
		} else {
			// Without fog-of-war, owned or public creatures are visible, as are those with a
			// positive or negative mask. A mask of exactly 0 leaves _visible as it was.
			if (owned) {
				_visible = true;
			} else {
				if (_visibilityMask > 0) {
					_visible = true;
				} else if (_visibilityMask < 0) {
					_visible = true;
				}
			}
		}

		if (pc.accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
			LoggingManager.warn(this.getClass(), this.getName() + " has visibility: " + _visible);
		}
	
		return _visible;  			
	}
	
	/**
	 * Returns false when any effect is a Ready or Delay effect, and true for an empty or null
	 * effect list.
	 */
	public boolean initNeitherDelayNorReady(){
		if(_effects!=null){
			for(GenericEffectModel effect:_effects){
				if(effect instanceof CreatureEffect_Ready){
					return false;
				}else if(effect instanceof CreatureEffect_Delay){
					return false;
				}
			}
		}		
		return true;
	}
	
	
	public boolean isBefore(PublicCreatureInPlay otherCreature){
		// DEX starts at 1 and is replaced by the rules' index for the DEX ability. A failed lookup
		// only prints the stack trace and keeps 1.
		byte DEX=1;
		try {
			DEX = ((Byte)Rules.getInstance().getFieldValue("Rules.Ability.DEX"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		int myDex=_template.getAbilityScore(DEX);
		int otherDex=otherCreature._template.getAbilityScore(DEX);
		// The higher DEX score goes first. On equal scores, such as 14 and 14, the order depends
		// on whether Dice.roll(1, 100) exceeds 50, so repeated calls can disagree.
		if(myDex>otherDex) return true;
		if(otherDex>myDex) return false;
		return Dice.roll(1, 100)>50;
		
	}
}
