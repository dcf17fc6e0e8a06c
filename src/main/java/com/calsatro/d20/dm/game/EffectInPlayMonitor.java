/*
 * Listens for effect changes and, when an effect elapses, adds a log token for that effect to the
 * DM's game log.
 */
package com.calsatro.d20.dm.game;

import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.dm.DM;

public class EffectInPlayMonitor implements EffectChangedListener
	{
	private DM _dm;
	public EffectInPlayMonitor(DM dm)
		{
		super();
		_dm = dm;
		}
	@Override
	public void recognizeEffectElapsed(EffectInPlay effect)
		{
		_dm.addToGameLog(GameLogTokenFactory.Effect.elapsed(effect));
		}
	}
