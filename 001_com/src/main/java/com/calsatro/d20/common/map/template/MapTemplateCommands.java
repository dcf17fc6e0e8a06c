package com.calsatro.d20.common.map.template;

/**
 * When isActionable returns false, pickup reports the template as locked and skips it.
 */
public interface MapTemplateCommands
{
	public void createTemplate(MapTemplate template);

	public void deleteTemplate(MapTemplate template);

	boolean isActionable(MapTemplate template);
}
