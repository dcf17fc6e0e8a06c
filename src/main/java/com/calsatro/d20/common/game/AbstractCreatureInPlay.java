/*
 * Wraps a CreatureTemplate as a token on the game map. It keeps the token's ownership, initiative
 * values, applied feature behaviors and cached token images, and hands size, status, name and
 * image ID to the template. Painting draws the template's image into a cached BufferedImage, bImg.
 * That image is rebuilt when the bounds change and washed otherwise, may be rotated by facing, and
 * is drawn clipped to a rounded border. Damage, status icons, elevation, the facing arrow and
 * labels are then layered on top. Tooltip and console text are built as HTML from HP, custom trait
 * pools, AC from EffectModifiers and ArmorClassModifiers, abilities and notes. Save names, size
 * space, stroke divisors and ability names are read by reflection through the Rules singleton,
 * whose current app also decides the GM-side ownership answers.
 */
package com.calsatro.d20.common.game;

import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureEffect;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureLabel;
import com.calsatro.d20.common.creature.CreatureStatusBinder;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplate_Classes;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceRollResult;
import com.calsatro.d20.common.game.effect.EffectModifierAC;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;
import com.calsatro.d20.common.lf.CreaturePanel;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.lf.DamagePanel;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.Tethered;
import com.calsatro.d20.common.options.D20PreferenceModel_Units;
import com.calsatro.d20.common.rules.ArmorClassModifiers;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.VolatileImageHandler;
import com.calsatro.d20.common.util.provider.ImageProviderCategory;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.lf.HTMLTooltip;
import com.calsatro.res.UnknownEntityException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;

public abstract class AbstractCreatureInPlay extends GenericMapObject//
		implements GenericCreatureModel, Tethered
{
	/**
	 * Owner value that isOwnedByOrPublic accepts for every user. It is compared with equals, so
	 * case and spacing must match exactly.
	 */
	public static final String PUBLICLY_OWNED = "Publicly Owned";
	/**
	 * clone goes through serialization, so this UID and the transient markers below decide what a
	 * copy carries. Transient image caches are not part of the serialized form.
	 */
	private static final long serialVersionUID = -8873554025529928245L;

	// for GM/PC views that affect isVisible status
	public boolean isVisible()	{ return _visible;}
	/**
	 * Only stores the flag. The paint methods in this class take their own visible argument
	 * instead of reading _visible.
	 */
	public void setVisible(boolean v) { _visible = v;}

	public boolean isPainted() {return isPainted;}
	public void setPainted(boolean v) { isPainted = v; }

	/**
	 * Replaces the cached token that the GM paintGM reuses while the bounds still match
	 * _previousWidth and _previousHeight.
	 */
	public void setTokenImage(BufferedImage img) { this.bImg = img; }

	public void setIcon(ImageIcon icon) { this.icon = icon; }

	/**
	 * Records which template image ID the cached icon was loaded for. paintGM compares it with
	 * getImageID to decide whether to reload the icon.
	 */
	public void setCurrentIconId(int idx) { this.currentIconId = idx; }

	/**
	 * Width and height of the bounds that bImg was last built for. constructorHelper sets both to
	 * -1, so the first paint never matches them and always builds a fresh image.
	 */
	public int getPreviousWidth() { return _previousWidth; }

	public void setPreviousWidth(int previousWidthIn) { _previousWidth = previousWidthIn; }

	public int getPreviousHeight() { return _previousHeight; }

	public void setPreviousHeight(int previousHeightIn) { _previousHeight = previousHeightIn; }

	/**
	 * Rotates around the centre of mobBounds, not the image, using bilinear interpolation. When
	 * facing is 0, or either bound is 2 pixels or less, it returns the same instance untouched;
	 * otherwise op.filter returns a new image.
	 */
	public static BufferedImage rotateImage(BufferedImage bufferedImage, Rectangle mobBounds, int facing) {
		if ((facing != 0) && (mobBounds.width > 2) && (mobBounds.height > 2)) {
			AffineTransform a = new AffineTransform();
			// With invertRotation on, 180 degrees is added, so facing 45 rotates by 225 degrees.
			double arc = Math.toRadians(GenericMapView.invertRotation ? facing+180 : facing);
			// The pivot is half of each bound under integer division. A 61x61 box pivots at (30,
			// 30).
			int xo = mobBounds.width*1;
			int yo = mobBounds.height*1;

			a.rotate(arc, xo/2, yo/2);

			AffineTransformOp op = new AffineTransformOp(a, AffineTransformOp.TYPE_BILINEAR);
			bufferedImage = op.filter(bufferedImage, null);
		}
		return bufferedImage;
	}

	/**
	 * The arrow icon is a square one fifth of the token width, at least 1 pixel, placed at the
	 * edge or corner matching the facing. For a 50-wide token with facing 90, square is 10, faceX
	 * is x+40 and faceY is y+(height-10)/2. Facing 315 and any value not listed keep the top-left
	 * corner.
	 */
	public static void paintFacingArrow(Graphics2D g2, Rectangle mobBounds, int facing, Color borderColor, ImageObserver observer) {
		int square = Math.max(1, (mobBounds.width / 5));
		int faceX = mobBounds.x;
		int faceY = mobBounds.y;
		if (facing == 0) {
			faceX = faceX + ((mobBounds.width - square) / 2);
		} else if (facing == 45) {
			faceX = faceX + (mobBounds.width - square);
		} else if (facing == 90) {
			faceX = faceX + (mobBounds.width - square);
			faceY = faceY + ((mobBounds.height - square) / 2);
		} else if (facing == 135) {
			faceX = faceX + (mobBounds.width - square);
			faceY = faceY + (mobBounds.height - square);
		} else if (facing == 180) {
			faceX = faceX + ((mobBounds.width - square) / 2);
			faceY = faceY + (mobBounds.height - square);
		} else if (facing == 225) {
			faceY = faceY + (mobBounds.height - square);
		} else if (facing == 270) {
			faceY = faceY + ((mobBounds.height - square) / 2);
		}

		D20ImageEffects.drawRotatedAndColorized(g2, LAF.Icons.CREATURE_FACING, faceX, faceY, faceX + square, faceY + square, facing, borderColor, observer);
	}

	/**
	 * Formats a non-zero modifier with an explicit sign: 2 and "Dex" give "+2 Dex", and -1 and
	 * "size" give "-1 size". A zero adds nothing, which is why writeACDetail lists only the
	 * components that apply.
	 */
	private static void addIfNonZero(int mod, ArrayList mods, String name) {
		if (mod != 0) {
			StringBuffer txt = new StringBuffer();
			if (mod > 0) {
				txt.append('+');
			}
			txt.append(mod);
			txt.append(' ');
			txt.append(name);

			mods.add(new String(txt));
		}
	}

	/**
	 * Writes a line only when the label mode carries text, for example "Top Label: custom (mode)",
	 * preceded by a break.
	 */
	private static void writeLabel(HTMLTooltip ttip, CreatureLabel cLabel, String name) {
		CreatureLabel.Mode mode = cLabel.getMode();
		if (mode.hasText) {
			ttip.br().append(name).append(" Label: ").append(cLabel.getCustom()).append(" (").append(mode.toString()).append(')');
		}
	}

	/**
	 * Keeps the array order. Unlike byUIN it does not accept a null array, because ctrs.length is
	 * read straight away.
	 */
	public static long[] toArrayByUIN(AbstractCreatureInPlay[] ctrs) {
		long[] uins = new long[ctrs.length];
		for (int i = 0; i < ctrs.length; i++) {
			uins[i] = ctrs[i].getUIN();
		}
		return uins;
	}

	/**
	 * Each UIN is inserted at index 0, so the result is reversed: creatures a, b, c give the UINs
	 * of c, b, a. A null list gives an empty list.
	 */
	public static LinkedList<Long> byUIN(List<AbstractCreatureInPlay> ctrs) {
		LinkedList<Long> yinz = new LinkedList<Long>();
		if (null != ctrs) {
			for (AbstractCreatureInPlay ctr : ctrs) {
				yinz.add(0, Long.valueOf(ctr.getUIN()));
			}
		}
		return yinz;
	}

	/**
	 * Returns true without adding when the effect is null or a behavior with the same feature
	 * behavior ID is already present. Otherwise it returns the List.add result.
	 */
	public boolean addAppliedFeatureEffect(final AppliedFeatureBehavior effect){
		if(effect == null){
			return true;
		}
		// Duplicates are judged by behavior ID alone, so a second effect with that ID is ignored
		// even if its other data differs.
		if(appliedFeatureBehaviorList.stream().anyMatch(behavior -> behavior.getFeatureBehaviorId().equals(effect.getFeatureBehaviorId()))){
			return true;
		}
		// Equipped effects are also stashed on the template, so the same object is then referenced
		// from both lists.
		if(effect.getFeatureBehaviorInProgress().isEquipped()){
			_template.getStashForEquippedEffects().add(effect);
		}
		return appliedFeatureBehaviorList.add(effect);
	}

	@Override
	public List<AppliedFeatureBehavior> getAppliedFeatureBehaviorList() {
		// Returns the live list, not a copy, so callers' changes affect this creature directly.
		return appliedFeatureBehaviorList;
	}

	/**
	 * The live list; callers add and remove applied effects through it.
	 */
	@Override
	public List<AppliedFeatureEffect> getAppliedFeatureEffectList() {
		// Creates an empty list on first access if the field is null, so callers never receive
		// null.
		if (null == appliedFeatureEffectList)
			appliedFeatureEffectList = new ArrayList<>();
		return appliedFeatureEffectList;
	}

	/**
	 * Stores the caller's list itself, and that list becomes the live one.
	 */
	public void setAppliedFeatureBehaviorList(final List<AppliedFeatureBehavior> appliedFeatureBehaviorList) {
		this.appliedFeatureBehaviorList = appliedFeatureBehaviorList;
	}

	private static final int MAX_ICON_SIZE = 16;

	/**
	 * Caps cascading attacks in resolveAllAttacks. index runs from 1 to 3, so one attack yields at
	 * most four declared attacks.
	 */
	private static final int ATTACK_CAP = 4;

	private static final int ICON_DIM = 16;
	@SuppressWarnings("unused")
	private static final int ICON_PAD = 2;

	/**
	 * Holds nearly all creature data. clone deep-copies it along with this object.
	 */
	protected CreatureTemplate _template;
	private int _previousWidth;
	private int _previousHeight;

	/**
	 * Only stored and reported by the accessors below. Painting and the footprint do not consult
	 * it.
	 */
	private boolean _isImmobilized;

	private List<AppliedFeatureBehavior> appliedFeatureBehaviorList = new ArrayList<>();

	/**
	 * Feature effects applied to the creature one by one (outside of a whole behavior).
	 */
	private List<AppliedFeatureEffect> appliedFeatureEffectList = new ArrayList<>();

	/**
	 * getInit reports the larger of _init and _initOverride.
	 */
	protected int _init;
	protected int _initOverride;

	/**
	 * null means unowned; PUBLICLY_OWNED means shared by every user.
	 */
	private String _owner;

	public boolean _visible;
	public int _visibilityMask;
	/**
	 * Transient render caches, rebuilt by painting and left out of serialized copies.
	 */
	public transient VolatileImageHandler vImg;
	public transient BufferedImage bImg;
	public transient ImageIcon icon;
	public transient int currentIconId = 0;
	public transient Image img;
	public transient boolean isPainted;

	/**
	 * Skips constructorHelper, so _template stays null and the previous sizes stay 0 until the
	 * fields are filled in some other way.
	 */
	@Deprecated
	public AbstractCreatureInPlay() {
	}

	/**
	 * A null template is rejected because almost every method here dereferences _template.
	 */
	public AbstractCreatureInPlay(CreatureTemplate template) {
		if (template == null)
			throw new IllegalArgumentException("null template denied");
		constructorHelper(template);
	}

	/**
	 * A serialization round trip gives a deep copy, template included, so edits to the copy do not
	 * reach the original.
	 */
	@Override
	public AbstractCreatureInPlay clone() {
		return (AbstractCreatureInPlay) ObjectLibrary.deepCloneUsingSerialization(this);
	}

	/**
	 * The clone's template has restoreTransientReferences run with app before it is returned. The
	 * original object is not touched.
	 */
	public AbstractCreatureInPlay cloneAndSanityCheck(AbstractApp app) {
		AbstractCreatureInPlay inPlay = clone();

		CreatureTemplate template = inPlay.getTemplate();
		template.restoreTransientReferences(app);
		return inPlay;
	}

	/**
	 * The -1 previous sizes make sure the first paint rebuilds the token image.
	 */
	private void constructorHelper(CreatureTemplate template) {
		_template = template;
		_previousWidth = -1;
		_previousHeight = -1;
		_owner = null;

		_isImmobilized = false;

		appliedFeatureBehaviorList = new ArrayList<>();
	}

	/**
	 * Apply <code>size</code> to this <code>AbstractCreatureInPlay</code>.
	 */
	public final void assignSize(byte size) {
		// The square face side comes from a reflective Rules call. If that call fails, the stack
		// trace is printed and the face becomes 0x0, while the size byte is still stored.
		int space = 0;
		try {
			space = (Integer) Rules.getInstance().invokeMethod("Rules.Size.resolveSpace", size);
		} catch (Exception e) {
			e.printStackTrace();
		}
		_template.setFace(new Dimension(space, space));
		_template.setSize(size);
	}

	/**
	 * Report the size of this <code>AbstractCreatureInPlay</code>.
	 */
	public final byte accessSize() {
		return _template.getSize();
	}

	public final String getOwner() {
		return _owner;
	}

	public final void setOwner(String owner) {
		_owner = owner;
	}

	/**
	 * Report if this <code>CreatureInPlay</code> is owned by any username.
	 * 
	 * @return <code>true</code> if an owner is assigned, otherwise
	 *         <code>false</code>.
	 */
	public final boolean hasOwner() {
		return null != _owner;
	}

	/**
	 * Decide if this <code>CreatureInPlay</code> is owned by `pcUsername` or
	 * owned publicly. Always <code>true</code> when running as the DM.
	 * 
	 * @param pcUsername
	 * @return <code>true</code> if `pcUsername` is the owner or ownership is
	 *         public, otherwise <code>false</code>.
	 */
	public final boolean isOwnedByOrPublic(String pcUsername) {
		// Checks run in order: app type first, then the public marker, then an exact username
		// match. A null owner never matches, even when pcUsername is null.
		if (Rules.getInstance().getAbstractApp() instanceof DM){
			return true;
		}

		String owner = getOwner();
		if (PUBLICLY_OWNED.equals(owner)){
			return true;
		}

		boolean isOwned = ((owner != null) && (owner.equals(pcUsername)));

		return isOwned;
	}

	/**
	 * Decide if this <code>CreatureInPlay</code> is owned by `pcUsername`.
	 * Always <code>true</code> when running as the DM.
	 * 
	 * @param pcUsername
	 * @return <code>true</code> if `pcUsername` is the owner, otherwise
	 *         <code>false</code>.
	 */
	public boolean isOwnedBy(String pcUsername) {
		// There is no public check here, so a PUBLICLY_OWNED creature counts as owned only by a
		// username literally equal to that marker.
		if (Rules.getInstance().getAbstractApp() instanceof DM)
			return true;

		String owner = getOwner();
		boolean isOwned = ((owner != null) && (owner.equals(pcUsername)));

		return isOwned;
	}

	/**
	 * Is this <code>AbstractCreatureInPlay</code> immobilized?
	 */
	public boolean isImmobilized() {
		return _isImmobilized;
	}

	/**
	 * Define if this <code>AbstractCreatureInPlay</code> is immobilized.
	 */
	public void setImmobilized(boolean immobilized) {
		_isImmobilized = immobilized;
	}

	/**
	 * Roll the Save specified by <code>saveID</code>, based on current cached
	 * boni.
	 */
	public DiceRollResult rollSave(byte saveID) {
		// The modifier comes from the template's cached save. If the configured name at saveID is
		// "SR", ignoring case, the roll uses Dice(1, 0, mod); otherwise it uses Dice(1, 20, mod).
		// Any failure, including a saveID outside the names array, falls back to Dice(1, 20, mod).
		int mod = _template.getSave(saveID);
		String[] saveNames;

		try {
			saveNames = (String[]) Rules.getInstance().getFieldValue("Rules.Save.NAMES");

			if ((saveNames[saveID] != null) && (saveNames[saveID].equalsIgnoreCase("SR"))) {
				return new DiceRollResult(new Dice(1, 0, mod));
			} else {
				return new DiceRollResult(new Dice(1, 20, mod));
			}
		} catch (Exception e) {
			return new DiceRollResult(new Dice(1, 20, mod));
		}
	}

	/**
	 * Report the normal token image for this creature. It may be either of two:
	 * <UL>
	 * <LI>Common Anonymous
	 * <LI>specific token
	 * </UL>
	 */
	@Override
	public final Image peekPrimaryImage(ImageProvider imgProvider) {
		// Image IDs from 0 to 127 use the shared anonymous image. Negative IDs and IDs of 128 or
		// more are looked up through the provider.
		if ((_template.getImageID() >= 0) && (_template.getImageID() < 128)) {
			return ImageProviderCategory.COMMON_ANONYMOUS;
		} else {
			return imgProvider.getCreatureImage(_template.getImageID());
		}
	}

	/**
	 * The icon's description is set to its file name, which paintGM checks for ".gif". Unknown IDs
	 * and IO failures return null instead of throwing.
	 */
	public final ImageIcon peekPrimaryIcon(ImageProvider imgProvider) {
		if ((_template.getImageID() >= 0) && (_template.getImageID() < 128)) {
			ImageIcon icon = new ImageIcon(ImageProviderCategory.COMMON_ANONYMOUS);
			return icon;
		} else {
			try {
				ImageIcon icon = imgProvider.getImageIcon("CTR", _template.getImageID());
				icon.setDescription(imgProvider.getImageFileName("CTR", _template.getImageID()));
				return icon;
			} catch (UnknownEntityException e) {
				return null;
			} catch (IOException e) {
				return null;
			}
		}
	}

	/**
	 * Paint this creature to <code>g2</code>.
	 */
	public void paintGM(Graphics2D g2, ImageProvider imgProvider, ImageObserver observer, Rectangle mobBounds, int pixelsPerCell, boolean visible, boolean showRotatedPic, boolean showRotatedArrow, boolean showDamage, CreatureStatusBinder binder, boolean showBorder, D20PreferenceModel_Units units) {
		// Forwards to paint with the app taken from the Rules singleton, not from a caller.
		paint(Rules.getInstance().getAbstractApp(), g2, imgProvider, observer, mobBounds, pixelsPerCell, visible, showRotatedPic, showRotatedArrow, showDamage, binder, showBorder, units);
	}


	/**
	 * Decides whether status markers show. A null or empty map setting counts as "All Tokens",
	 * which shows them, and "none" hides them. Any other value shows them only for creatures the
	 * current user owns or that are public, or when the role is "gm" in any case. The 14-argument
	 * overload then does the drawing.
	 */
	@Override
	public void paint(AbstractApp<?> app, Graphics2D g2, ImageProvider imgProvider, ImageObserver observer, Rectangle mobBounds, int pixelsPerCell, boolean visible, boolean showRotatedPic, boolean showRotatedArrow, boolean showDamage, CreatureStatusBinder binder, boolean showBorder, D20PreferenceModel_Units units) {
		String showStatus = "";
		if(app.accessMapView().accessMap().isShowStatusMarkers() != null
				&& !app.accessMapView().accessMap().isShowStatusMarkers().isEmpty()){
			showStatus = app.accessMapView().accessMap().isShowStatusMarkers();
		}
		else{
			showStatus = "All Tokens";
		}

		boolean tokenDirty = true; // default condition

		if(!tokenDirty && bImg != null){
			if(!visible){GenericMapView.goTranslucent(g2, 0.55f);}
			g2.drawImage(bImg, mobBounds.x, mobBounds.y, observer);
			/* ShowStatus correlates to Creature Marker */
		}
		else{
			boolean showStat = true;
			if(showStatus.equalsIgnoreCase("all tokens")){
				showStat = true;
			}
			else if(showStatus.equalsIgnoreCase("none")){
				showStat = false;
			}
			else if(showStatus.isEmpty()){
				showStat = false;
			}
			else{
				if(this.isOwnedByOrPublic(app.accessUsername()) || app.accessRole().equalsIgnoreCase("gm")){
					showStat = true;
				}
				else{
					showStat = false;
				}
			}
			paint(app, g2, imgProvider, observer, mobBounds, pixelsPerCell, visible, showRotatedPic, showRotatedArrow, showDamage, binder, showBorder, units, showStat);
		}
	}

	/**
	 * Prepares bImg at mobBounds times the grid scale; 40x40 at scale 2 gives 80x80. At the same
	 * size with a matching colour model the image is washed and reused. At the same size with a
	 * different colour model a compatible translucent image replaces it. A new size gets a new
	 * ARGB image and records that size.
	 */
	public void createImage(AbstractApp<?> app, Rectangle mobBounds, boolean showRotatedPic){
		int scale = app.accessMapView().getGridScale();
		int facing = this._template.getFacing();
		if(this.bImg != null && mobBounds.width == this._previousWidth && mobBounds.height == this._previousHeight){
			if(!this.bImg.getColorModel().equals(app.getGraphicsConfiguration().getColorModel())){
				this.bImg = app.getGraphicsConfiguration().createCompatibleImage(mobBounds.width*scale, mobBounds.height*scale, Transparency.TRANSLUCENT);
			}
			else{
				JAdvImageFactory.washImage(this.bImg);
			}
		}
		else{
			this.bImg = JAdvImageFactory.newImageARGB(mobBounds.width*scale, mobBounds.height*scale);
			this._previousWidth = mobBounds.width;
			this._previousHeight = mobBounds.height;
		}
		if (showRotatedPic) {
			this.bImg = rotateImage(this.bImg, mobBounds, facing);
		}
	}

	/**
	 * Works on a copy of g2 so that clip, composite, stroke and hints set here do not leak to the
	 * caller; the copy is disposed at the end. The token is first drawn into bImg at mobBounds
	 * size, then copied onto g2 and decorated.
	 */
	public void paint(AbstractApp<?> app, Graphics2D g2, ImageProvider imgProvider, ImageObserver observer, Rectangle mobBounds, int pixelsPerCell, boolean visible, boolean showRotatedPic, boolean showRotatedArrow, boolean showDamage, CreatureStatusBinder binder, boolean showBorder, D20PreferenceModel_Units units, boolean showStatus) {
		g2 = (Graphics2D) g2.create();

		int scale = app.accessMapView().getGridScale();
		int xm = 1; int ym = 1;// width/height multipliers, fixed at one creature wide and one creature tall
		int mw = mobBounds.width*xm;
		int mh = mobBounds.height*ym;
		int smw = mw * scale;
		int smh = mh * scale;

		// Same reuse rules as createImage, but the image here is not multiplied by the grid scale.
		if(this.bImg != null && mobBounds.width == this._previousWidth && mobBounds.height == this._previousHeight){
			if(!this.bImg.getColorModel().equals(app.getGraphicsConfiguration().getColorModel())){
				this.bImg = app.getGraphicsConfiguration().createCompatibleImage(mw, mh, Transparency.TRANSLUCENT);
			}
			else{
				JAdvImageFactory.washImage(this.bImg);
			}
		}
		else{
			this.bImg = JAdvImageFactory.newImageARGB(mw, mh);
			this._previousWidth = mobBounds.width;
			this._previousHeight = mobBounds.height;
		}


		int facing = this._template.getFacing();
		Graphics2D g2Img = (Graphics2D)this.bImg.getGraphics();
		boolean useClippedBorders = true;

		Color borderColor = D20LF.Team.color(_template.getTeam());

		Rectangle adjustedMobBounds = new Rectangle(0, 0, mw, mh);

		Shape border = null;

		String gridStyle = "";
		if(app.accessMapView().accessMap().getGridStyle()!=null){
			gridStyle = app.accessMapView().accessMap().getGridStyle();
		}

		if (useClippedBorders) {
			// This border clips drawing inside the image, so its origin is at (0, 0) rather than
			// at the map position.
			border = clip_RoundedRectangle(adjustedMobBounds, pixelsPerCell);
		} else {
			// plain rectangular border around token
			border = new Rectangle2D.Double(0, 0, mw, mh);
		}
		if (useClippedBorders) {
			g2Img.setClip(border);
		}
		// Insets the picture from the border by pixelsPerCell/12, at least 1. At 60 pixels per
		// cell the picture spans 5 to width-5.
		int tabX = Math.max(1, pixelsPerCell / 12);
		int tabY = tabX;
		if(mw!=mh){
			tabY = Math.max(1, pixelsPerCell / 12);
		}
		Rectangle imageBounds = new Rectangle(tabX, tabX, mw-(tabX*2), mh-(tabY*2));


		// A cached icon with a positive width is preferred; otherwise the template's primary image
		// is used.
		if (this.icon != null && this.icon.getIconWidth() > 0) {
			this.img = this.icon.getImage();
		} else {
			this.img = peekPrimaryImage(imgProvider);
		}

		// Only the two creature subclasses named here supply a mask. Any other subclass keeps 0
		// and is painted as hidden.
		int mask = 0;
		if (this instanceof PublicCreatureInPlay) {
			mask = ((PublicCreatureInPlay)this).getVisibilityMask();
		} else if (this instanceof CreatureInPlay) {
			mask = ((CreatureInPlay)this).getVisibilityMask();
		}

		Composite comp = g2.getComposite();

		// A mask of 0, or a negative mask while not visible, draws the picture at 0.55 alpha; mask
		// -1 with visible true stays opaque. The outer graphics also turn translucent for users
		// who neither own the creature nor see it as public.
		if (mask == 0 || (mask < 0 && !visible)) {
			if (!this.isOwnedByOrPublic(app.accessUsername())){
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.55f));
			}
			g2Img.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.55f));
		}

		if (null != img) {
			g2Img.drawImage(img, imageBounds.x, imageBounds.y, imageBounds.x + imageBounds.width, imageBounds.y + imageBounds.height, 0, 0, img.getWidth(observer), img.getHeight(observer), observer);
		} else {
			LoggingManager.warn(AbstractCreatureInPlay.class, ("Image unexpectedly null for: " + _template.getName() + "; ID: " + _template.getImageID()));
		}
		// Disposed before rotation, because rotateImage may return a different image that this
		// context does not draw into.
		g2Img.dispose();

		if (showRotatedPic) {
			this.bImg = rotateImage(this.bImg, mobBounds, facing);
		}

		// offset is half the map state's pixels per cell.
		int offset = 0;
		offset = app.accessMapView().accessState().getPixelsPerCell()/2;
		// borderRect refers to the same Rectangle as mobBounds, so the shrink below also moves
		// mobBounds for the rest of this call and for the caller.
		Rectangle borderRect = mobBounds;
		// When the grid scale is not 1, the rectangle shrinks by offset on every side. With x 100
		// and offset 30 it moves to x 130, and the image is drawn at 130-30+1, which is 101.
		if(scale!=1){
			//Adjusting border rect for the offset.
			borderRect.setBounds(borderRect.x+offset, borderRect.y+offset, (borderRect.width)-(offset*2), (borderRect.height)-(offset*2));
		}


		// The original clip is kept so the rounded border can be intersected with it and then
		// restored.
		Shape origClip = g2.getClip();

		//border is unclipped around token; assign clipped border to draw border
		border = new Rectangle2D.Double(borderRect.x, borderRect.y, borderRect.width, borderRect.height);
		if (useClippedBorders) {
			// Hex grids get a larger corner arc: pixelsPerCell plus a third of the width, so 30
			// pixels and a 90-wide rectangle give 60.
			if(gridStyle.equals("hex")){
				border = clip_RoundedRectangle(borderRect, pixelsPerCell+(borderRect.width/3));
			}
			else{
				border = clip_RoundedRectangle(borderRect, pixelsPerCell);
			}

			Area clip = new Area(border);

			if (origClip != null) {
				clip.intersect(new Area(origClip));
			}
			g2.setClip(clip);
		}
		if(scale!=1) {
			g2.drawImage(this.bImg, mobBounds.x - offset + 1, mobBounds.y - offset + 1, observer);
		} else{
			g2.drawImage(this.bImg, mobBounds.x, mobBounds.y, observer);
		}
		// Moves imageBounds from image space to map space so the damage and status overlays line
		// up with the drawn picture.
		imageBounds.x += mobBounds.x;
		imageBounds.y += mobBounds.y;

		if (showDamage) {
			DamagePanel.paintDamage(g2, imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height, this, app);
		}

		if (useClippedBorders) {
			DamagePanel.paintStatus(g2, this, imageBounds, app);

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The stroke is sized from pixels per cell divided by the grid scale, because
			// resolveCreatureStrokeSize multiplies the scale back in.
			float borderWidth = resolveCreatureStrokeSize(pixelsPerCell / scale, this.accessSize());

			// Check to see if we should draw the token border
			if (showBorder && (borderColor.getAlpha()) > 0) {

				// Black border outside the team border:
				g2.setStroke(new BasicStroke(borderWidth + 8));
				// The team colour is drawn at alpha 200 over a black stroke at alpha 100 that is 8
				// pixels wider, leaving a dark halo about 4 pixels on each side.
				Color bc = new Color(borderColor.getRed(), borderColor.getGreen(), borderColor.getBlue(), 200);
				Color bcc = new Color(0, 0, 0, 100);
				g2.setColor(bcc);
				g2.draw(border);

				g2.setColor(bc);
				g2.setStroke(new BasicStroke(borderWidth));
				// Team color border on top of black borders:
				g2.draw(border);
			}

			//Reset the stroke width:
			g2.setStroke(new BasicStroke(borderWidth));
			// The clip is restored so elevation, status icons, the arrow and labels can extend
			// past the rounded border.
			g2.setClip(origClip);
		}

		// The elevation badge is drawn only when elevation is non-zero.
		float elevation = getElevation();
		if (elevation != 0) {
			paintElevation(g2, elevation, mobBounds, pixelsPerCell, units);
		}

		if (showStatus) {
			// Uses pixelsPerCell as the page width with four icons per page when sizing status
			// icons.
			paintStatus(g2, binder, mobBounds, pixelsPerCell, 4, observer);
		}
		if (showRotatedArrow) {
			paintFacingArrow(g2, mobBounds, facing, borderColor, observer);
		}

		CreaturePanel.paintUnderEffect(g2, this, mobBounds, observer);

		// paints token labels

		if (pixelsPerCell >= 10) {
			// Labels are skipped below 10 pixels per cell, where they would be too small to read.
			CreatureLabel.paintLabels(g2, mobBounds, pixelsPerCell, borderColor, _template.getTopLabel(), _template.getBottomLabel(), _template.getName());
		}

		// Restores the composite before disposing, in case translucency was set on g2 above.
		g2.setComposite(comp);
		g2.dispose();
	}


	/**
	 * DM version
	 * Paint this creature to <code>g2</code>.
	 */
	public void paintGM(AbstractApp app, Graphics2D g2, ImageProvider imgProvider, ImageObserver observer, Rectangle mobBounds, int ppc, boolean visible, boolean showRotatedPic, boolean showRotatedArrow, boolean showDamage, CreatureStatusBinder binder, boolean showBorder, D20PreferenceModel_Units units, boolean showStat) {
		// The GM variant reuses bImg when it exists, the bounds are unchanged, the icon file is
		// not a ".gif", and currentIconId still matches the image ID. Otherwise it rebuilds bImg
		// and stores it with setTokenImage. Rotation is applied only to the local token, so the
		// cached image stays unrotated.
		int scale = app.accessMapView().getGridScale();
		boolean tokenDirty = true; // default condition
		BufferedImage token = this.bImg;
		if(token != null){
			tokenDirty = false;
		}
		ImageIcon ico = this.peekPrimaryIcon(imgProvider);
		// peekPrimaryIcon runs on every paint here. A ".gif" file name forces a rebuild each time;
		// any rebuild records the new bounds.
		if(token != null && mobBounds.width == this.getPreviousWidth() && mobBounds.height == this.getPreviousHeight() && (ico == null || ico.getDescription() == null || !ico.getDescription().contains(".gif"))){
			tokenDirty = false;
		}
		else{
			this.setPreviousWidth(mobBounds.width);
			this.setPreviousHeight(mobBounds.height);
			tokenDirty = true;
		}

		// A changed template image ID forces a rebuild even when the size is unchanged.
		if (getImageID() != this.currentIconId) {
			tokenDirty = true;
		}


		Rectangle adjustedMobBounds = new Rectangle(0, 0, mobBounds.width, mobBounds.height);

		Shape border = clip_RoundedRectangle(adjustedMobBounds, ppc);

		int tabX = Math.max(1, ppc / 12);

		Rectangle imageBounds = new Rectangle(tabX, tabX, (mobBounds.width - (tabX * 2)), mobBounds.height - (tabX * 2));

		Shape origClip = g2.getClip();

		Composite comp = g2.getComposite();

		int facing = getTemplate().getFacing();

		if (tokenDirty) {
			// A missing token or a mismatched colour model gets a compatible translucent image;
			// otherwise a fresh ARGB image is created. Either way the image is mobBounds times the
			// grid scale.
			if(token == null || !token.getColorModel().equals(app.getGraphicsConfiguration().getColorModel())){
				token = app.getGraphicsConfiguration().createCompatibleImage(mobBounds.width * scale, mobBounds.height * scale, Transparency.TRANSLUCENT);
			}
			else{
				token = JAdvImageFactory.newImageARGB(mobBounds.width * scale, mobBounds.height * scale);
			}
			Graphics2D g2Img = (Graphics2D) token.getGraphics();
			g2Img.setClip(border);

			ImageIcon _icon = this.icon;
			// The icon is reloaded when none is cached or the image ID changed. currentIconId is
			// updated only when loading succeeds, and a failure stores a null icon.
			if (_icon == null || getImageID() != this.currentIconId) {
				try {
					_icon = peekPrimaryIcon(imgProvider);
					this.setCurrentIconId(getImageID());
				} catch (Exception e) {
					_icon = null;
				}
				this.setIcon(_icon);
			}
			Image _img = null;
			if (_icon != null && _icon.getIconWidth() > 0) {
				_img = _icon.getImage();
			} else {
				_img = peekPrimaryImage(imgProvider);
			}

			if (null != _img) {
				g2Img.drawImage(_img, imageBounds.x, imageBounds.y, imageBounds.x + imageBounds.width, imageBounds.y + imageBounds.height, 0, 0, _img.getWidth(observer), _img.getHeight(observer), observer);
			} else {
				LoggingManager.warn(AbstractCreatureInPlay.class, ("Image unexpectedly null for: " + getTemplate() + "; ID: " + getTemplate().getImageID()));
			}

			g2Img.dispose();

			// Translucency goes on the outer graphics here. It is put back from comp after the
			// under-effect overlay.
			if (!visible) {
				GenericMapView.goTranslucent(g2, 0.55f);
			}

			this.setTokenImage(token);
		}

		if (showRotatedPic) {
			token = rotateImage(token, mobBounds, facing);
		}

		int offset = 0;
		offset = ppc / 2;

		// As in paint, borderRect refers to the same object as mobBounds, so a scale other than 1
		// shifts mobBounds too.
		Rectangle borderRect = mobBounds;

		if(scale != 1){
			borderRect.setBounds(borderRect.x+offset, borderRect.y+offset, (borderRect.width)-(offset*2), (borderRect.height)-(offset*2));
		}
		// Rebuilt at the map position, because the earlier border was in image space.
		border = clip_RoundedRectangle(borderRect, ppc);
		Area clip = new Area(border);
		if (origClip != null) {
			clip.intersect(new Area(origClip));
		}

		g2.setClip(clip);
		if(scale!=1){
			g2.drawImage(token, mobBounds.x - offset + 1, mobBounds.y - offset + 1, observer);
		} else{
			g2.drawImage(token, mobBounds.x, mobBounds.y, observer);
		}

		imageBounds.x += mobBounds.x;
		imageBounds.y += mobBounds.y;

		if (showDamage) {
			DamagePanel.paintDamage(g2, imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height, this, app);
		}

		DamagePanel.paintStatus(g2, this, imageBounds, app);

		Color borderColor = D20LF.Team.color(getTemplate().getTeam());

		// The clip is restored before the border stroke so the stroke is not cut in half by the
		// clip.
		g2.setClip(origClip);

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(borderColor);

		// Unlike paint, the full pixels per cell is passed, so with a grid scale above 1 the
		// border comes out wider.
		float borderWidth = resolveCreatureStrokeSize(ppc, this.accessSize());
		g2.setStroke(new BasicStroke(borderWidth));

		if (showBorder) {
			g2.draw(border);
		}

		float elevation = getElevation();
		if (elevation != 0) {
			paintElevation(g2, elevation, mobBounds, ppc, units);
		}

		if (showStat) {
			paintStatus(g2, binder, mobBounds, ppc, 4, observer);
		}
		if (showRotatedArrow) {
			paintFacingArrow(g2, mobBounds, facing, borderColor, observer);
		}

		CreaturePanel.paintUnderEffect(g2, this, mobBounds, observer);
		if (!visible) {
			g2.setComposite(comp);
		}

		// paints token labels
		if (ppc*scale >= 10) {
			// The threshold and label size use pixels per cell times the grid scale.
			CreatureLabel.paintLabels(g2, mobBounds, ppc*scale, borderColor, getTemplate().getTopLabel(), getTemplate().getBottomLabel(), getTemplate().getName());
		}

		if (app.isCreatureIDShowing()) {
			// The UIN is drawn over the token when the app has creature IDs switched on.
			D20LF.FX.paintMessageOverAlpha(g2, Long.toString(getUIN()), mobBounds, ppc);
		}
	}


	/**
	 * Builds per-channel tables that average a base value with a weighted channel value. With
	 * redBase 100, red input 200 maps to (100 + 60) / 2, which is 80. Alpha maps to itself. Band
	 * order in the table is red, green, blue, alpha.
	 */
	protected LookupOp createColorizeOp(int redBase, int greenBase, int blueBase) {
		short[] alpha = new short[256];
		short[] red = new short[256];
		short[] green = new short[256];
		short[] blue = new short[256];

		for (short i = 0; i < 256; i++) {
			alpha[i] = i;
			red[i] = (short) ((redBase + (i * .3)) / (2));
			green[i] = (short) ((greenBase + (i * .59)) / 2);
			blue[i] = (short) ((blueBase + (i * .11)) / 2);
		}

		short[][] data = new short[][]{red, green, blue, alpha};

		LookupTable lookupTable = new ShortLookupTable(0, data);
		return new LookupOp(lookupTable, null);
	}

	/**
	 * The badge is a quarter of a cell wide at the right edge, a little below the vertical centre.
	 * Elevation is cut to an int before formatting, so 12.7 shows as 12. At 40 pixels per cell, w
	 * is 10, padding is 1 and the font size is 10.
	 */
	public void paintElevation(Graphics2D g2, float elevation, Rectangle mobBounds, int pixelsPerCell, D20PreferenceModel_Units units) {
		int w = pixelsPerCell / 4;
		int x = mobBounds.x + mobBounds.width - w;
		int y = mobBounds.y + (mobBounds.height / 2) + (w / 4);
		int cX = x + (w / 2);
		int cY = y + (w / 2);

		int padding = w / 10;

		Font f = D20LF.F.attack().deriveFont(pixelsPerCell / 4.0f);

		String msg = units.formatUnits((int) elevation);

		g2.setColor(new Color(0, 0, 0, 200));

		Rectangle textRect = JAdvImageFactory.getLabelRect(cX, cY, msg, f);

		// Paint the background
		g2.fillRoundRect(textRect.x - padding, textRect.y, textRect.width + 2 * padding, textRect.height, textRect.height / 2, textRect.height / 2);

		// Paint the text
		JAdvImageFactory.paintLabel(g2, cX, cY - padding, msg, f, new Color(150, 150, 255, 200));
	}

	/**
	 * Divides pixels per cell times the grid scale by the Rules divisor for the size. Sizes 0 to 3
	 * use their own entry, and any other size uses entry 4. The result is at least 1. With 40
	 * pixels, scale 1 and a divisor of 20, the stroke is 2.0.
	 */
	public float resolveCreatureStrokeSize(int pixelsPerCell, byte size) {
		int[] val = new int[0];
		try {
			val = (int[]) Rules.getInstance().getFieldValue("Rules.Size.PIXELS_PER_CELL");
		} catch (Exception e) {
			e.printStackTrace();
		}
		float scale = Rules.getInstance().getAbstractApp().accessMapView().getGridScale();
		switch (size) {
		case 0:
			return Math.max(1.0f, pixelsPerCell*scale / val[0]);
		case 1:
			return Math.max(1.0f, pixelsPerCell*scale / val[1]);
		case 2:
			return Math.max(1.0f, pixelsPerCell*scale / val[2]);
		case 3:
			return Math.max(1.0f, pixelsPerCell*scale / val[3]);
		default:
			return Math.max(1.0f, pixelsPerCell*scale / val[4]);
		}
	}

	private void writeHP(HTMLTooltip ttip) {
		// Writes current and maximum HP, for example "HP 12 / 30".
		ttip.dd().append("HP ").append(_template.getHP()).append(" / ").append(_template.getHPMax());
	}

	/**
	 * For each abbreviation, reads the first pool of the trait named at the same index and writes
	 * remaining over total charges. Any exception, such as a missing trait or no pools, ends the
	 * loop quietly; entries already written stay.
	 */
	private void writeCT(HTMLTooltip ttip) {
		try {
			String[] ct = (String[]) Rules.getInstance().getFieldValue("Rules.CustomTraits.POOLS");
			if (ct.length > 0) {
				String[] abrv = (String[]) Rules.getInstance().getFieldValue("Rules.CustomTraits.ABRV");
				for (int i = 0; i < abrv.length; i++) {
					int min = _template.getTraitByName(ct[i]).getPools().get(0).getRemainingCharges();
					int max = _template.getTraitByName(ct[i]).getPools().get(0).getTotalCharges();


					ttip.dd().append("; " + abrv[i] + " ").append(min).append(" / ").append(max);

				}
			}
		} catch (Exception e) {
			// traits that cannot be resolved are skipped
		}
	}

	/**
	 * The three modified-AC accessors each build a fresh ArmorClassModifiers from the template and
	 * the final effect modifiers, so each call reflects the current effects.
	 */
	public int accessModifiedAC() {
		CreatureTemplate template = getTemplate(); // template values
		EffectModifierAC finalACModifiers = EffectModifiers.getFinalACModifiers(this);
		ArmorClassModifiers ACMods = new ArmorClassModifiers(template, finalACModifiers);
		return ACMods.resolveNormal_Modified();
	}

	public int accessModifiedTouchAC() {
		CreatureTemplate template = getTemplate(); // template values
		EffectModifierAC finalACModifiers = EffectModifiers.getFinalACModifiers(this);
		ArmorClassModifiers ACMods = new ArmorClassModifiers(template, finalACModifiers);
		return ACMods.resolveTouch_Modified();
	}

	public int accessModifiedFlatAC() {
		CreatureTemplate template = getTemplate(); // template values
		EffectModifierAC finalACModifiers = EffectModifiers.getFinalACModifiers(this);
		ArmorClassModifiers ACMods = new ArmorClassModifiers(template, finalACModifiers);
		return ACMods.resolveFlat_Modified();
	}

	/**
	 * Writes custom defences first when the app defines them, then AC with touch and flat as the
	 * preferences allow. An asterisk marks any value that differs from its raw value.
	 */
	private void writeAC(AbstractApp app, HTMLTooltip ttip) {
		CreatureTemplate template = getTemplate(); // template values
		EffectModifierAC finalACModifiers = EffectModifiers.getFinalACModifiers(this); // modifiers
		ArmorClassModifiers ACMods = new ArmorClassModifiers(template, finalACModifiers);

		int AC = ACMods.resolveNormal_Modified();
		int touch = ACMods.resolveTouch_Modified();
		int flat = ACMods.resolveFlat_Modified();

		// for the creatures who actually have custom defences (and custom defense used as a bool)
		if (null != app.accessCustomDefense()) {

			// Saves are recalculated before the custom defence scores are read, because with this
			// preference those scores depend on the saves.
			if (app.accessPreferences().accessBoolean("useSavesAsAC")) {
				template.calculateSaves();
			}
			String[] customNames = app.accessCustomDefense();
			short[] scores = template.getCustomDefense();
			EffectScoreModifier[] customModifiers = finalACModifiers.getCustomModifier();


			for (int i = 0; i < customNames.length; i++) {
				// Score 14 with a +2 modifier is shown as "Name 16*". An entry is skipped only
				// when its name is empty and it carries no modifier.
				int value = scores[i] + customModifiers[i].getModifier();
				String name = customNames[i];

				if (value != scores[i] || !name.isEmpty()) {
					ttip.append(name + " ").bold(value);
					if (value != scores[i]) {
						ttip.append('*');
					}

					if (i < (customNames.length - 1)) ttip.append(", ");
				}
			}
			ttip.append("<br>");
		}
		ttip.append("AC ").bold(AC);
		if (AC != ACMods.resolveNormal_Raw()) {
			ttip.append('*');
		}


		if (app.accessPreferences().accessBoolean("useTouchAC")) {
			ttip.append(", touch ").bold(touch);
			if (touch != ACMods.resolveTouch_Raw()) {
				ttip.append('*');
			}
		}
		if (app.accessPreferences().accessBoolean("useFlatAC")) {
			ttip.append(", flat ").bold(flat);
			if (flat != ACMods.resolveFlat_Raw()) {
				ttip.append('*');
			}
		}


		ttip.br();
		writeACDetail(ttip, ACMods);
	}

	/**
	 * The result of resolveNormal_Modified is discarded; only the component accessors read after
	 * it are used. Non-zero parts are listed in a fixed order, such as "+1 size, +2 Dex". If none
	 * are non-zero, "no modifiers" is written.
	 */
	private void writeACDetail(HTMLTooltip ttip, ArmorClassModifiers ACMods) {
		ArrayList mods = new ArrayList();

		ACMods.resolveNormal_Modified();

		addIfNonZero(ACMods.accessSize(), mods, "size");
		addIfNonZero(ACMods.accessDex(), mods, "Dex");
		addIfNonZero(ACMods.accessDeflection(), mods, "deflection");
		addIfNonZero(ACMods.accessArmor(), mods, "armor");
		addIfNonZero(ACMods.accessShield(), mods, "shield");
		addIfNonZero(ACMods.accessNatural(), mods, "natural");
		addIfNonZero(ACMods.accessEnhancement(), mods, "enhancement");
		addIfNonZero(ACMods.accessLuck(), mods, "luck");
		addIfNonZero(ACMods.accessNoname(), mods, "unnamed");

		if (!mods.isEmpty()) {
			ttip.italic(com.calsatro.common.ObjectLibrary.formatList(mods, ", "));
		} else {
			ttip.append("no modifiers");
		}
	}

	/**
	 * The number of rows comes from the FULL_NAMES array. If that lookup fails the array stays
	 * empty and only the header is written.
	 */
	private void writeAbilities(HTMLTooltip ttip) {

		_template = getTemplate();
		ttip.dt().bold("<b>Abilities</b>");

		String[] FULL_NAMES = new String[0];
		try {
			FULL_NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.FULL_NAMES");
		} catch (Exception e) {
			e.printStackTrace();
		}

		int numAbilities = FULL_NAMES.length;

		for (byte i = 0; i < numAbilities; i++) {
			ttip.dd();

			int ability = _template.getAbilityScore(i);
			int abilityBase = _template.getAbilityScoreBase(i);

			// A score of -127 or 127 is written as "-". Otherwise an asterisk marks a score that
			// differs from its base.
			if (ability != -127 && ability != (byte) 127) {
				ttip.bold(ability);
				if (ability != abilityBase) {
					ttip.append('*');
				}
			} else {
				ttip.bold("-");
			}
			ttip.append(' ');
			try {
				ttip.append((String) Rules.getInstance().invokeMethod("Rules.Ability.getFullName", new Byte(i)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			ttip.append(" (");
			int mod = _template.getMod((byte) ability);
			if (mod >= 0) {
				ttip.append('+');
			}
			ttip.append(mod);
			ttip.append(')');
		}
	}

	/**
	 * Writes the size name, movement converted to the app's units, and BAB resolved from the
	 * template's classes.
	 */
	private void writeQualities(AbstractApp app, HTMLTooltip ttip) {
		ttip.dt().bold("Qualities");

		try {
			ttip.dd().append(((String) Rules.getInstance().invokeMethod("Rules.Size.getName", new Byte(_template.getSize()))));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ttip.dd().append("Movement ").append(app.formatUnits(_template.accessSpeeds().accessLegacySpeed()));
		ttip.dd().append("BAB ").append(_template.getClasses().resolveBAB(app, _template));
	}

	private void writeQuickNotes(HTMLTooltip ttip) {
		String quicknotes = _template.getQuickNotes();

		// Empty or null notes write no header at all.
		if ((null != quicknotes) && (quicknotes.length() > 0)) {
			ttip.dt().bold("Annotation");
			ttip.dd().append(quicknotes);
		}
	}

	private void writeGMQuickNotes(HTMLTooltip ttip) {
		String gmnotes = _template.getGMQuickNotes();

		// GM-only notes. The caller decides whether the viewer may see them.
		if ((gmnotes != null) && (!gmnotes.isEmpty())) {
			ttip.dt().bold("(GM) ");
			ttip.dd().append(gmnotes);
		}
	}

	private void writeEffects(HTMLTooltip ttip) {
		// Effect names are joined with ", " and no trailing separator. A null or empty list writes
		// nothing.
		List effects = getEffects();

		if ((null != effects) && (!effects.isEmpty())) {
			ttip.br();
			Iterator i = effects.iterator();
			while (i.hasNext()) {
				GenericEffectModel effect = (GenericEffectModel) i.next();
				ttip.append(effect.getName());
				if (i.hasNext()) {
					ttip.append(", ");
				}
			}
		}
	}

	/**
	 * Builds a definition list: HP, traits, AC, abilities, qualities and notes. GM notes are added
	 * only when the role is exactly "GM"; case matters here, unlike the "gm" check in paint.
	 */
	@Override
	public String declareConsole(AbstractApp app) {
		HTMLTooltip ttip = new HTMLTooltip();
		ttip.onDL();

		// HP
		ttip.dt().bold("Hit Points");
		writeHP(ttip);

		//Additional: all custom traits
		ttip.dt().bold("Additional");
		writeCT(ttip);

		// AC Computation
		ttip.dt().bold("Armor Class").dd();
		writeAC(app, ttip);

		// Abilities
		writeAbilities(ttip);

		// Qualities
		writeQualities(app, ttip);

		// QuickNotes
		writeQuickNotes(ttip);

		// GMOnlyQuickNotes
		if ("GM".equals(app.accessRole())) {
			writeGMQuickNotes(ttip);
		}

		ttip.offDL();

		return ttip.conclude();
	}

	/**
	 * Name and UIN are always shown. Every other detail appears only when isActionable accepts the
	 * current username.
	 */
	@Override
	public String declareTooltip(AbstractApp app) {
		HTMLTooltip ttip = new HTMLTooltip();
		// Nickname
		ttip.bold(_template.getName());
		ttip.append("   ");
		String owner = getOwner();
		ttip.append(" ID #").append(getUIN());
		ttip.br();

		if (isActionable(app.accessUsername())) { // this will nix tool tip for creatures
			// not owned by user
			// HP
			writeHP(ttip);

			//Additional: all custom traits
			writeCT(ttip);

			ttip.br();

			// AC Computation
			writeAC(app, ttip);

			String viz = "Invisible";
			// A positive mask reads "Visible", a negative one "Dynamic", and 0 "Invisible".
			// Subclasses other than these two report "Invisible".
			int mask = 0;
			if(this instanceof PublicCreatureInPlay){ mask = ((PublicCreatureInPlay)this).getVisibilityMask(); }
			else if(this instanceof CreatureInPlay){ mask = ((CreatureInPlay)this).getVisibilityMask(); }
			if(mask > 0 ){ viz = "Visible"; }
			else if(mask < 0){viz = "Dynamic";}

			ttip.br();
			ttip.append("Total Init: ").bold(getInit());
			ttip.br();
			ttip.append("Visibility: ").bold(viz);
			ttip.br();
			ttip.append("Owner: ").bold(owner);

			//Quicknotes, if they exist
			String quickNotes = _template.getQuickNotes();
			if ((null != quickNotes) && (quickNotes.length() > 0)) {
				ttip.br();
				ttip.append(quickNotes);
			}

			String gmNotes = "";
			// The GM check uses the app from the Rules singleton, not the app passed in.
			if ("GM".equals(Rules.getInstance().getAbstractApp().accessRole())) {
				gmNotes = _template.getGMQuickNotes();
			}
			if ((gmNotes != null) && (gmNotes != "")) {
				ttip.br();
				ttip.append("(GM) " + gmNotes);
			}

			writeLabel(ttip, _template.getTopLabel(), "Top");
			writeLabel(ttip, _template.getBottomLabel(), "Bottom");

			writeStatus(ttip, _template.accessStatusList(), app.accessBinder_Status());

			// Effects
			writeEffects(ttip);
		}

		return ttip.conclude();
	}

	/**
	 * Each attack is declared once at index 0. A cascading attack adds more while BAB is above 5,
	 * taking 5 off each time, until ATTACK_CAP. BAB 16 gives indices 0 to 3, BAB 11 gives 0 to 2,
	 * BAB 6 gives 0 and 1, and BAB 5 gives only 0.
	 */
	public ArrayList<DeclaredCreatureAttack> resolveAllAttacks(AbstractApp app) {
		ArrayList<CreatureAttack> attacks = _template.getAttacks();
		ArrayList<DeclaredCreatureAttack> allAttacks = new ArrayList<DeclaredCreatureAttack>(attacks.size()); // estimate
		CreatureTemplate_Classes classes = _template.getClasses();

		for (CreatureAttack attack : attacks) {
			allAttacks.add(new DeclaredCreatureAttack(attack, 0, this));
			if (attack.isAttackCascading()) {
				int BAB = classes.resolveBAB(app, _template);
				int index = 0;
				while ((BAB > 5) && (++index < ATTACK_CAP)) {
					allAttacks.add(new DeclaredCreatureAttack(attack, index, this));
					BAB -= 5;
				}
			}
		}

		return allAttacks;
	}

	// Status
	public List<String> getStatusList() {
		// Returns whatever list the template hands out.
		return _template.accessStatusList();
	}

	public boolean hasStatus(String name) {
		return _template.hasStatus(name);
	}

	/**
	 * Logs every request but adds the name only if it is absent, so the list gets no duplicates.
	 */
	public void addStatus(String name) {
		LoggingManager.info(AbstractCreatureInPlay.class, (getName() + " add status " + name + "."));
		if (!_template.hasStatus(name)){
			_template.addStatus(name);
		}

	}

	/**
	 * Modifiers tied to the status are removed even when the status itself was not present.
	 */
	public void removeStatus(String name) {
		LoggingManager.info(AbstractCreatureInPlay.class, (getName() + " remove status " + name + "."));
		if (_template.hasStatus(name)){
			_template.removeCreatureStatus(name);
		}

		//Also remove any effects tied to status
		_template.getCreatureTemplateModifiers().removeStatus(name);
	}

	/**
	 * horizontal is fixed to false, so icons are stacked down the left side. In either layout the
	 * last slot that fits shows the "more" icon while further statuses remain, and drawing stops
	 * there.
	 */
	public void paintStatus(Graphics2D g2, CreatureStatusBinder binder, Rectangle bounds, int pageW, int numPerPage, ImageObserver observer) {

		// Added horizontal or vertical drawing
		boolean horizontal = false;

		// Horizontal - draws along the bottom edge
		if(horizontal){
			int availX = pageW - (2 * ((numPerPage + 1)));
			int dim = Math.min(32, (availX / numPerPage));

			int atY = (bounds.y + bounds.height - dim - 2);

			int deltaX = dim + 2;
			List<String> statusList = _template.accessStatusList();

			int num = statusList.size();

			int offset = 0;
			int totalW = num * (dim + 2) + 2;

			if (bounds.width > totalW) {
				offset = (bounds.width - totalW) / 2;
			}

			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

			int atX = bounds.x + 2 + offset;

			Iterator<String> i = statusList.iterator();
			while (i.hasNext()) {
				String statusName = i.next();
				boolean lastIconToFit = ((atX + dim + 2 + dim) >= (bounds.x + bounds.width));

				Image img = (lastIconToFit && i.hasNext()) ? CreatureStatusBinder.getMoreStatusIcon().getImage() : binder.accessIcon(statusName).getImage();

				g2.drawImage(img, atX, atY, atX + dim, atY + dim, 0, 0, img.getWidth(observer), img.getHeight(observer), observer);

				atX += deltaX;
				if (lastIconToFit) {
					break;
				}
			}
		}
		// Vertical - draws down the left side
		else {
		// Icon side is (pageW - 2 × (numPerPage + 1)) / numPerPage, capped at 32. A page width of
		// 60 with 4 per page gives (60 - 10) / 4, which is 12.
		int availX = pageW - (2 * ((numPerPage + 1)));
		int dim = Math.min(32, (availX / numPerPage));
		int atX = bounds.x + (dim / 4);

		int deltaX = dim + 2;
		List<String> statusList = _template.accessStatusList();

		int num = statusList.size();

		int offset = 0;
			int totalW = num * (dim + 2) + 2;

		if (bounds.width > totalW) {
			offset = (bounds.width - totalW) / 2;
		}

		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		// Middle
		int atY = bounds.y + 2 + offset + (dim / 2);

		Iterator<String> i = statusList.iterator();
		while (i.hasNext()) {
			String statusName = i.next();
			// True when another icon would not fit above the bottom edge of bounds after this one.
			boolean lastIconToFit = ((atY + dim + 2 + dim) >= (bounds.y + bounds.height));

			Image img = (lastIconToFit && i.hasNext()) ? CreatureStatusBinder.getMoreStatusIcon().getImage() : binder.accessIcon(statusName).getImage();

			g2.drawImage(img, atX, atY, atX + dim, atY + dim, 0, 0, img.getWidth(observer), img.getHeight(observer), observer);

			atY += deltaX;
			if (lastIconToFit) {
				break;
			}
		}
		}
	}

	/**
	 * Writes an HTML table with one row per status and a 32x32 icon from the binder's file. A null
	 * file leaves the image path empty after "file:".
	 */
	private void writeStatus(HTMLTooltip ttip, List<String> statusList, CreatureStatusBinder binder) {
		if (statusList.size() > 0) {
			ttip.br();
			ttip.append("<table>");

			int IconDim = 32;
			for (String name : statusList) {
				ttip.append("<tr><td>");

				File file = binder.accessFile(name);
				ttip.append("<img src=\"file:");
				if (null != file) {
					ttip.append(file.getAbsolutePath());
				}
				ttip.append("\"");

				ttip.append(" width=\"").append(IconDim).append("\"");
				ttip.append(" height=\"").append(IconDim).append("\"");

				ttip.append("/></td>");
				ttip.append("  <td style=\"vertical-align: middle\">");
				ttip.append(name);
				ttip.append("</tr></td>");
			}

			ttip.append("</table>");
		}
	}

	@Override
	public Rectangle getFootprint() {
		// Determine the size face from mob size
		Dimension face = _template.getScaledFace();

		// Determine the location of the upper-left corner
		Point location = getLocation();
		// A missing location is treated as the origin.
		if (location == null) {
			location = new Point(0, 0);
		}

		// Assemble the face into a rectangle
		return new Rectangle(location, isRotated() ? new Dimension(face.height, face.width) : face);
	}

	/**
	 * Name and image ID come straight from the template.
	 */
	@Override
	public String getName() {
		return _template.getName();
	}

	@Override
	public short getImageID() {
		return _template.getImageID();
	}

	// Tethering Methods
	@Override
	public void recognizeMobMoved(GenericMapObject mob) {
		// Copies the other object's location, so the tethered creature takes the same upper-left
		// corner.
		Point location = mob.getLocation();
		setLocation(location);
	}

	@Override
	public void attach(GenericMapModel map) {
		List<Object> tethersList = new ArrayList<>();

			map.getCreatures().forEach(c -> {
				tethersList.add(c);
			});


		if ( tethersList.size() > 0) {
		}
	}

	@Override
	public void detach(GenericMapModel map) {

	}

	/**
	 * The override can raise initiative but not lower it: init 12 with override 0 gives 12, and
	 * with override 15 gives 15.
	 */
	public int getInit() {
		return Math.max(this._init, this._initOverride);
	}

	public void setInit(int init) {
		this._init = init;
	}

	public int getInitOverride() {
		return this._initOverride;
	}

	public void setInitOverride(int init) {
		this._initOverride = init;
	}
}
