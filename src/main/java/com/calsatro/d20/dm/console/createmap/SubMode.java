package com.calsatro.d20.dm.console.createmap;

/**
 * A tool that takes over the map canvas of the create-map dialog until it is applied or
 * cancelled.
 */
interface SubMode {
	void addressMapCanvas(MapCanvasArea canvas);

	void cancel();
}
