package com.calsatro.d20.common.lf;

/**
 * A view whose body can be swapped for another one and later restored.
 */
public interface CanReplaceBody {
	void substituteBody(BodyReplacer content);

	void restoreBody();
}
