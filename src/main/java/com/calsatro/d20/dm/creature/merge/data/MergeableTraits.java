/*
 * Shows a creature's traits as a vertical list of name labels above an "Add Trait" button. Traits
 * are read and written through a TraitsDK key on the template. buildContent builds the area and
 * button. updateContent keeps the given list and rebuilds the label box from it, so it must run
 * before the button is used.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.change.ChangeOfTraits;
import com.calsatro.d20.common.creature.model.Trait;
import com.calsatro.d20.common.creature.model.TraitsDK;
import com.calsatro.lf.win.MGWinUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class MergeableTraits extends MergeableData<ArrayList<Trait>>
		{

	private JPanel _area;
	private ArrayList<Trait> _traits;
	private Box _areaTraits;

	private class TraitView extends JComponent
			{
		TraitView(Trait trait) {
			this.setLayout(new BorderLayout());
			this.add(LAF.Label.common(trait.getName()));
		}
			}

	@Override
	JComponent buildContent() {
		_area = LAF.Area.clear();

		@SuppressWarnings("serial")
		class AddAction extends AbstractAction
				{
			AddAction() {
				super("Add Trait");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				Trait trait = new Trait();
				trait.setName("Hi");

				// Appends to the very list handed to the last updateContent, then reports the
				// whole list to the app as a change for this view's UIN. No labels are rebuilt
				// here.
				_traits.add(trait);

				peekApp().recognizeCreatureTemplateChange( new ChangeOfTraits(peekUIN(), _traits));
			}
				}

		_area.add( LAF.Button.alternateSmall( new AddAction() ), BorderLayout.SOUTH );

		return _area;
	}

	@Override
	void updateContent(ArrayList<Trait> data) {
		_traits = data;

		// Removes the previous box first, so repeated updates replace the list instead of stacking
		// boxes.
		if( null!=_areaTraits )
			_area.remove(_areaTraits);

		_areaTraits = Box.createVerticalBox();
		for( Trait trait:_traits ) {
			_areaTraits.add( new TraitView(trait) );
		}

		_area.add(_areaTraits);

		MGWinUtil.forceValidate(_areaTraits);
		_area.repaint();
	}

	@Override
	ArrayList<Trait> peekData(CreatureTemplate template) {
		return template.peekData(new TraitsDK());
	}

	@Override
	void pokeData(CreatureTemplate template, ArrayList<Trait> data) {
		template.pokeData(new TraitsDK(), data);
	}

		}
