/*
 * Master side of a master/detail marketplace view. It loads the product list and owned product ids
 * from the wrapper, builds one summary area per product, lays them out with the current
 * visualizer, and shows the selected product in the slave view. refresh(BlockerView) reloads the
 * data and rebuilds the areas, then calls the private refresh(), which only re-lays out the
 * existing areas and reselects. Selection is kept as an index into the catalog, and ownership is a
 * set of ids shared with every summary area and replaced from the wrapper on each reload.
 */
package com.calsatro.d20.common.live.market;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

final class MarketMasterView extends JComponent {
	private final ContentMarketplaceWRP _wrp;
	private final MarketSlaveView _slave;

	private final List<ProductSummaryArea> _catalog;
	private final ProductOwnership _owned;
	private final JComponent _area;
	private MasterViewVisualizer _visualizer;

	/**
	 * A HashSet of product ids that also answers the Ownership check, so one object serves both
	 * the summary areas and select.
	 */
	private static class ProductOwnership extends HashSet<Integer> implements Ownership {
		@Override
		public boolean isOwned(ProductMetaData product) {
			return contains(product.getId());
		}
	}


	MarketMasterView(ContentMarketplaceWRP wrp, MarketSlaveView slave) {
		_wrp = wrp;
		_slave = slave;
		_catalog = new ArrayList<ProductSummaryArea>();
		_owned = new ProductOwnership();

		_visualizer = new MasterViewVisualizer_HorizontalGallery();

		_area = PanelFactory.newClearPanel();

		setLayout(new BorderLayout());
		add(_area);
	}

	public void assignVisualizer(MasterViewVisualizer visualizer) {
		// A change in compactness goes through refresh(null), which rebuilds the summary areas;
		// otherwise the existing areas are only re-laid out.
		boolean compactChanged = _visualizer.compact() != visualizer.compact();
		_visualizer = visualizer;
		if (compactChanged)
			refresh(null);
		else
			refresh();
	}


	/**
	 * Index into _catalog of the selected product; refresh falls back to 0 when it is out of
	 * range, e.g. index 5 after the list shrinks to 3 items.
	 */
	private int _selectedIndex = 0;

	private void refresh() {
		// Clearing first keeps exactly one visualizer component in the area.
		_area.removeAll();

		_area.add(_visualizer.buildVisualizer(_catalog));

		validate();
		repaint();

		// An empty catalog clears the slave instead of selecting anything.
		if (!_catalog.isEmpty()) {
			if (_selectedIndex >= _catalog.size())
				_selectedIndex = 0;

			ProductSummaryArea productArea = _catalog.get(_selectedIndex);
			select(productArea);
		} else
			_slave.showNothing();
	}

	private void select(ProductSummaryArea productArea) {
		// Reads the current id set, so an id added by markOwned shows up on the next selection.
		boolean owned = _owned.contains(productArea.product.getId());
		_slave.show(productArea, owned);
	}

	void markOwned(int productID) {
		_owned.add(productID);
	}

	void refresh(BlockerView blocker) {
		try {
			List<ProductMetaData> productsForCategory = _wrp.getProductsForCategory();
			LoggingManager.info(MarketMasterView.class, "Retrieved products: " + ObjectLibrary.formatList(productsForCategory, "\n"));

			// Owned ids are replaced, not merged, so ids added through markOwned since the last
			// reload are kept only if the wrapper reports them.
			_owned.clear();
			_owned.addAll(_wrp.peekOwnedProductIds());

			_catalog.clear();
			for (ProductMetaData product : productsForCategory) {
				class Provider implements SelectProductActionProvider {

					@Override
					public Action buildSelectProductAction(final ProductSummaryArea productArea, final Ownership owner) {
						class SelectProductAction extends AbstractAction {
							@Override
							public void actionPerformed(ActionEvent ae) {
								_slave.show(productArea, owner.isOwned(productArea.product));
								// indexOf searches the current catalog; if the area is not found,
								// the problem is logged and the selection resets to 0.
								_selectedIndex = _catalog.indexOf(productArea);
								if (_selectedIndex == -1) {
									LoggingManager.severe(MarketMasterView.class, "Product not in catalog: " + productArea.product);
									_selectedIndex = 0;
								}
							}
						}
						;
						return new SelectProductAction();
					}

				}
				;
				// The compact flag is read once here. assignVisualizer rebuilds these areas when the
				// compact setting changes.
				_catalog.add(new ProductSummaryArea(product, _owned, _visualizer.compact(), new Provider()));
			}

			refresh();
		} catch (Exception e) {
			// Any failure while reloading is logged, reported in a dialog, and the marketplace
			// window is closed.
			LoggingManager.severe(MarketMasterView.class, "Failed to refresh", e);
			D20LF.Dlg.showError(this, "Closing Markeplace due to an unexpected exception, please see log.");
			_wrp.disposeWindow();
		}
	}


}
