/*
 * Edits the model's banners as a column of rows, each pairing a product picker with an image URL
 * field that can upload. The rows are filled from the model's banners, but edits stay in the rows
 * until commit. commit builds new BannerModels from every row in display order and replaces the
 * model's banner list. Add and Remove change only the rows.
 */
package com.calsatro.d20.common.live.content.manage;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

/**
 * Edits the rotating banners: each an image and the product it leads to.
 */
final class BannersArea extends JComponent {
	private static final long serialVersionUID = 1L;

	private final MarketplaceModel _model;
	private final BlockerView _blocker;
	private final List<BannerRow> _rows = new ArrayList<>();
	private final JComponent _areaRows;
	/**
	 * Gives each image field its own upload name, banner0, banner1 and so on. It counts every row
	 * ever created, so a removed row's number is not reused: rows 0 and 1, remove 0, add gives
	 * banner2.
	 */
	private int _nextIndex = 0;

	BannersArea(MarketplaceModel model, BlockerView blocker) {
		_model = model;
		_blocker = blocker;
		_areaRows = LAF.Area.clear(new GridLayout(0, 1, 0, 4));

		for (BannerModel banner : model.getBanners())
			addRow(banner);

		setBorder(D20LF.Brdr.titled("Banners"));
		setLayout(new BorderLayout(0, 2));
		add(_areaRows, BorderLayout.CENTER);
		add(LAF.Area.Hugging.left(LAF.Button.common(new AbstractAction("Add Banner") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				addRow(new BannerModel());
			}
		})), BorderLayout.SOUTH);
	}

	private void addRow(BannerModel banner) {
		BannerRow row = new BannerRow(banner);
		_rows.add(row);
		_areaRows.add(row._view);
		// Rows can be added after the panel is on screen, so the layout must be redone and
		// repainted.
		revalidate();
		repaint();
	}

	private final class BannerRow {
		private final SelectedProductArea _product;
		private final ImageURLWithUploadVC _image;
		private final JComponent _view;

		BannerRow(BannerModel banner) {
			_product = new SelectedProductArea("Product", banner.getProductId(), _model);
			// The post-increment uses the current index for this row and then advances it for the
			// next one.
			_image = new ImageURLWithUploadVC(new ImageURLWithUploadVC.TrivalProvider(_blocker, "banners", "banner" + _nextIndex++));
			_image.peekText().setText(banner.getImage());

			_view = LAF.Area.clear(4, 0);
			JComponent areaFields = LAF.Area.clear(new GridLayout(0, 1, 0, 2));
			areaFields.add(_product.getView());
			areaFields.add(D20LF.Pnl.labeled("Image ", _image.getView()));
			_view.add(areaFields, BorderLayout.CENTER);
			_view.add(LAF.Button.miniXInWrapper(new AbstractAction("Remove") {
				@Override
				public void actionPerformed(ActionEvent ae) {
					// Removing the row from both _rows and the view keeps commit in step with what
					// is shown.
					_rows.remove(BannerRow.this);
					_areaRows.remove(_view);
					BannersArea.this.revalidate();
					BannersArea.this.repaint();
				}
			}), BorderLayout.EAST);
		}

		BannerModel acquire() throws UserVisibleException {
			BannerModel banner = new BannerModel();
			// UpdateMarketplaceArea.acquire reads the field and may throw a UserVisibleException
			// mentioning the Banner Image, which stops the whole commit.
			banner.setImage(UpdateMarketplaceArea.acquire(_image.peekText(), "the Banner Image"));
			MarketplaceProductModel product = _product.peekProduct();
			// With no product chosen the id is null, and save then leaves out the id attribute.
			banner.setProductId(null != product ? Integer.valueOf(product.getId()) : null);
			return banner;
		}
	}

	void commit(MarketplaceModel model) throws UserVisibleException {
		List<BannerModel> banners = new ArrayList<>();
		// Every row is acquired before the model is touched, so a row that throws leaves the
		// model's banners unchanged.
		for (BannerRow row : _rows)
			banners.add(row.acquire());
		model.getBanners().clear();
		model.getBanners().addAll(banners);
	}
}
