/*
 * Supplies an action card titled "Resolve Action" that shows no center component and no command
 * buttons, and whose commit takes no action and throws nothing.
 */
package com.calsatro.d20.dm.actioncard;

import com.calsatro.d20.common.actioncard.ActionCard;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import javax.swing.JComponent;

public class ResolveActionCard extends ActionCard {


    public String defineTitle() {
        return "Resolve Action";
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
    protected void commit() throws UserVisibleException, UserCancelledException {

    }
}
