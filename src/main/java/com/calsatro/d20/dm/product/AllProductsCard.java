/*
 * Runs the publisher window's product list card: it shows every product the publisher's company
 * has on the server, merged with any locally managed blueprints, and offers actions on them. When
 * the card is built, a background job loads the category list, refreshes the cached company name,
 * fetches the company's products and their matching PaizoProduct records, and then builds the
 * table on the Swing event thread. The table rows are ProductRow pairs, and each column prefers
 * the local blueprint's value over the server copy. Other cards call back through pokeNewProduct,
 * recognizeUpdatedProduct and recoveredBlueprint to keep the table in step, and the model is saved
 * after local changes.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.FileChooserVC;
import com.calsatro.d20.common.lf.LastUpdatedCellRenderer;
import com.calsatro.d20.common.live.LiveConnectionException;
import com.calsatro.d20.common.live.content.CreatorMassGiftWRP;
import com.calsatro.d20.dm.dlc.DownloadedProduct;
import com.calsatro.d20.dm.dlc.GMLive;
import com.calsatro.d20.laf.card.MessageCard;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.d20server.communications.messages.PaizoProduct;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

final class AllProductsCard extends ProductOKCard {
	private static final Logger lg = Logger.getLogger(AllProductsCard.class);

	/**
	 * Background job that fills the card once a company is known; doLogic loads categories first
	 * so that peekKnownCategories has data before any product card can ask for it.
	 */
	private class SynchronizeProductsLogic extends AbstractBlockerControl {
		SynchronizeProductsLogic() {
			super("Synchronizing...");
		}

		@Override
		protected void doLogic() {
			loadCategories();

			final ProductPublisherWRP wrp = peekWRP();
			// transact returns false when the live session could not run the block, and the window
			// is then closed; a LiveConnectionException inside the block also shows an error and
			// closes the window.
			boolean success = wrp.transact( live -> {
				try {
					final ProductPublisherModel model = wrp.peekModel();

					verifyCompanyName(live, model);

					final List<ProductMetaData> products = ProductPublisherWRP.peekProductsForCompany(live.peekCreator(), model.getCompany());
					final Map<Integer, PaizoProduct> paizoProducts = ProductPublisherWRP.peekPaizoProducts(live.peekCreator());

					// Both server lists are fetched off the event thread, but enabling Close and
					// building the table touch Swing, so they are posted with invokeLater.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							setEnabledOK(true);
							populateTable(products, paizoProducts);
						}
					});
				} catch( LiveConnectionException e ) {
					D20LF.Dlg.showError(wrp, "Failed to synchronize with Server.", e);
					disposeWindow();
				}
			});

			if( !success )
				disposeWindow();
		}

		/**
		 * Looks up the model's company id among the creator's associated companies and, if the
		 * server name differs, renames it in the model and saves it. A match returns early, so
		 * "Company not found" is logged only when no id matched or when an exception was caught
		 * and logged first.
		 */
		private void verifyCompanyName(GMLive live, ProductPublisherModel model) {
			try {
				final CompanyHandle company = model.getCompany();
				final int id = company.getId();

				final List<CompanyDetails> companies = live.peekCreator().getAssociatedCompanies();
				for( CompanyDetails cd : companies )
					if( cd.getId() == id ) {
						final String updatedName = cd.getCompanyName();
						final String cachedName = company.getName();

						if( !cachedName.equals(updatedName) ) {
							company.setName(updatedName);
							peekWRP().saveModel();
							lg.info("Updating Company name from: "+ cachedName +" to: "+ updatedName);
						}
						return;
					}
			} catch( Exception e ) {
				lg.error("Failed to verify Company name", e);
			}
			lg.error("Company not found: "+ model.getCompany());
		}

		/**
		 * Builds the sorted category list from a newline-separated download; the HashSet drops
		 * repeated lines.
		 */
		private void loadCategories() {
			final Set<String> allCats = new HashSet<>();

			try {
				String categories = ProductPublisherWRP.downloadFile("Categories", "https://marketplace.publisher.example/categories.txt");
				StringTokenizer sToke = new StringTokenizer(categories, "\n");
				while( sToke.hasMoreTokens() ) {
					String cat = sToke.nextToken();
					allCats.add(cat);
				}
			} catch( UserVisibleException uve ) {
				D20LF.Dlg.showError(peekWRP(), uve);

				for( String cat : buildPredfinedCategories() )
					allCats.add(cat);
			}

			_categories = new Vector<String>(allCats);
			Collections.sort(_categories);
		}
	}

	private MultiSortTable _table;

	private JComponent _area;

	private ProductPublisherModel _model;

	private ProductTableModel _tableModel;

	private JButton _buttonEdit;

	private Vector<String> _categories;

	@Override
	protected JButton buildOKButton() {
		return LAF.Button.alternate(new AbstractAction("Close") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				doOK();
			}
		});
	}

	/**
	 * Returns "<company>/<name>", adding the smallest counter that no table row's file specifier
	 * already uses. For example, if "Co/Maps" and "Co/Maps1" are both taken, the loop tries Maps1,
	 * then Maps2, and returns "Co/Maps2". The comparison uses exact equals, so it is
	 * case-sensitive.
	 */
	String findUniqueSpecifier(String name) {
		String baseName = _model.getCompany().getName() +'/'+ name;

		{
			boolean found = false;
			String specifier = baseName;
			int counter = 0;
			while( !found ) {
				boolean collision = false;

				for( ProductRow row : _tableModel.accessList() )
					if( row._product.getFileSpecifier().equals(specifier) ) {
						collision = true;
						break;
					}

				if( collision ) {
					counter++;
					specifier = baseName + counter;
					lg.info("Collision, attempting specifier: "+ specifier);
				} else 
					found = true;
			}
			lg.info("Found unique specifier: "+ specifier);
			return specifier;
		}
	}

	/**
	 * Puts a newly created product at the top with an empty PaizoProduct; the list is not sorted
	 * again, so it stays first until the next sync.
	 */
	void pokeNewProduct(ProductMetaData product) {
		_tableModel.accessList().add( 0, new ProductRow(product, new PaizoProduct()) );
		_tableModel.fireTableDataChanged();
	}

	/**
	 * Replaces the row whose id matches, so the new metadata shows while the old PaizoProduct is
	 * kept. The search runs from the end and stops at the first match. The table is refreshed even
	 * when prodRow is null or no id matches.
	 */
	void recognizeUpdatedProduct(ProductRow prodRow) {
		if( null != prodRow ) {
			List<ProductRow> rows = _tableModel.accessList();
			final int id = prodRow._product.getId();
			for( int i = rows.size(); i-- > 0; ) {
				ProductRow productRow = rows.get(i);
				if( productRow._product.getId() != id )
					continue;

				lg.debug("Updated row: "+ prodRow);
				rows.set(i, new ProductRow(prodRow._product, productRow._paizoProduct) );
				break;
			}
		}
		_tableModel.fireTableDataChanged();
	}

	/**
	 * Builds the table from the synced data; a product with no PaizoProduct entry gets an empty
	 * one from the ProductRow constructor, so later code can read the field without checking for
	 * null.
	 */
	private void populateTable(List<ProductMetaData> products, Map<Integer, PaizoProduct> paizoProducts) {
		List<ProductRow> rows = new ArrayList<ProductRow>();
		for( ProductMetaData product : products )
			rows.add( new ProductRow(product, paizoProducts.get(product.getId())) );
		Collections.sort(rows, new ProductComparator());

		_tableModel = new ProductTableModel();
		_tableModel.assignList(rows);

		_table = LAF.Table.common();
		_table.setModel(_tableModel);

		// A left double-click clicks the Edit button, so it goes through the same single-selection
		// check as pressing Edit.
		_table.addMouseListener( new EliteMouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if( me.getButton() == MouseEvent.BUTTON1 )
					if( me.getClickCount() == 2 )
						_buttonEdit.doClick();
			}
		});

		// Column indices follow ProductTableModel: 0 is Live, 2 is the status shown as "Last
		// Uploaded", and 4 is Gold.
		TableColumnModel columns = _table.getColumnModel();
		columns.getColumn(0).setMaxWidth(28);
		columns.getColumn(2).setPreferredWidth(120);
		columns.getColumn(2).setMaxWidth(120);
		columns.getColumn(4).setMaxWidth(40);

		_area.add(LAF.Area.sPane(_table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));

		_area.validate();
		_area.repaint();
	}

	/**
	 * Pairs a server product with its PaizoProduct record; the constructor puts an empty record in
	 * place of null.
	 */
	public static class ProductRow {
		private final ProductMetaData _product;

		private final PaizoProduct _paizoProduct;

		ProductRow(ProductMetaData product, PaizoProduct paizoProduct) {
			_product = product;
			_paizoProduct = null != paizoProduct ? paizoProduct : new PaizoProduct(); 
		}
	}

	/**
	 * Returns the local blueprint for the row's product id, or null when the product is not
	 * managed locally; the table columns and the comparator use this null check.
	 */
	private ProductBlueprintModel blueprint(ProductRow row) {
		return _model.peekBlueprint( row._product.getId() );
	}

	/**
	 * Maps each ProductRow to the five columns; the constants must match the order of the headers
	 * in declareColumns.
	 */
	private class ProductTableModel extends AbstractTableModelBackedByList<ProductRow> {
		static final int LIVE = 0;

		static final int NAME = 1;

		static final int STATUS = 2;

		static final int CATEGORY = 3;

		static final int GOLD = 4;

		/**
		 * Any column index outside 0–4 shows "?".
		 */
		@Override
		public Object resolveValue(ProductRow row, int column) {
			final ProductMetaData product = row._product;
			final ProductBlueprintModel blueprint = blueprint(row);

			switch( column ) {
			case LIVE:
				return row._product.isPublished();
			case NAME:
				return peekName(product, blueprint);
			case STATUS:
				return peekStatus(product, blueprint);
			case CATEGORY:
				return peekCategory(product, blueprint);
			case GOLD:
				return peekPrice(product, blueprint);
			default:
				break;
			}

			return "?";
		}

		private String peekName(final ProductMetaData product, final ProductBlueprintModel blueprint) {
			return null != blueprint ? blueprint.getHandle().getName() : product.getName();
		}

		private String peekCategory(final ProductMetaData product, final ProductBlueprintModel blueprint) {
			return null != blueprint ? blueprint.getHandle().getCategory() : product.getCategory();
		}

		private int peekPrice(final ProductMetaData product, final ProductBlueprintModel blueprint) {
			return null != blueprint ? blueprint.getHandle().getPrice() : product.getPrice();
		}

		/**
		 * Shows "Remote only" when there is no blueprint, "*Local changes" when the blueprint has
		 * unsent edits, and otherwise the formatted last-upload time.
		 */
		private String peekStatus(final ProductMetaData product, final ProductBlueprintModel blueprint) {
			if( null == blueprint )
				return "Remote only";

			if( blueprint.isLocalChanges() )
				return "*Local changes";

			return LastUpdatedCellRenderer.format(blueprint.getLastUploaded());
		}

		private Long resolveLastUploaded(ProductRow row) {
			final ProductBlueprintModel product = _model.peekBlueprint( row._product.getId() );
			if( null != product )
				return product.getLastUploaded();
			return Long.valueOf(-1);
		}
		
		@Override
		public String[] declareColumns() {
			return new String[] { "Live", "Product Name", "Last Uploaded", "Category", "Gold" };
		}

		/**
		 * Declaring Boolean for the Live column makes Swing's default renderer draw a check box
		 * instead of text.
		 */
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch( columnIndex ) {
			case LIVE:
				return Boolean.class;
			default:
				return super.getColumnClass(columnIndex);
			}
		}
	}

	/**
	 * Orders locally managed products first, then by most recent upload, local changes and
	 * upload state, falling back to category and name.
	 */
	private class ProductComparator implements Comparator<ProductRow> {
		/**
		 * Blueprint values decide the order only when both rows have blueprints. For example,
		 * uploads at 200 and 100 put the 200 row first because up2 < up1 returns -1. The category
		 * and name tiebreaks use the server metadata and ignore case.
		 */
		@Override
		public int compare(ProductRow o1, ProductRow o2) {
			final ProductBlueprintModel b1 = blueprint(o1);
			final ProductBlueprintModel b2 = blueprint(o2);

			if( null == b1 && null != b2 )
				return 1;

			if( null != b1 && null == b2 )
				return -1;

			if( null != b1 && null != b2 ) {
				final long up1 = b1.getLastUploaded();
				final long up2 = b2.getLastUploaded();
				if( up2 > up1 )
					return 1;
				if( up2 < up1 )
					return -1;

				{
					final boolean local1 = b1.isLocalChanges();
					final boolean local2 = b2.isLocalChanges();

					if( local2 && !local1 )
						return 1;
					if( local1 && !local2 )
						return -1;
				}

				{
					final boolean isUp1 = b1.isUploaded();
					final boolean isUp2 = b2.isUploaded();

					if( isUp2 && !isUp1 )
						return 1;
					if( isUp1 && !isUp2 )
						return -1;
				}
			}

			int cat = o1._product.getCategory().compareToIgnoreCase(o2._product.getCategory());
			if( cat > 0 )
				return 1;
			if( cat < 0 )
				return -1;

			return o1._product.getName().compareToIgnoreCase(o2._product.getName());
		}
	}

	private JComponent buildContentConsole() {
		JComponent areaC = LAF.Area.clear( new GridLayout(1, 0, 2, 0) );

		areaC.add( LAF.Button.common(new NewAction()) );

		_buttonEdit = LAF.Button.common(new EditAction());
		areaC.add( _buttonEdit );

		areaC.add( LAF.Button.common(new GiftAction()) );
		areaC.add( LAF.Button.common(new RecoverAction()) );
		areaC.add( LAF.Button.common(new OptionsAction()) );

		return areaC;
	}

	private class NewAction extends AbstractAction {
		NewAction() {
			super("New");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			pokeCard( new NewProductCard(AllProductsCard.this) );
		}
	}

	/**
	 * Runs process only when exactly one row is selected. getSelectedModelRows gives model
	 * indices, so accessRow stays correct when the view is sorted.
	 */
	private abstract class SingleSelectionAction extends AbstractAction {
		SingleSelectionAction(String name) {
			super(name);
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			int[] selectedModelRows = _table.getSelectedModelRows();
			if( selectedModelRows.length == 1 ) {
				ProductRow row = _tableModel.accessRow( selectedModelRows[0] );
				process(row);
			} else
				D20LF.Dlg.showError(peekWRP(), "Please select exactly one Product and try again.");
		}

		protected abstract void process(ProductRow row);
	}

	private class EditAction extends SingleSelectionAction {
		EditAction() {
			super("Edit");
			putValue(Action.SHORT_DESCRIPTION, "Edits the selected Product");
		}

		@Override
		protected void process(ProductRow row) {
			final int id = row._product.getId();

			// A product without a local blueprint first needs confirmation. A blueprint built from
			// the server data is then added, the model is saved in a blocking job, and only after
			// that is the manage card opened.
			if( !_model.hasBlueprint(id) ) {
				if( !D20LF.Dlg.showConfirmation(peekWRP(), "This Product is not being managed locally by the Campaign. Any changes made will overwrite the Server copy. Are you sure?") )
					return;

				final ProductBlueprintModel blueprint = _model.addBlueprint(new ProductHandle(row._product, row._paizoProduct));

				class AddLocalBlueprintLogic extends AbstractBlockerControl {
					AddLocalBlueprintLogic() {
						super("Saving...");
					}

					@Override
					protected void doLogic() {
						peekWRP().saveModel();
						manage(blueprint);
					}
				}

				new AddLocalBlueprintLogic();
			} else
				manage( _model.peekBlueprint(id) );
		}

		private void manage(ProductBlueprintModel blueprint) {
			pokeCard( new ManageProductCard(peekWRP(), blueprint, AllProductsCard.this) );
		}
	}

	private class GiftAction extends SingleSelectionAction {
		GiftAction() {
			super("Gift");
			putValue(Action.SHORT_DESCRIPTION, "Directly assign owernship to users without charging them. Intended for testing and promotional purposes.");
		}

		@Override
		protected void process(final ProductRow row) {
			final String fileSpecifier = row._product.getFileSpecifier();

			class GiftLogic extends AbstractBlockerControl {
				@Override
				protected void doLogic() {
					final ProductPublisherWRP wrp = peekWRP();
					wrp.transact( live -> {
						try {
							final DLCCreatorServices creator = live.peekCreator();
							SwingSafe.runWait( new SafeRunnable("giftz") {
								@Override
								protected void safeRun() {
									new CreatorMassGiftWRP(fileSpecifier, creator).showDialog(peekBlocker());
								}
							});
						} catch( Exception e ) {
							D20LF.Dlg.showError(peekBlocker(), "Failed to gift", e);
						}
					});
				}
			}
			new GiftLogic();
		}
	}

	private class RecoverAction extends SingleSelectionAction {
		RecoverAction() {
			super("Recover");
			putValue(Action.SHORT_DESCRIPTION, "Recover the original Product assets uploaded to the Marketplace.");
		}

		@Override
		protected void process(ProductRow row) {
			if( D20LF.Dlg.showConfirmation(_area, "This will OVERWRITE any local data for "+ row._product.getName()) )
				pokeCard( new RecoverProductCard(AllProductsCard.this, row._product, row._paizoProduct) );
		}
	}

	private class OptionsAction extends AbstractAction {
		OptionsAction() {
			super("Options");
		}

		/**
		 * Changes are applied to the model and saved only when the options dialog was not
		 * cancelled.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			final ProductPublisherWRP wrp = peekWRP();
			PublisherOptionsWRP optionsWRP = new PublisherOptionsWRP(wrp);
			optionsWRP.showDialog(peekWRP());

			if( !optionsWRP.isCancelled() ) {
				optionsWRP.apply(_model);

				class SaveModelLogic extends AbstractBlockerControl {
					SaveModelLogic() {
						super("Saving...");
					}

					@Override
					protected void doLogic() {
						wrp.saveModel();
					}
				}
				new SaveModelLogic();
			}
		}
	}

	@Override
	protected JComponent buildCenterContent() {
		final ProductPublisherWRP wrp = peekWRP();

		_model = wrp.peekModel();
		if( _model.hasCompany() ) {
			setEnabledOK(false);
			wrp.pokeTitleSuffix("- "+ _model.getCompany().getName());
			new SynchronizeProductsLogic();
		} else {
			setEnabledOK(true);
			pokeCard( new MessageCard<ProductPublisherWRP>("Unexpected lack of Publisher. Please contact Support.") );
		}

		_area = LAF.Area.clear(0, 2);
		_area.setBorder( D20LF.Brdr.padded(2) );
		_area.add(buildContentConsole(), BorderLayout.NORTH);

		return _area;
	}

	boolean hasProductByName(String name) {
		return hasProductByName(name, -1);
	}

	/**
	 * Matches the exact, case-sensitive name, taking the blueprint's name when the product is
	 * managed locally and the server name otherwise. The row whose id equals exemptId is ignored,
	 * so an edited product does not collide with itself; the one-argument form passes -1.
	 */
	boolean hasProductByName(String name, int exemptId) {
		for( ProductRow row : _tableModel.accessList() ) {
			final int id = row._product.getId();
			final String existingName;
			if( _model.hasBlueprint( id ) )
				existingName = _model.peekBlueprint( id ).getHandle().getName();
			else 
				existingName = row._product.getName();

			if( existingName.equals(name) )
				if( row._product.getId() != exemptId )
					return true;
		}

		return false;
	}

	static class ExistingProductByNameException extends UserVisibleException {
		ExistingProductByNameException() {
			super("There is already a product by this Name. Please choose a different one.");
		}
	}

	private static String[] buildPredfinedCategories() {
		final String[] cats = { 
				"Overhead Tokens", "D&D 3.5 Supplement", "Fantasy Maps", "D&D 3.5 Module", "D&D 3.5 Mini", "Rules", "Standard Tokens", "Overhead Tokens", 
				"Map Tile Sets", "Pathfinder Adventure Path", "Ship Tile Sets", 
				"Pathfinder Supplement", "Pathfinder Adventure",
				"Core Books", "D&D 3.5 Module", "Pathfinder Module"
		};
		return cats;
	}

	Vector<String> peekKnownCategories() {
		return _categories;
	}

	/**
	 * Rejects empty text by focusing the given component and throwing a user-visible message built
	 * from the field name.
	 */
	static String acquire(String name, String txt, JComponent comp) throws UserVisibleException {
		if( txt.isEmpty() ) {
			comp.requestFocus();
			throw new UserVisibleException("Please enter the "+ name +" for this Product.");
		}

		return txt;
	}

	/**
	 * The text field's value is trimmed first, so input made only of spaces counts as empty.
	 */
	static String acquire(String name, JTextField textfield) throws UserVisibleException {
		String value = textfield.getText().trim();
		return acquire(name, value, textfield);
	}

	/**
	 * When the file is not required, the raw filename is returned without the empty or existence
	 * checks. Otherwise it must be non-empty and name an existing regular file, or focus moves to
	 * the text field and a user-visible error is thrown.
	 */
	static String acquire(String name, FileChooserVC vc, boolean require) throws UserVisibleException {
		final String value = vc.peekFilename();

		if( !require )
			return value;

		final String filename = acquire("path to the "+ name +" file", value, vc.peekTextField());

		if( !new File(filename).isFile() ) {
			vc.peekTextField().requestFocus();
			throw new UserVisibleException("Unable to access the "+ name +" file: "+ filename);
		}

		return filename;
	}

	@Override
	protected void recognizeOK() {
		disposeWindow();
	}

	/**
	 * Registers the recovered blueprint under its product id and refreshes the row it belongs to,
	 * all on the event thread with runWait. Rows are matched by passing each row's id through
	 * DownloadedProduct.peekID. The window is brought to the front, and the model is saved after
	 * the Swing work has finished.
	 */
	void recoveredBlueprint(final ProductBlueprintModel blueprint) {
		final ProductPublisherWRP wrp = peekWRP();
		
		SwingSafe.runWait(new SafeRunnable("recoveredBlueprint") {
			@Override
			protected void safeRun() {
				Integer productID = blueprint.peekProductID();
				_model.getBlueprints().put(productID, blueprint);
				List<ProductRow> items = _tableModel.accessList();
				boolean found = false;
				for(int i = items.size(); i-->0;) {
					final ProductRow row = items.get(i);
					if( productID.equals(DownloadedProduct.peekID(row._product.getId())) ) {
						lg.debug("Found on row: "+ i);
						_tableModel.fireTableRowsUpdated(i, i);
						found = true;
						break;
					}
				}
				if( !found ) {
					lg.error("Failed to find row for productID: "+ productID);
				}
				wrp.peekWindow().ifPresent( window -> {
					lg.debug("ToFront");
					window.toFront();
				});
			}
		});
		wrp.saveModel();
	}
}
