package com.calsatro.d20.common.map.template;

/**
 * When isActionable returns false, pickup reports the template as locked and skips it.
 */
public interface MapTemplateCommands
{
	public void createTemplate(MapTemplate template);

	/** A silent template may stay local instead of being announced. */
	public void createTemplate(MapTemplate template, boolean silent);

	public void deleteTemplate(MapTemplate template);

	public void deleteTemplate(String id);

	public void deleteTemplate(String id, boolean silent);

	boolean isActionable(MapTemplate template);
}
