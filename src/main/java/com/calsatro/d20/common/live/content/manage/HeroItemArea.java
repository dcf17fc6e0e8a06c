/*
 * Shows the four showcase fields of a HeroItemModel for editing and writes them back on commit.
 * The constructor fills the widgets from the model once. commit later reads the widgets back into
 * a model. Changes made to the model in between are not shown until a new area is built.
 */
package com.calsatro.d20.common.live.content.manage;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Edits the home page showcase.
 */
final class HeroItemArea extends JComponent {
	private static final long serialVersionUID = 1L;

	private final ImageURLWithUploadVC _image;
	private final JTextField _link, _title;
	private final JTextArea _text;

	HeroItemArea(HeroItemModel model, ImageURLWithUploadVC.Provider provider) {
		_image = new ImageURLWithUploadVC(provider);
		_image.peekText().setText(model.getImage());
		_link = D20LF.T.field(model.getLink(), UpdateMarketplaceArea.FF);
		_title = D20LF.T.field(model.getTitle(), UpdateMarketplaceArea.FF);
		_text = LAF.Text.area();
		_text.setText(model.getText());
		_text.setRows(3);

		String[] labels = { "Image", "Link", "Title", "Text" };
		// Labels and contents are paired by position, so the two arrays must keep the same length
		// and order.
		JComponent[] contents = { _image.getView(), _link, _title, LAF.Area.sPane(_text) };

		setLayout(new BorderLayout());
		add(D20LF.Pnl.labeled(labels, contents), BorderLayout.CENTER);
	}

	/**
	 * Writes the edits into the model; image, link and title are required.
	 */
	void commit(HeroItemModel model) throws UserVisibleException {
		// All three required values are read before any setter runs. If acquire rejects one of
		// them, the model keeps its old image, link and title.
		String image = UpdateMarketplaceArea.acquire(_image.peekText(), "the Showcase Image");
		String link = UpdateMarketplaceArea.acquire(_link, "the Showcase Link");
		String title = UpdateMarketplaceArea.acquire(_title, "the Showcase Title");
		model.setImage(image);
		model.setLink(link);
		model.setTitle(title);
		model.setText(UpdateMarketplaceArea.acquire(_text, "the Showcase Text", false));
	}
}
