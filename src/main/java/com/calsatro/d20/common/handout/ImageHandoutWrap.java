/*
 * Wraps raw image bytes as a JavaFX node; the bytes are only decoded when buildNode runs, and the
 * resulting Image goes into a region that scales it to fit.
 */
package com.calsatro.d20.common.handout;

import com.evrenix.jfx.node.ImageBestFitRegion;
import com.ralvavia.jfx.node.D20AbstractNodeWrap;

import java.io.ByteArrayInputStream;

import javafx.scene.Parent;
import javafx.scene.image.Image;

/**
 * Shows an image handout scaled to fit, keeping its proportions.
 */
public class ImageHandoutWrap extends D20AbstractNodeWrap<Parent> {

	private final byte[] _data;

	public ImageHandoutWrap(byte[] data) {
		_data = data;
	}

	@Override
	protected Parent buildNode() {
		return new ImageBestFitRegion(new Image(new ByteArrayInputStream(_data)));
	}
}
