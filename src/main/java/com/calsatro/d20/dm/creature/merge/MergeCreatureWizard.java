/*
 * Merges one creature template into a creature already in play, either through interactive wizard
 * pages or directly through automerge. The constructor records the target, an optional incoming
 * template and an auto flag. When auto is false it sets up a modal, resizable dialog and builds
 * its content, and the first page depends on whether an incoming template was given. Pages read
 * working copies through the peek methods and record choices through the poke methods: the source
 * reference, the result template and the kill flag. commitWizard copies the stored result onto the
 * live creature on the Swing event thread and, if kill was set, deletes the stored source creature
 * and refreshes the creature library console.
 */
package com.calsatro.d20.dm.creature.merge;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.creature.Console_CreatureLibrary;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.calsatro.d20.dm.creature.merge.data.AutomergeDataContainer;
import com.calsatro.d20.dm.creature.merge.data.CatalogOfMergeables;
import com.calsatro.d20.dm.creature.merge.data.MergeOp;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.d20.laf.wizard.WizardWRP;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Dimension;
import java.util.Collections;
import java.util.Optional;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public final class MergeCreatureWizard extends WizardWRP {
	private static final Logger lg = Logger.getLogger(MergeCreatureWizard.class);

	final DM _dm;
	final CreatureInPlay _targetCreature;
	/**
	 * When present, this template is the merge source and no stored reference is consulted;
	 * otherwise the user chooses a source on ChooseMergeSourcePage.
	 */
	private final Optional<CreatureTemplate> _incomingTemplate;
	/**
	 * Stays null until pokeSourceCreature is called; whether it is set decides between Merge and
	 * Overwrite in automerge.
	 */
	private StoredCreatureTemplateReference _sourceCreatureReference;
	private CreatureTemplate _resultTemplate;
	/**
	 * When true, commitWizard deletes the stored source creature after queuing the merge.
	 */
	private boolean _kill;

	public MergeCreatureWizard(DM dm, CreatureInPlay targetCreature, Optional<CreatureTemplate> incomingTemplate, final boolean auto) {
		_dm = dm;
		_targetCreature = targetCreature;
		_incomingTemplate = incomingTemplate;
		_sourceCreatureReference = null;
		_resultTemplate = null;

		_kill = false;

        // In auto mode no dialog content is built and no page is created.
        if(!auto) {
            setResizable(true);
            setHovering(true);
            setModal(true);

            setPreferredSize(new Dimension(600, 500));

            establishContent();
        }
	}

	@Override
	protected WizardPage buildFirstPage(){
		if (_incomingTemplate.isPresent())
			return new GuideMergePage(this);
		else
			return new ChooseMergeSourcePage(this);
	}

	CreatureTemplate peekTargetTemplate() {
		// A deep copy made by serialization lets pages change the preview without touching the
		// live creature; transient fields are not serialized, so their references are restored
		// from the DM afterwards.
		CreatureTemplate clone = (CreatureTemplate)ObjectLibrary.deepCloneUsingSerialization(_targetCreature.getTemplate());
		clone.restoreTransientReferences(_dm);
		return clone;
	}

	CreatureTemplate peekSourceTemplate() throws UserVisibleException{
		// The incoming template is returned as is, not cloned, unlike the stored source.
		if (_incomingTemplate.isPresent()) return _incomingTemplate.get();
		try {
			CreatureTemplate sourceTemplate = _sourceCreatureReference.accessObject();
			CreatureTemplate clone = (CreatureTemplate)ObjectLibrary.deepCloneUsingSerialization(sourceTemplate);
			clone.restoreTransientReferences(_dm);
			return clone;
		} catch (Exception e) {
			throw new UserVisibleException("Failed to access Source Creature Template", e);
		}

	}

	boolean hasSourceCreatureReference() {
		return null != _sourceCreatureReference;
	}

	void pokeSourceCreature(StoredCreatureTemplateReference sourceCreature) {
		_sourceCreatureReference = sourceCreature;
	}

	CreatureTemplate peekResultTemplate() {
		return _resultTemplate;
	}

	void pokeResultTemplate(CreatureTemplate mergedTemplate) {
		_resultTemplate = mergedTemplate;
	}

	void pokeKill(boolean kill) {
		_kill = kill;
	}

	public void automerge() throws UserVisibleException {

    	// Both copies are taken on the calling thread, so a failure to load the source reaches the
    	// caller. The merge itself runs later on the event thread, so peekResultTemplate called
    	// right after this may still return null.
    	CreatureTemplate sourceTemplate = peekSourceTemplate();
    	CreatureTemplate targetTemplate = peekTargetTemplate();

    	SwingUtilities.invokeLater(()->{
			boolean odd;
			try {
				// Merge is used only when a stored source was chosen; with only an incoming
				// template, each section is overwritten.
				MergeOp op = hasSourceCreatureReference() ? MergeOp.Merge : MergeOp.Overwrite;

				// Establish result
				CreatureTemplate _result = new CreatureTemplate();
				// The result starts as a copy of the target, so any section a container does not
				// change keeps the target's values.
				_result.mimic(targetTemplate, _dm.accessBinder_CreatureClass());

				Object[] datas = CatalogOfMergeables.build();
				odd = false;
				for (int i = 0; i < datas.length; i++) {
                    // Only Class entries name a mergeable section; any other entry, including
                    // null, is skipped and resets the odd toggle.
                    boolean process = null != datas[i] && datas[i] instanceof Class;
                    if (!process) {
                        odd = false;
                    } else {
                        AutomergeDataContainer container = new AutomergeDataContainer(_dm, (Class) datas[i], sourceTemplate, targetTemplate, _result
                            , op);
                        // Among consecutive containers that may be odd, every second one is made
                        // odd. Starting from false, the first is left alone and flips odd to true;
                        // the second gets makeOdd and flips it back to false.
                        if(container.mayBeOdd()) {
                            if(odd)
                                container.makeOdd();
                            odd = !odd;
                        } else {
                            odd = false;
                        }
                        container.apply(false);
                    }
                }
                pokeResultTemplate(_result);
			} catch (UserVisibleException uve) {
				String msg = "Failed to automerge";
				lg.error(msg, uve);
			}
		});
	}

	@Override
	protected String commitMsg() {
		return "Merging...";
	}

	@Override
	public void commitWizard() throws UserVisibleException, UserCancelledException {

		// The update is queued on the event thread, so the kill step below runs before the
		// creature has been changed.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// APPLY updated template TO creature
				_targetCreature.getTemplate().mimic(_resultTemplate, _dm.accessBinder_CreatureClass());
				// Sync traits
				_targetCreature.getTemplate().refreshTraits();
				_dm.accessFeatureBehaviorLibrary().syncCreatureWithLibrary(_targetCreature.getTemplate());
				_dm.accessGameNative().notifyPopulationChanged();
				_dm.accessMapView().repaint();
				_dm.broadcastGameAndMap();
			}
		});

		if(_kill)
			try {
				// Deletes just the chosen stored source, then refreshes the library console. A
				// failure is shown in an error dialog instead of being thrown, so the queued merge
				// still goes ahead.
				_dm.accessStoredObjManager().batchDeleteAndRemove("creature", Collections.singletonList(_sourceCreatureReference));
				Console_CreatureLibrary creatureLibrary = _dm.demandLibraryConsole(Console_CreatureLibrary.class);
				creatureLibrary.refresh();
			} catch (Exception e) {
				D20LF.Dlg.showError(this, "Failed to delete Source Creature.", e);
			}
	}

	@Override
	public String getTitle() {
		return "Merge Creature Wizard";
	}

}
