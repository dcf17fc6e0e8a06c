package com.calsatro.d20.common.util;

/**
 * Told, on the Swing thread, that an image fetched from the resource store has arrived, so images
 * drawn earlier as placeholders can be drawn again.
 */
public interface RESImageUpdateListener {
	void recognizeUpdatedImage();
}
