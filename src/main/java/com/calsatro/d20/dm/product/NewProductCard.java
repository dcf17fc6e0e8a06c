/*
 * Collects a name, category and Gold price for a new product, checks them, creates the product on
 * the server, and then switches to that product's management card. The constructor builds the
 * input widgets; the category combo starts from the parent list card's known categories.
 * buildCenterContent lays the inputs out under two blocks of HTML instructions. recognizeOK
 * validates the inputs synchronously and then hands the server request to a blocker control. That
 * control records the returned id, adds a local blueprint, saves the model and notifies the
 * parent. Cancel returns to the parent card.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.card.AbstractCard;
import com.calsatro.d20server.communications.messages.DLCContentUploadKey;
import com.calsatro.d20server.communications.messages.PaizoProduct;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

final class NewProductCard extends ProductOKCancelCard {
	
	private static final Logger lg = Logger.getLogger(NewProductCard.class);

	/**
	 * Every widget is built here and never replaced, so later reads in recognizeOK always see the
	 * same fields the layout shows.
	 */
	NewProductCard(AllProductsCard parent) {
		_parent = parent;
		_textName = D20LF.T.field("", 14);
		_comboCategory = D20LF.Spcl.combo(parent.peekKnownCategories());
		_textPrice = D20LF.T.fieldNonNegInt("", 14);
	}
	
	/**
	 * List card this card returns to on cancel; it is also asked about duplicate names and
	 * specifiers, and it is told about the product once it exists.
	 */
	private final AllProductsCard _parent;

	private final JTextField _textName;

	private final JComboBox<String> _comboCategory;

	private final JTextField _textPrice;

	@Override
	protected JComponent buildCenterContent() {
		//build Category and Price Fields side by side, more density
		JComponent areaCategoryAndPrice = LAF.Area.clear(new BorderLayout(4,0));
		// The combo goes in the centre so it takes any spare width, while the labelled Gold field
		// keeps its natural size on the east side.
		areaCategoryAndPrice.add(
				LAF.Area.withHelp(_comboCategory, "The Category is the primary way to organize Products on the Marketplace. " +
						"Please use one of the provided Categories unless your Product is not a good fit. In this case you may type in your own Category.\n\n" +
						"If you are using a custom Category, please make sure to spell it exactly the same each time it is used."), 
				BorderLayout.CENTER);
		areaCategoryAndPrice.add(D20LF.Pnl.labeled("Gold ", LAF.Area.withHelp(_textPrice, "The Gold is the cost of the Product in the d20Pro Gold, the currency of the Marketpalace.\n\n$1 = 10 Gold so please multiply dollar based prices by ten.")), BorderLayout.EAST);

		// texts and centers are parallel arrays: entry i of texts labels entry i of centers, so
		// both must keep the same order and length.
		final String[] texts = {
				"Name",
				"Category"};
		final JComponent[] centers = {
				LAF.Area.withHelp(_textName, "The Name of the Product is the primary identifier on the Marketplace."),
				areaCategoryAndPrice};

		HTMLTooltip msg1 = new HTMLTooltip();
		msg1.bold("Congratulations, you are about to create a new Product for the D20PRO Marketplace.");
		msg1.br().br().italic("If at any point you have questions, please contact your D20PRO representative.");
		HTMLTooltip msg2 = new HTMLTooltip();
		msg2.br().br().append("First you will define the following:").olOn();
		msg2.li().bold("Name").append(" of the Product as it will be shown to Marketplace shoppers.");
		msg2.li().bold("Category").append(" which is the primary way Products are organized.");
		msg2.append(" Please choose the closest match to your Product's contents.");
		msg2.li().bold("Price").append(" in ").italic("d20Pro Gold").append(", the currency of the Marketplace.");
		msg2.br().append(" Please note that ").bold("$1 = 10 Gold").append(".");
		msg2.olOff();
		msg2.append("Then click ").bold("OK").append(" to proceed to the next step where you will further define the description of the Product and its contents.");
		msg2.append(" You are be able to modify the Name, Category, and Price later.");

		// The heading text goes above, the contact button between, and the numbered steps below.
		JComponent areaN = LAF.Area.clear(0,4);
		areaN.add(LAF.Label.common(msg1.conclude()), BorderLayout.NORTH);
		areaN.add(LAF.Area.Floating.horizontal(LAF.Button.contact(peekWRP())));
		areaN.add(LAF.Label.common(msg2.conclude()), BorderLayout.SOUTH);


		JComponent area = LAF.Area.clear();
		area.add(areaN, BorderLayout.NORTH);
		area.add(LAF.Area.Floating.vertical(D20LF.Pnl.labeled(texts, centers)));
		area.setBorder(D20LF.Brdr.padded(4));
		return area;
	}

	@Override
	protected void activate() {
		// Focus starts on Name because it is the first field and the first one validated.
		_textName.requestFocus();
	}
	
	@Override
	protected void recognizeOK() {
		// Checks run in the order Name, name rules, duplicate name, Category, Gold, so only the
		// first failure is reported. A UserVisibleException is shown as it is; any other
		// exception, such as a NumberFormatException from parseInt, gets the generic message.
		try {
			String name = AllProductsCard.acquire("Name", _textName);
			
			ManageProductCard.verifyProductName(name);

			if( _parent.hasProductByName(name) ) {
				// Focus moves back to the name before throwing so the user can correct the
				// duplicate straight away.
				_textName.requestFocus();
				throw new AllProductsCard.ExistingProductByNameException();
			}
			
			// The selected or typed category is trimmed before it is checked, so " Maps " and
			// "Maps" give the same category.
			String category = AllProductsCard.acquire("Category", _comboCategory.getSelectedItem().toString().trim(), _comboCategory);
			String priceRaw = AllProductsCard.acquire("Gold", _textPrice);
			int price = Integer.parseInt(priceRaw);

			final ProductPublisherWRP wrp = peekWRP();
			final ProductPublisherModel model = wrp.peekModel();
			String specifier = _parent.findUniqueSpecifier(name);
			// The metadata is built locally before any server call, with its company fields filled
			// from the model.
			final ProductMetaData product = model.buildProduct(name, specifier , category, price);
			
			// Declared locally so that doLogic can capture wrp, model and product from this call.
			class CreateNewProductLogic extends AbstractCard<ProductPublisherWRP>.AbstractBlockerControl {
				
				CreateNewProductLogic() {
					super("Creating...");
				}
				
				@Override
				protected void doLogic() {
					wrp.transact((live)->{
						try {
							// The server assigns the product id in its answer to the upload
							// request. The id is written back into the metadata before the handle
							// is built, so the handle and blueprint carry the server id.
							DLCContentUploadKey contentUploadKey = live.peekCreator().requestDLCFileUpload(product, false);
							int productID = contentUploadKey.getProductID();
							lg.info("Created product with id: "+productID);
							product.setId(productID);
							ProductHandle handle = new ProductHandle(product, new PaizoProduct());
							ProductBlueprintModel blueprint = model.addBlueprint(handle);
							// The model is saved only after the blueprint is added, so if the
							// server request throws, nothing new is persisted locally.
							wrp.saveModel();
							
							_parent.pokeNewProduct(product);
							// Reached only on success, so after an error the user stays on this
							// card with the inputs intact.
							NewProductCard.this.pokeCard(new ManageProductCard(wrp, blueprint, _parent));
						} catch (Exception e1) {
							D20LF.Dlg.showError(wrp, "Unable to create new Product.", e1);
						}
					});
				}
			}

			new CreateNewProductLogic();
		} catch (UserVisibleException uve) {
			D20LF.Dlg.showError(peekWRP(), uve);
		} catch (Exception e) {
			D20LF.Dlg.showError(peekWRP(), "Unable to create product.", e);
		}
	}

	@Override
	protected void recognizeCancel() {
		// Cancel discards the inputs without any server call.
		pokeCard(_parent);
	}
}
