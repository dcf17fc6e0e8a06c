/*
 * Shows one category at a time, chosen from a combo listing every category path, and keeps edits
 * in a private map of header copies so the model changes only on commit. Switching category first
 * stores the visible image and text into the map through keepEdits. It then loads the new
 * category's values into a fresh image upload control and the text area. commit stores the visible
 * fields once more and then replaces the model's headers with the copies that are not empty.
 */
package com.calsatro.d20.common.live.content.manage;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerView;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextArea;

/**
 * Edits the header (image and text) of one category at a time. Edits are kept per category until
 * commit writes them into the model.
 */
final class CategoryHeadersArea extends JComponent {
	private static final long serialVersionUID = 1L;

	private final BlockerView _blocker;
	private final Map<String, CategoryHeaderModel> _headers = new HashMap<>();
	private final JComboBox<String> _comboCategory;
	private final JComponent _areaImage;
	private final JTextArea _text;

	private String _category;
	private ImageURLWithUploadVC _image;

	CategoryHeadersArea(MarketplaceModel model, BlockerView blocker) {
		_blocker = blocker;
		// Copies are made so that editing here does not change the model's headers before commit.
		for (CategoryHeaderModel header : model.getCategoryHeaders().values()) {
			CategoryHeaderModel copy = new CategoryHeaderModel(header.getName());
			copy.setImage(header.getImage());
			copy.setText(header.getText());
			_headers.put(copy.getName(), copy);
		}

		Vector<String> categories = CategoryTree.flatten(model.getCategories());
		_comboCategory = D20LF.Spcl.combo(categories);
		_areaImage = LAF.Area.clear();
		_text = LAF.Text.area();
		_text.setRows(3);

		// Every combo selection calls show, which ignores re-selecting the category already shown.
		_comboCategory.addActionListener(ae -> show((String) _comboCategory.getSelectedItem()));

		String[] labels = { "Category", "Image", "Text" };
		JComponent[] contents = { _comboCategory, _areaImage, LAF.Area.sPane(_text) };

		setBorder(D20LF.Brdr.titled("Category Headers"));
		setLayout(new BorderLayout());
		add(D20LF.Pnl.labeled(labels, contents), BorderLayout.CENTER);

		// Without this first show, _category and _image stay null until the user picks a category.
		// With no categories at all they stay null, and keepEdits then does nothing.
		if (!categories.isEmpty())
			show(categories.get(0));
	}

	private void keepEdits() {
		// The return covers the state before any category is shown, so _image is never read while
		// null.
		if (null == _category)
			return;
		CategoryHeaderModel header = _headers.get(_category);
		// A category that had no stored header gets a new one the first time it is left or
		// committed, even if it was left blank.
		if (null == header) {
			header = new CategoryHeaderModel(_category);
			_headers.put(_category, header);
		}
		header.setImage(_image.peekText().getText().trim());
		header.setText(_text.getText().trim());
	}

	private void show(String category) {
		if (null == category || category.equals(_category))
			return;
		keepEdits();
		_category = category;

		CategoryHeaderModel header = _headers.get(category);
		// A new control is made on each switch because its upload name comes from the category.
		// Runs of non-alphanumeric characters become "_", so "Maps|Dungeon Tiles" gives
		// "Maps_Dungeon_Tiles".
		_image = new ImageURLWithUploadVC(new ImageURLWithUploadVC.TrivalProvider(_blocker, "headers", category.replaceAll("[^A-Za-z0-9]+", "_")));
		_image.peekText().setText(null != header ? header.getImage() : "");
		_text.setText(null != header ? header.getText() : "");

		// The previous category's image control is removed before the new one is added, so only
		// one is shown.
		_areaImage.removeAll();
		_areaImage.add(_image.getView(), BorderLayout.CENTER);
		_areaImage.revalidate();
		_areaImage.repaint();
	}

	/**
	 * Headers left without image and text are dropped.
	 */
	void commit(MarketplaceModel model) {
		keepEdits();
		Map<String, CategoryHeaderModel> target = model.getCategoryHeaders();
		target.clear();
		// Copies from the model for categories no longer in the combo are kept in the map, so they
		// survive commit unless they are empty.
		for (CategoryHeaderModel header : _headers.values())
			if (!header.isEmpty())
				target.put(header.getName(), header);
	}
}
