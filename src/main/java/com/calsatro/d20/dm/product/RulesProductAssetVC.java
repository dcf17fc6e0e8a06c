/*
 * Swing editor for a blueprint's rule set, with one checkbox per key in
 * ProductBlueprintModel.KEYS. Each checkbox is wired to the listener from useAsActionListener.
 * initAdditional reads the blueprint's rules and ticks the matching boxes on the event thread.
 * writeToBlueprint gathers the ticked keys back into a new set, while isEmpty and size answer from
 * the current ticks.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

final class RulesProductAssetVC extends ProductAssetVC<Set<String>>
{
	private static final Logger lg = Logger.getLogger(RulesProductAssetVC.class); 
	
	/**
	 * LinkedHashMap keeps KEYS order, so the checkboxes are laid out in that order.
	 */
	private final Map<String, JCheckBox> _checks= new LinkedHashMap<>();
	
	RulesProductAssetVC()
	{
		ActionListener actionListener = useAsActionListener();
		for (String key : ProductBlueprintModel.KEYS)
		{
			JCheckBox checkBox = LAF.Check.common(key);
			_checks.put(key, checkBox);
			checkBox.addActionListener(actionListener);
		}
	}
	
	@Override
	void initAdditional(DM dm, com.calsatro.d20.dm.product.ProductBlueprintModel blueprint) throws UserVisibleException
	{
		// The rules are read on the calling thread, but the ticks are applied later through
		// invokeLater, so size or isEmpty called right after may still see no selection.
		Set<String> selectedRules = readFromBlueprint(dm, blueprint);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run()
			{
				for (String select : selectedRules)
				{
					JCheckBox checkBox = _checks.get(select);
					// A rule name with no checkbox is only logged; since writeToBlueprint writes
					// back only checkbox keys, such a name is absent from the next saved set.
					if (null != checkBox)
						checkBox.setSelected(true);
					else
						lg.error("No checkbox for: " + select);
				}
			}
		});
	}
	
	@Override
	protected Set<String> readFromBlueprint(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException
	{
		return blueprint.getRules();
	}
	
	@Override
	protected void writeToBlueprint(ProductBlueprintModel blueprint)
	{
		// The new set replaces the blueprint's rules whole, so unticking a box removes that rule.
		Set<String> selected = new HashSet<>();
		for (Map.Entry<String, JCheckBox> entry : _checks.entrySet())
		{
			if (entry.getValue().isSelected())
				selected.add(entry.getKey());
		}
		blueprint.setRules(selected);
	}
	
	@Override
	boolean isEmpty()
	{
		for (JCheckBox value : _checks.values())
		{
			if (value.isSelected())
				return false;
		}
		return true;
	}
	
	protected JComponent buildContent_Initial()
	{
		// Zero rows with one column stacks every checkbox vertically with 2 between rows.
		JComponent area = LAF.Area.clear(new GridLayout(0, 1, 0, 2));
		area.setBorder(D20LF.Brdr.padded(2));
		for (JCheckBox value : _checks.values())
		{
			area.add(value);
		}
		return LAF.Area.sPane(LAF.Area.Hugging.top(area));
	}
	
	@Override
	protected String peekType()
	{
		return "Rule";
	}
	
	@Override
	int size()
	{
		// Counts ticked boxes, so 3 ticked out of 5 returns 3.
		int count = 0;
		for (JCheckBox value : _checks.values())
		{
			if (value.isSelected())
				count++;
		}
		return count;
	}
}
