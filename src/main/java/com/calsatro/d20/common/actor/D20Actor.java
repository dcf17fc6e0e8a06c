package com.calsatro.d20.common.actor;

import com.calsatro.d20.common.util.ImageProvider;

import java.awt.Image;

/**
 * Someone who performs an action, as shown in decision banners.
 */
public interface D20Actor {
	String declareName();

	Image declareImage(ImageProvider imgProvider);
}
