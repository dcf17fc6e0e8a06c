package com.calsatro.d20.dm;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.map.GenericMapConsoleView;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.map.DMMapConsoleView;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.DMMapView;
import com.thoughtworks.xstream.converters.reflection.Sun14ReflectionProvider;

import java.lang.reflect.Field;

/**
 * Test fixture: the game master's app reduced to what map code reads through Rules: its map view
 * (segmentation 2, the view's own default) showing the given map. Built without the app's start.
 */
public final class MapShowingDM {

	public static DM install(DMMapModel map) throws Exception {
		Sun14ReflectionProvider objects = new Sun14ReflectionProvider();
		DM dm = (DM) objects.newInstance(DM.class);
		DMMapView view = (DMMapView) objects.newInstance(DMMapView.class);
		set(GenericMapView.class, view, "_segments", 2.0);
		set(GenericMapView.class, view, "_map", map);
		DMMapConsoleView console = (DMMapConsoleView) objects.newInstance(DMMapConsoleView.class);
		set(GenericMapConsoleView.class, console, "_mapView", view);
		set(AbstractApp.class, dm, "_mapConsoleView", console);
		Rules.getInstance().setAbstractApp(dm);
		return dm;
	}

	public static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
