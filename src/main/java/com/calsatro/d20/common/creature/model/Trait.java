package com.calsatro.d20.common.creature.model;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;

import java.io.Serializable;

/**
 * A trait of a creature (a racial or class feature and the like) as a feature.
 */
public class Trait extends Feature implements Serializable {
	private static final long serialVersionUID = -4178893437411522710L;

	public static final String TYPE = "Trait";

	public Trait() {
		featureType = TYPE;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
