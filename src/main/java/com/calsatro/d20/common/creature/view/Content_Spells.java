/*
 * Shows a creature's spellcasting as tabs: one for each class that is a spellcaster, then one for
 * freeform casting. Each tab holds the content a class builds, with its command buttons in a strip
 * below when it supplies any. A class whose spellcasting content throws gets a tab with a "not
 * available" label instead, so one bad class does not stop the rest. refresh rebuilds every tab
 * from the current template, while commit copies the level modifier map and the freeform casting
 * object onto the given creature.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.capability.CreatureCapability_FreeformCaster;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.common.game.spell.SpellBeingCastListener;
import com.calsatro.d20.common.lf.BasicTabbedStackContent;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

public class Content_Spells extends AbstractCreatureContent {
	private static final long serialVersionUID = 8572293976645479669L;

	private final AbstractApp _app;
	private final CreatureClassBinder _binderClass;
	private final SpellBeingCastListener _listener;
	/**
	 * Taken from the template once at construction; refresh and commit keep using this same
	 * object.
	 */
	private final CreatureCapability_FreeformCaster _freeForm;

	public Content_Spells(AbstractApp app, AbstractCreatureInPlay model, SpellBeingCastListener listener, boolean editable) {
		super(model, editable);
		_app = app;

		CreatureTemplate template = accessCreature().getTemplate();

		_binderClass = app.accessBinder_CreatureClass();
		_freeForm = template.getFreeformCasting();

		_listener = listener;

		setLayout(new BorderLayout());
		populate(template);
	}

	private void populate(CreatureTemplate template) {
		final JTabbedPane tabs = D20LF.Spcl.tabs();

		ArrayList<GenericCreatureClass> classes = template.getClasses().accessClasses();

		final boolean editable = isEditable();

		for (GenericCreatureClass creatureClass : classes) {
			final String className = creatureClass.getName();
			TabbedStackContent content = null;
			try {
				if (creatureClass.isSpellcaster()) {
					// Classes that are not spellcasters get no tab.
					content = creatureClass.getSpellcasting().buildContent_Spell(_app, _listener, editable);
				}
			} catch (Exception e) {
				LoggingManager.severe(Content_Spells.class, "Unexpected exception with " + className, e);
				content = new BasicTabbedStackContent(className, D20LF.L.labelCommon(className + " spellcasting not available"));
			}
			if (null != content) {
				addTab(tabs, content);
			}
		}

		// Added after the class tabs, so the freeform tab is always last.
		final TabbedStackContent freeformCaster = _freeForm.buildContent_Spell(_app, _listener, editable);
		addTab(tabs, freeformCaster);

		add(tabs, BorderLayout.CENTER);
	}

	/**
	 * With no commands the content fills the tab; otherwise the commands sit in a row below,
	 * spaced by 2-pixel struts placed only between them.
	 */
	private static void addTab(JTabbedPane tabs, TabbedStackContent content) {
		final JComponent area;
		final JComponent[] buildCommands = content.buildCommands();
		if (null == buildCommands) {
			area = content.accessContent();
		} else {
			final JComponent areaCommands = Box.createHorizontalBox();
			boolean first = true;
			for (final JComponent command : buildCommands) {
				if (first) {
					first = false;
				} else {
					areaCommands.add(Box.createHorizontalStrut(2));
				}
				areaCommands.add(command);
			}

			area = PanelFactory.newClearPanel(new BorderLayout(0, 2));
			area.add(content.accessContent(), BorderLayout.CENTER);
			area.add(areaCommands, BorderLayout.SOUTH);
		}

		tabs.addTab(content.getName(), area);
	}


	@Override
	public void refresh() {
		// Clears the old tabbed pane before building a new one from the current template.
		if (getComponentCount() > 0) {
			removeAll();
		}
		populate(accessCreature().getTemplate());
		// Lays out the newly added tabs, then redraws.
		validate();
		repaint();
	}

	@Override
	public void commit(AbstractCreatureInPlay template) {
		template.getTemplate().setSpellCasterLevelModifierMap(accessCreature().getTemplate().getSpellCasterLevelModifierMap());
		template.getTemplate().setFreeformCasting(_freeForm);
	}

}
