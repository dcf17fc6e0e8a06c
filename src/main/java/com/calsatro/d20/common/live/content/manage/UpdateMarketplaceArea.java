/*
 * Provides an admin tab for editing and republishing marketplace data. It starts behind a blocker
 * that shows a data acquisition area. unlock receives an AcquisitionBundle and replaces that view
 * with editors for the showcase item, featured products, tags, category headers and banners, all
 * working on the bundle's model. The regenerate action commits the showcase, featured,
 * category-header and banner editors into the model; a background task then writes the config,
 * category-header and tags files and pushes them, with the bundle's product and category files, to
 * the remote Data directory. FTP credentials come from system properties or a statically cached
 * password, and a keep-alive timer runs while the tab is active.
 */
package com.calsatro.d20.common.live.content.manage;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.common.live.LoginWRP;
import com.calsatro.d20.common.live.content.AbstractManageArea;
import com.calsatro.d20.common.live.content.AdminManagerWRP;
import com.calsatro.d20.common.live.content.KeepAliveTimer;
import com.calsatro.d20.common.util.Pusher;
import com.calsatro.d20.dm.product.ProductPublisherFTPUtil;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

public final class UpdateMarketplaceArea extends AbstractManageArea
{
	static final int
			FF = 14;

	private static final Logger lg = Logger.getLogger(UpdateMarketplaceArea.class);

	static final String
			REMOTE_DIR = "Data";

	public static final String
			TAB_NAME = "Update Marketplace";

	private final AdminManagerWRP
			_wrp;

	/**
	 * Its content is swapped between the acquisition area and the editor view, and it is the
	 * parent for dialogs and progress blocking.
	 */
	final BlockerView
			_blocker;

	/**
	 * Set by unlock; the actions and the regeneration task read the model and files from it.
	 */
	private AcquisitionBundle _bundle;
	private HeroItemArea _heroItemArea;
	private FeaturedArea _featuredArea;
	private CategoryHeadersArea _categoryHeaderArea;
	private BannersArea _bannersArea;
	private KeepAliveTimer _timer;
	private TagsArea _tagsArea;

	public UpdateMarketplaceArea(AdminManagerWRP parentWRP) {
		_wrp = parentWRP;
		_blocker = D20LF.Spcl.blocker(new MarketplaceDataAcquisitionArea(this));

		setLayout(new BorderLayout());
		add(_blocker);
	}

	/**
	 * Each call rebuilds all editor areas from the given bundle's model, replacing any earlier
	 * ones.
	 */
	void unlock(AcquisitionBundle bundle) {
		_bundle = bundle;

		JComponent areaFirst = LAF.Area.clear(2, 0);
		areaFirst.add(LAF.Button.alternate(new RegenerateMarketplaceAction()));
		areaFirst.add(LAF.Button.common(new ReportCategoriesAction()), BorderLayout.EAST);

		JComponent area = LAF.Area.clear(new VerticalFlowLayout());
		area.setBorder(D20LF.Brdr.padded(2));
		area.add(areaFirst);
		_heroItemArea = new HeroItemArea(bundle._model.getHeroItem(), new ImageURLWithUploadVC.TrivalProvider(_blocker, "hero", "hero"));
		_heroItemArea.setBorder(D20LF.Brdr.titled("Home Page Showcase"));
		area.add(_heroItemArea);
		area.add(_featuredArea = new FeaturedArea(bundle._model));
		area.add(_tagsArea = new TagsArea(bundle._model));
		area.add(_categoryHeaderArea = new CategoryHeadersArea(bundle._model, _blocker));
		area.add(_bannersArea = new BannersArea(bundle._model, _blocker));

		JPanel content = LAF.Area.Hugging.top(area);
		// Mouse motion over the editors resets the keep-alive timer, which exists only between
		// activateInitial and deactivate.
		content.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				_timer.resetCounter();
			}
		});
		_blocker.setContent(LAF.Area.sPane(content, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
	}


	private class RegenerateMarketplaceAction extends AbstractAction {
		RegenerateMarketplaceAction() {
			super("Commit changes and regenerate Marketplace XML");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			if (!D20LF.Dlg.showConfirmation(_blocker, "You are about to update the Marketplace. Are you sure?"))
				return;

			// Commits run in this order. If one throws, the error is shown and later commits and
			// regeneration are skipped, while earlier commits stay in the model.
			try {
				_heroItemArea.commit(_bundle._model.getHeroItem());
				_featuredArea.commit(_bundle._model);
				_categoryHeaderArea.commit(_bundle._model);
				_bannersArea.commit(_bundle._model);

				// The constructor starts the background thread itself, so no reference is kept.
				new RegenerateMarketplaceLogic();
			} catch (UserVisibleException uve) {
				D20LF.Dlg.showError(_blocker, uve);
			}
		}
	}


	private class ReportCategoriesAction extends AbstractAction {
		ReportCategoriesAction() {
			super("List Categories");
			putValue(Action.SHORT_DESCRIPTION, "Get a flattened list of all known categories");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			final Vector<String> cats = CategoryTree.flatten(_bundle._model.getCategories());

			@SuppressWarnings("serial")
			class Dlg extends D20OKReadyPanel {
				Dlg() {
					JTextArea text = LAF.Text.area();
					text.setText(ObjectLibrary.formatCollection(cats, "\n"));
					text.setCaretPosition(0);
					text.setLineWrap(false);

					setModal(true);
					setResizable(true);
					setLayout(new BorderLayout());
					add(LAF.Area.sPane(text));

					setPreferredSize(new Dimension(300, 500));
				}

				@Override
				public String getTitle() {
					return "Known Categories";
				}
			}
			new Dlg().showDialog(UpdateMarketplaceArea.this);
		}
	}

	/**
	 * The OverrideFTPUser system property replaces the default user name "regen".
	 */
	public static String provideFTPUser() {
		String username = System.getProperty("OverrideFTPUser", "regen");
		lg.info("FTP User: " + username);
		return username;
	}

	/**
	 * Static cache of the prompted password, shared by all instances until clearFTPPass resets it.
	 */
	private static String _ftpPass = null;

	/**
	 * Lookup order is the OverrideFTPPass property, then the cached password, then a login prompt
	 * whose result is cached. The property value is never cached. If the prompt throws
	 * UserCancelledException, nothing is stored.
	 */
	public static String provideFTPPass(JComponent anchor) throws UserCancelledException {
		String pw = System.getProperty("OverrideFTPPass");
		if (null == pw) {
			if (null == _ftpPass) {
				LoginWRP wrp = new LoginWRP("Marketplace FTP Password: ") {
					@Override
					public String getTitle() {
						return "FTP Password";
					}
				};

				_ftpPass = wrp.extractPassword();
			} else
				lg.debug("Using cached FTP Password");
			return _ftpPass;
		} else {
			lg.info("Overrode FTP Password");
			return pw;
		}
	}

	public static void clearFTPPass() {
		_ftpPass = null;
	}


	private class RegenerateMarketplaceLogic extends BlockerControl {
		RegenerateMarketplaceLogic() {
			// Because startThread is called in the constructor, creating this object begins the
			// upload run.
			super(RegenerateMarketplaceLogic.class, "Please wait...", _blocker);
			setBlockDelay(0);
			startThread();
		}

		@Override
		protected void work() {
			boolean uploaded = false;
			// Each user-visible error is shown and, if the user agrees, the whole attempt is retried,
			// with all temp files regenerated. The loop ends only on success or when the user cancels.
			while (!uploaded) {
				try {
					File configFile = ProductPublisherFTPUtil.createTempFile("MarketplaceConfig");
					MarketplaceConfigFileGenerator.generateConfigFile(configFile, _bundle._model);

					File categoryHeadersFile = ProductPublisherFTPUtil.createTempFile("MarketplaceCategoryHeaders.xml");
					CategoryHeaderModel.generateCategoryHeadersFile(categoryHeadersFile, _bundle._model);

					File tagsFile = ProductPublisherFTPUtil.createTempFile("MarketplaceTags.xml");
					_bundle._model.generateTagsFile(tagsFile);

					// LinkedHashMap keeps this insertion order for the push. Keys are the remote
					// file names, so the temp file created as MarketplaceConfig is uploaded as
					// MarketplaceConfig.xml.
					Map<String, File> files = new LinkedHashMap<>();
					files.put("MarketplaceDataProduction.xml", _bundle._productDataFile);
					files.put("MarketplaceCategories.xml", _bundle._categoriesOutputFile);
					files.put("MarketplaceConfig.xml", configFile);
					files.put("MarketplaceCategoryHeaders.xml", categoryHeadersFile);
					files.put("MarketplaceTags.xml", tagsFile);
					Pusher.push(REMOTE_DIR, files, _blocker, new Stoppable());
					uploaded = true;
				} catch (UserVisibleException uve) {
					D20LF.Dlg.showError(_blocker, uve);
					if (!D20LF.Dlg.showConfirmation(_blocker, "Try again?"))
						break;
				} catch (UserCancelledException e) {
					break;
				}
			}
			// This runs on the background thread, so the UI change is posted to the event thread.
			// On success the editors are replaced by a fresh acquisition area, and data must be
			// acquired again before further edits.
			if (uploaded)
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						_blocker.setContent(new MarketplaceDataAcquisitionArea(UpdateMarketplaceArea.this));
						D20LF.Dlg.showInfo(_blocker, "Marketplace data successfully regenerated.");
					}
				});
		}
	}


	static String acquire(JTextComponent text, String name)
			throws UserVisibleException {
		return acquire(text, name, true);
	}

	/**
	 * Text is trimmed before the check, so "  " counts as empty. A blank mandatory field gets
	 * focus and the message names it, e.g. "Please enter a value for Title"; a blank optional
	 * field returns "".
	 */
	static String acquire(JTextComponent text, String name, boolean mandatory)
			throws UserVisibleException {
		String data = text.getText().trim();
		if (mandatory && data.isEmpty()) {
			text.requestFocus();
			throw new UserVisibleException("Please enter a value for " + name);
		}
		return data;
	}

	@Override
	protected void activateInitial() {
		// The timer is created and started here, bound to the parent wrapper, rather than in the
		// constructor.
		_timer = new KeepAliveTimer(_wrp, 60000, 30);
		_timer.start();
	}

	@Override
	public void deactivate() {
		// Stops the timer and drops the reference, so a later activation must create a new one.
		_timer.stop();
		_timer = null;
	}
}
