/*
 * Action card whose center component is null, with an empty command array, a null title and a
 * commit that returns without doing anything.
 */
package com.calsatro.d20.common.actioncard;

import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import javax.swing.JComponent;

public class DeclareSpellsCard extends ActionCard
{
	public DeclareSpellsCard()
	{
		super();
	}

	@Override
	protected JComponent buildCenter() {
		return null;
	}

	@Override
	protected JComponent[] buildCommands() {
		return new JComponent[0];
	}

	@Override
	public String defineTitle() {
		return null;
	}

	@Override
	protected void commit() throws UserVisibleException, UserCancelledException {
	}
}
