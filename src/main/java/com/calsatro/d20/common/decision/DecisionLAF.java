package com.calsatro.d20.common.decision;

import java.awt.Color;

/**
 * Look and feel constants of decision panels.
 */
public final class DecisionLAF {
	private DecisionLAF() {
	}

	public static final class C {
		private C() {
		}

		/** A faint shade behind rows inside a decision. */
		public static final Color SUBTLE_BOX = new Color(0, 0, 0, 24);
	}
}
