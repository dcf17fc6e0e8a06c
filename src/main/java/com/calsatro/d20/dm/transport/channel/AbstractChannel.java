package com.calsatro.d20.dm.transport.channel;

/**
 * Base of the channels of one player's box; sends go through the box's stub.
 */
public abstract class AbstractChannel {
	protected final ChannelBox _box;

	protected AbstractChannel(ChannelBox box) {
		_box = box;
	}
}
