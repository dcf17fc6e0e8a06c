package com.calsatro.d20.common.game.feat;

/**
 * <code>Feat_Generic</code> is a normal Feat.
 * 
 */
public class Feat_Generic extends GenericFeat
{
}
