package com.calsatro.d20.common.live.content.product;

/**
 * Something an admin can give to a user. Products of the same class are equal when equalsHelper
 * says so; the priority orders them.
 */
public abstract class LiveProduct implements Comparable<LiveProduct> {

	protected abstract int definePriority();

	/**
	 * Called only with a product of this product's class.
	 */
	protected abstract boolean equalsHelper(LiveProduct lp);

	@Override
	public final boolean equals(Object o) {
		if (this == o)
			return true;
		if (null == o || o.getClass() != getClass())
			return false;
		return equalsHelper((LiveProduct) o);
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	@Override
	public int compareTo(LiveProduct o) {
		return Integer.compare(definePriority(), o.definePriority());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
