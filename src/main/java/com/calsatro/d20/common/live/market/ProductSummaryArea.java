/*
 * Builds one catalog tile from a product, showing its thumbnail, name and price or "Owned", plus
 * the publisher in the full form. A click on the tile runs the select action that the provider
 * built for it. decorate marks the tile selected or unselected and rechecks ownership each time.
 */
package com.calsatro.d20.common.live.market;

import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.border.Border;

/**
 * A product in the catalog: its thumbnail, name and price (or that it is owned). Clicking it selects
 * the product.
 */
final class ProductSummaryArea extends JComponent {
	private static final long serialVersionUID = 1L;

	private static final Border NORMAL = BorderFactory.createEmptyBorder(2, 2, 2, 2);
	private static final Border SELECTED = BorderFactory.createLineBorder(MarketLAF.Clr.D20_AMBER, 2);

	final ProductMetaData product;

	private final Ownership _owned;
	private final MarketLAF.Lbl.PriceLabel _price;

	ProductSummaryArea(ProductMetaData product, Ownership owned, boolean compact, SelectProductActionProvider provider) {
		this.product = product;
		_owned = owned;

		BalancedImageArea image = new BalancedImageArea(product.getThumbnailURL());
		// Compact tiles use 96 by 96 images, and full tiles use 160 by 160.
		image.setPreferredSize(compact ? new Dimension(96, 96) : new Dimension(160, 160));

		JTextArea title = MarketLAF.Lbl.title();
		title.setText(product.getName());
		if (compact) {
			title.setFont(MarketLAF.Fnt.normal(12));
			title.setColumns(10);
		}

		_price = new MarketLAF.Lbl.PriceLabel();
		updatePrice();

		JComponent areaText = PanelFactory.newClearPanel(new BorderLayout());
		areaText.add(title, BorderLayout.CENTER);
		areaText.add(_price, BorderLayout.SOUTH);
		if (!compact) {
			JLabel publisher = MarketLAF.Lbl.publisher();
			publisher.setText(product.getPublisher());
			areaText.add(publisher, BorderLayout.NORTH);
		}

		setLayout(new BorderLayout(2, 2));
		add(image, BorderLayout.NORTH);
		add(areaText, BorderLayout.CENTER);
		setBorder(NORMAL);
		setToolTipText(product.getName());
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		// The action is built once per tile and reused for every click.
		final Action select = provider.buildSelectProductAction(this, owned);
		MouseAdapter clicker = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				select.actionPerformed(new ActionEvent(ProductSummaryArea.this, ActionEvent.ACTION_PERFORMED, "select"));
			}
		};
		// A click on the image or the title is delivered to that child rather than to this tile,
		// so the same listener is added to each of them.
		addMouseListener(clicker);
		image.addMouseListener(clicker);
		title.addMouseListener(clicker);
	}

	private void updatePrice() {
		// Ownership is asked again on every call, so a product bought after the tile was built
		// shows "Owned" after the next decorate.
		boolean owned = _owned.isOwned(product);
		_price.setText(owned ? "Owned" : Integer.toString(product.getPrice()));
		_price.setAvailable(!owned);
	}

	/**
	 * Marks the area as the selected one, and refreshes its ownership.
	 */
	void decorate(boolean selected) {
		updatePrice();
		setBorder(selected ? SELECTED : NORMAL);
		// A translucent white tint marks the selection. Setting null lets the background follow
		// the parent again.
		setBackground(selected ? new Color(255, 255, 255, 40) : null);
		repaint();
	}
}
