package com.calsatro.res;

/**
 * Names one entity: its category and its ID within it. Usable as a map key.
 */
public final class CategoryIDKey {
	private final String _category;
	private final short _id;

	public CategoryIDKey(String category, short id) {
		_category = category;
		_id = id;
	}

	public String getCategory() {
		return _category;
	}

	public short getID() {
		return _id;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CategoryIDKey))
			return false;
		CategoryIDKey other = (CategoryIDKey) obj;
		return _id == other._id && _category.equals(other._category);
	}

	@Override
	public int hashCode() {
		return _category.hashCode() * 31 + _id;
	}

	@Override
	public String toString() {
		return _category + "] " + _id;
	}
}
