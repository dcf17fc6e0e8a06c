/*
 * Shows the name of one chosen marketplace product in a read-only text field and lets the user
 * pick another through a chooser dialog opened by the Choose action. The current pick is kept in
 * _product, and every assignment updates the field text and notifies change listeners.
 */
package com.calsatro.d20.common.live.content.manage;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

final class SelectedProductArea extends D20AbstractMVC
{
	private static final Logger lg = Logger.getLogger(SelectedProductArea.class);

	private final MarketplaceModel _model;
	private final JTextField _text;
	private MarketplaceProductModel _product;
	private final String _name;
	
	SelectedProductArea(String name, Integer id, MarketplaceModel model) {
		_name = name;
		_model = model;
		_text = LAF.Text.field();
		_text.setEditable(false);
		
		if(null != id) {
			// Products are keyed by id string, so id 42 is looked up as "42". An unknown id only
			// logs a warning and leaves the field empty.
			MarketplaceProductModel mpm = _model.getProducts().get( id.toString() );
			if(null != mpm) assignProduct(mpm);
			else lg.warn("Product not found for id: " + id);
		}
		
		Action editAction = new AbstractAction("Choose") {
			@Override
			public void actionPerformed(ActionEvent e) {
				MarketplaceProductChooserWRP wrp = new MarketplaceProductChooserWRP(_model.getProducts());
				wrp.showDialog(_text);
				// A cancelled dialog leaves the current product unchanged.
				if(!wrp.isCancelled()) { 
					assignProduct(wrp.peekSelected()); 
				}
			}
		};
		new ButtonMimicAdapter(_text, editAction);
	}
	
	void assignProduct(MarketplaceProductModel model) {
		_product = model;
		// A null product clears the text, and listeners are notified even when the product is the
		// same as before.
		_text.setText(null != model ? model.getName() : "");
		
		notifyChangeListeners();
	}
	
	MarketplaceProductModel peekProduct() {
		return _product;
	}
	
	@Override
	protected JComponent buildContent_Initial() {
		JComponent area = LAF.Area.clear(4, 0);
		
		// Without a name, no label is added and the field fills the area alone.
		if(null != _name)
			area.add(LAF.Label.common(_name), BorderLayout.WEST);
		
		area.add(_text);
		
		
		return area;
	}
}
