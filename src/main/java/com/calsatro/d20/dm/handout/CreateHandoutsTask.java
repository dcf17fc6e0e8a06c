/*
 * Adds a batch of handout templates to the DM's stored handouts in a task that blocks the given
 * view while it runs. For each template it first renames it to a name not yet used within its
 * module. It then stores a reference, refreshes the handout library table, and opens the handout's
 * gump on the tabletop through SwingSafe.runWait, reusing a gump that is already open. If no
 * unique name can be found, an error dialog is shown over the blocked view.
 */
package com.calsatro.d20.dm.handout;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.handout.HandoutGump;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.handout.Console_HandoutLibrary;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGump;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.List;

public class CreateHandoutsTask extends BlockerControl {

	private final DM _dm;
	private final List<HandoutTemplate> _templates;
	private final BlockerView _blockable;

	public CreateHandoutsTask(DM DM, List<HandoutTemplate> templates,BlockerView blockable) {
		super("CreateHandoutTask", "Creating...", blockable, false);

		_dm = DM;
		_templates = templates;
		_blockable = blockable;
		
		// Called last, after every field is set, because work() reads _dm, _templates and
		// _blockable.
		startThread();
	}
	
	@Override
	protected void work() {
		try {
			D20LF.throwIfEventThread();

			for (HandoutTemplate template : _templates) {
				// This changes the caller's template before it is wrapped, so the stored reference
				// carries the unique name.
				template.setName(findUniqueName(template));

				final StoredHandoutReference reference = new StoredHandoutReference(template);
				_dm.addStoredHandout(reference);

				Console_HandoutLibrary handoutLibrary = _dm.accessMenu().accessLibrary().accessConsole(Console_HandoutLibrary.class);
				handoutLibrary.updateTable();
				handoutLibrary.scrollToTopOfTable();

				SwingSafe.runWait(new SafeRunnable("Console_HandoutLibrary.addDMHandout") {

					@Override
					public void safeRun() {
						HandoutIdentifier handoutId = new HandoutIdentifier(reference);
						TabletopAndGumpView tabletop = _dm.accessTabletop();
						// Looks for a gump already open for this handout so that a second one is
						// not created.
						TabletopGump existingGump = tabletop.retrieveGump(new HandoutGump.Fido(handoutId));
						if (null == existingGump)
							tabletop.demandGump(new HandoutGump(_dm, handoutId));
						else
							tabletop.demandGump(existingGump);
					}

				});
			}

		}catch(UserVisibleException uve){
			// The catch is outside the loop, so one failure skips the remaining templates, while
			// those already processed stay stored.
			D20LF.Dlg.showError(_blockable,uve);
		}

	}

	private String findUniqueName(HandoutTemplate template) throws UserVisibleException {
		final String name = template.getName();
		String workingName = name;
		final String module = template.getModule();
		List<StoredHandoutReference> handouts = _dm.accessStoredHandouts();

		int tries = 0;

		// tries++ compares before it increments, so at most 100 names are checked: for "Map",
		// first "Map", then "Map (1)" and so on up to "Map (99)", and the method throws if all of
		// them are taken.
		while (tries++ < 100) {
			boolean available = true;
			for (StoredHandoutReference reference : handouts) {
				// A clash needs both the name and the module to match, so the same name in another
				// module is allowed.
				if (reference.getName().equals(workingName) && reference.getModule().equals(module)) {
					available = false;
					break;
				}
			}

			if (available)
				return workingName;

			else
				workingName = name + " (" + Integer.toString(tries) + ")";
		}

		throw new UserVisibleException("Gave up trying to find unique name");
	}

}
