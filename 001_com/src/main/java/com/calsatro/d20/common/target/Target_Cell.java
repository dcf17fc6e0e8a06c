package com.calsatro.d20.common.target;

import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Image;
import java.awt.Rectangle;

/**
 * Targets one map cell on the named map. The footprint is a 1x1 rectangle at that cell.
 */
public class Target_Cell extends Target_Abstract {

	private int _targetX;

	private int _targetY;

	private String _mapName;

	public Target_Cell(int targetX, int targetY, String mapName) {
		_targetX = targetX;
		_targetY = targetY;
		_mapName = mapName;
	}

	public String declareName() {
		return "the ground";
	}

	public Image declareImage(ImageProvider in) {
		// A blank 10x10 ARGB image, because the ground has no picture of its own.
		return JAdvImageFactory.newImageARGB(10, 10);
	}

	public int getTargetX() {
		return _targetX;
	}

	public int getTargetY() {
		return _targetY;
	}

	public String getMapName() {
		return _mapName;
	}

	@Override
	public boolean isVisible()
	{
		return true;
	}

	@Override
	public Rectangle accessFootprint()
	{
		return new Rectangle(_targetX, _targetY, 1, 1);
	}
}
