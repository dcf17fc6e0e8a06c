/*
 * Wizard page that loads the source creature template and shows a three-column merge view built
 * from it and the target template. buildContent disables Next, creates the empty area and starts a
 * LoadLogic blocker, whose work fetches the source template and then builds the view on the Swing
 * event thread through invokeLater. processNext hands the view's result to the wizard and moves on
 * to CommitMergePage.
 */
package com.calsatro.d20.dm.creature.merge;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.creature.merge.data.MergeOp;
import com.calsatro.d20.dm.creature.merge.data.TriColumnMergeVC;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.lorbenix.common.control.exception.UserVisibleException;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

final class GuideMergePage extends AbstractCreatureMergeWizardPage {

	private static final Logger lg = Logger.getLogger(GuideMergePage.class);
	private final MergeCreatureWizard _wizard;

	GuideMergePage(MergeCreatureWizard wizard) {
		this._wizard = wizard;
	}

	@Override
	public WizardPage processNext() throws UserVisibleException {
		// Reads _vc, which is assigned only inside the invokeLater task; Next stays disabled until
		// that task has built the view.
		_wizard.pokeResultTemplate(_vc.peekResult());
		return new CommitMergePage(_wizard);
	}

	@Override
	public boolean isFinisher() {
		return false;
	}

	private class LoadLogic extends BlockerControl {
		LoadLogic() {
			super(LoadLogic.class, "Loading Source Template...", _wizard.blocker());
			startThread();
		}

		@Override
		protected void work() {
			try {
				final CreatureTemplate sourceTemplate = _wizard.peekSourceTemplate();
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						MergeOp op;
						boolean built = false;
						try {
							// A source creature reference selects Merge; without one, Overwrite is
							// used.
							op = _wizard.hasSourceCreatureReference() ? MergeOp.Merge : MergeOp.Overwrite;
							_vc = new TriColumnMergeVC(_wizard._dm, sourceTemplate, _wizard.peekTargetTemplate(), op);
							_area.add(_vc.buildView());
							built = true;
						} catch (UserVisibleException uve) {
							String msg = "Failed to build content";
							lg.error(msg, uve);
							_area.add(LAF.Label.common(msg));
						}

						_area.validate();
						_area.repaint();
						// Next is re-enabled only when the view was built.
						_wizard.setEnabledNext(built);
					}
				});
			} catch (UserVisibleException uve) {
				// If the source template cannot be loaded, the error is shown and the wizard steps
				// back to the previous page, so no view task is queued.
				D20LF.Dlg.showError(_wizard, uve);
				_wizard.doClickPrev();
			}
		}
	}

	private JComponent _area;
	private TriColumnMergeVC _vc;

	@Override
	protected JComponent buildContent() {
		// _area has to exist before LoadLogic starts, because the queued task adds either the view
		// or the error label to it.
		this._area = LAF.Area.clear();

		_wizard.setEnabledNext(false);
		new LoadLogic();

		return _area;
	}

}
