package com.calsatro.transport2.common;

/**
 * A local bridge offered to the other end: calls of the interface's methods made under the role
 * are run on the bridge object.
 */
public class BridgeConfig {
	private final String _role;
	private final Class _bridgeInterface;
	private final Object _bridge;

	public BridgeConfig(String role, Class bridgeInterface, Object bridge) {
		_role = role;
		_bridgeInterface = bridgeInterface;
		_bridge = bridge;
	}

	public String getRole() {
		return _role;
	}

	public Class getBridgeInterface() {
		return _bridgeInterface;
	}

	public Object getBridge() {
		return _bridge;
	}
}
