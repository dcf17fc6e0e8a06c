/*
 * Edits the publisher's watermark path in a dialog: the constructor fills a file chooser from the
 * publisher model's current path, pressing OK only checks the entered path, and apply writes it
 * into whichever model the caller passes, so no model changes until apply is called.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.FileChooserVC;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.io.File;

/**
 * The publisher's options: the watermark image painted over teaser images. Empty uses the default
 * watermark.
 */
final class PublisherOptionsWRP extends D20OKCancelReadyPanel {
	private static final long serialVersionUID = 1L;

	private final FileChooserVC _vcWatermark;

	PublisherOptionsWRP(ProductPublisherWRP wrp) {
		_vcWatermark = new FileChooserVC(wrp.peekDM(), PublisherOptionsWRP.class.getSimpleName());
		_vcWatermark.pokeFilename(wrp.peekModel().getWatermarkPath());

		setBorder(D20LF.Brdr.padded(8));
		setLayout(new BorderLayout(0, 4));
		add(LAF.Label.common("Leave empty to use the default watermark."), BorderLayout.NORTH);
		add(D20LF.Pnl.labeled("Watermark ", LAF.Area.withHelp(_vcWatermark.buildView(), "The image painted over the Teaser Images of your Products.")), BorderLayout.CENTER);
	}

	@Override
	public String getTitle() {
		return "Publisher Options";
	}

	@Override
	protected void recognizePressedOK() throws Exception {
		String path = _vcWatermark.peekFilename();
		// An empty path passes, meaning the default; a non-empty one must name an existing regular
		// file, so a directory or a missing file raises the error.
		if (!path.isEmpty() && !new File(path).isFile())
			throw new UserVisibleException("Unable to access the watermark file: " + path);
	}

	void apply(ProductPublisherModel model) {
		// No check is repeated here; the path is taken exactly as the chooser holds it.
		model.setWatermarkPath(_vcWatermark.peekFilename());
	}
}
