/*
 * Looks up maps by UIN through a supplied provider function and hands out one ShadowCaster per
 * map. Casters registered with pokeShadows are preferred. FogOfWarUtil uses optMap and peekShadows
 * to find a map and its visible light area.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.geometry.ShadowCaster;
import com.calsatro.d20.common.geometry.ShadowRepair;
import com.calsatro.d20.common.map.GenericMapModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.log4j.Logger;

public class MapAccess
{
	private static final Logger lg = Logger.getLogger(MapAccess.class);
	private final Function<Long, GenericMapModel> _provider;
	private final Map<Long, ShadowCaster> _shadowBundle;
	private final ShadowRepair _repair;

	public MapAccess(Function<Long, GenericMapModel> provider, ShadowRepair repair)
	{
		this._provider = provider;
		this._repair = repair;
		this._shadowBundle = new HashMap<Long, ShadowCaster>();
	}

	public Optional<GenericMapModel> optMap(Long mapUIN)
	{
		// A provider that returns null for an unknown UIN yields an empty Optional.
		return Optional.ofNullable(_provider.apply(mapUIN));
	}

	public void pokeShadows(Long mapUIN, ShadowCaster shadows)
	{
		_shadowBundle.put(mapUIN, shadows);
	}

	/**
	 * Uses the caster stored by pokeShadows when there is one. Otherwise, for the map the app's
	 * map view shows, it borrows that view's caster and computes it if it has no visible area yet.
	 * For any other map it builds a trivial caster, and throws if the provider can't find the map.
	 * Casters built here are not stored, so the next call without a poked caster builds one again.
	 */
	public ShadowCaster peekShadows(Long mapUIN)
	{
		ShadowCaster shadowCaster = _shadowBundle.get(mapUIN);
		if (null == shadowCaster)
		{
			if (mapUIN == Rules.getInstance().getAbstractApp().accessMapView().accessMap().getUIN()) {
				shadowCaster = Rules.getInstance().getAbstractApp().accessMapView().peekShadows();
				if (shadowCaster.peekCombinedVisibleArea() == null)
					shadowCaster.compute(Rules.getInstance().getAbstractApp().accessMapView().accessMap(), true);
			} else {
				GenericMapModel map = _provider.apply(mapUIN);
				if (null == map)
					throw new NullPointerException("Failed to find map with UIN: " + mapUIN);

				lg.debug("Computing Shadows for map: " + map);

				shadowCaster = ShadowCaster.computeTrivial(map, _repair);
			}
		}
		return shadowCaster;
	}
}
