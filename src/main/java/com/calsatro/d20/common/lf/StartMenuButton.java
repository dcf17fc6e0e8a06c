/*
 * A start-menu button showing an icon with the action's name beside it, left-aligned in white
 * 13-point text with a hand cursor. The icon comes from a gump or is given directly.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.gump.TabletopGump;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * An entry of the start menu: the gump's icon with its name beside it.
 */
public class StartMenuButton extends JButton {
	public StartMenuButton(Action action, TabletopGump gump) {
		this(action, gump.defineStartMenuIcon());
	}

	public StartMenuButton(Action action, Icon icon) {
		super(action);
		setIcon(icon);
		setHorizontalAlignment(SwingConstants.LEFT);
		setIconTextGap(6);
		// The text comes from the action passed to super, and this only styles it.
		setFont(D20LF.F.common(13f));
		setForeground(Color.WHITE);
		setMargin(new Insets(2, 4, 2, 4));
		D20LF.Bttn.strip(this);
		// A hand cursor marks the button as clickable.
		setCursor(LAF.HAND_CURSOR);
	}
}
