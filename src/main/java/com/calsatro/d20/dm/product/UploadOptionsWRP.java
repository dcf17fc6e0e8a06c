/*
 * Asks which parts of an already uploaded product to send again, using two check boxes. Callers
 * read the answer through doFTP and doProduct once the dialog closes.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.GridLayout;

import javax.swing.JCheckBox;

/**
 * For a Product uploaded before: which parts to upload again.
 */
final class UploadOptionsWRP extends D20OKCancelReadyPanel {
	private static final long serialVersionUID = 1L;

	private final JCheckBox _checkFTP;
	private final JCheckBox _checkProduct;

	UploadOptionsWRP() {
		_checkFTP = D20LF.Bttn.check("Description & Images");
		// Both parts start selected, so accepting straight away uploads everything.
		_checkFTP.setSelected(true);
		_checkProduct = D20LF.Bttn.check("Product Data");
		_checkProduct.setSelected(true);

		setBorder(D20LF.Brdr.padded(8));
		setLayout(new GridLayout(0, 1, 0, 4));
		add(LAF.Label.common("Upload again:"));
		add(_checkFTP);
		add(_checkProduct);
	}

	@Override
	public String getTitle() {
		return "Upload Options";
	}

	@Override
	protected void recognizePressedOK() throws Exception {
		// OK is refused while both boxes are cleared, so at least one part must stay selected to
		// accept the dialog.
		if (!doFTP() && !doProduct())
			throw new UserVisibleException("Please choose at least one part to upload.");
	}

	boolean doFTP() {
		return _checkFTP.isSelected();
	}

	boolean doProduct() {
		return _checkProduct.isSelected();
	}
}
