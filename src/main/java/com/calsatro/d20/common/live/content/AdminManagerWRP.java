/*
 * Hosts the admin tools in a resizable, non-modal window whose content sits inside a BlockerView.
 * Construction starts InititializeLogic on a worker thread. That worker takes the server stub from
 * the parent frame, uses it as creator and catalog services, and sets admin services only when the
 * user holds role 3. ShowContentLogic then builds the content: non-admins get a single
 * MarketplaceCreatorArea, while admins get tabs whose areas are deactivated and activated as the
 * selection moves. Child areas read services through svcCatalog, svcCreator and svcAdmin, which
 * stay unset until the worker has run.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.LiveFrameWRP;
import com.calsatro.d20.common.live.content.license.ManageLicensesArea;
import com.calsatro.d20.common.live.content.license.ManageStatsArea;
import com.calsatro.d20.common.live.content.manage.AnalyzeMarketplaceArea;
import com.calsatro.d20.common.live.content.manage.UpdateMarketplaceArea;
import com.calsatro.d20.common.live.market.MarketLAF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.CatalogServices;
import com.calsatro.d20server.communications.interfaces.DLCAdminServices;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGWindowReadyPanel;
import com.calsatro.transport2.client.BaseServerStub;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class AdminManagerWRP extends MGWindowReadyPanel {

	private static final Logger Lg = Logger.getLogger(AdminManagerWRP.class);

	private final LiveFrameWRP _parent;
	private final BlockerView _blocker;
	private BaseServerStub _stub;
	private DLCAdminServices _servicesAdmin;
	private DLCCreatorServices _servicesCreator;
	private CatalogServices _catalogServices;
	/**
	 * Area activated most recently; it is deactivated when another tab is chosen.
	 */
	private AbstractManageArea _prior = null;

	public AdminManagerWRP(LiveFrameWRP parent) {
		_parent = parent;
		_blocker = MarketLAF.Area.blocker(LAF.Area.clear());
		_blocker.setAnimated(true);
		setLayout(new BorderLayout());
		add(_blocker);
		setPreferredSize(new Dimension(800, 600));
		setModal(false);
		setResizable(true);
		setHovering(true);

		// Fields such as _stub and _isAdmin are filled in later on this worker, not by the time
		// the constructor returns.
		new InititializeLogic();
	}

	public CatalogServices svcCatalog() {
		return _catalogServices;
	}

	public DLCCreatorServices svcCreator() {
		return _servicesCreator;
	}

	/**
	 * Throws rather than returning null, so an admin-only caller fails loudly when the user lacks
	 * the role.
	 */
	public DLCAdminServices svcAdmin() {
		if (null == _servicesAdmin)
			throw new UnsupportedOperationException("calling code incorrectly believes that it's admin");

		return _servicesAdmin;
	}

	public String getTitle() {
		return LiveFrameWRP.decorateTitle("Admin Manager");
	}

	/**
	 * Written by the initialization worker; false until that worker finishes.
	 */
	private boolean _isAdmin = false;

	boolean isAdmin() {
		return _isAdmin;
	}

	public BaseServerStub peekStub() {
		return _stub;
	}

	private class InititializeLogic extends BlockerControl {

		private InititializeLogic() {
			super(InititializeLogic.class.getName(), "Initializing...", _blocker, false);
			startThread();
		}

		@Override
		protected void work() {
			try {
				_stub = _parent.accessTransport().accessServerStub();
				// One stub object serves all three service interfaces; a failed cast lands in the
				// catch below.
				_servicesCreator = (DLCCreatorServices) _stub;
				_catalogServices = (CatalogServices) _stub;
				// Role 3 decides both the admin flag and whether _servicesAdmin is set.
				_isAdmin = _parent.accessUserHomeServices().getUserAuthorizations().isAuthorizedForRole(3);
				_servicesAdmin = _isAdmin ? (DLCAdminServices) _stub : null;

				SwingSafe.runWait(new ShowContentLogic());
			} catch (Exception e) {
				if (e instanceof UserVisibleException)
					D20LF.Dlg.showError(_blocker, (UserVisibleException) e);
				else {
					String msg = "Failed to initialize";
					Lg.error(msg, e);
					D20LF.Dlg.showErrorContactSupport(_blocker, msg);
				}

				// Any initialization failure, shown or logged above, ends by closing the window.
				disposeWindow();
			}
		}

		class ShowContentLogic extends SafeRunnable {
			ShowContentLogic() {
				super(ShowContentLogic.class.getName());
			}

			@Override
			protected void safeRun() {
				try {

					// For non-admins this is the whole content; for admins it becomes the "Manage
					// Products" tab.
					JComponent area = new MarketplaceCreatorArea(AdminManagerWRP.this);

					if (isAdmin()) {
						final JTabbedPane tabs = D20LF.Spcl.tabs();

						final ManageLicensesArea firstArea = new ManageLicensesArea(AdminManagerWRP.this);

						tabs.addTab("Manage Users", firstArea);
						tabs.addTab("Analyze Marketplace", new AnalyzeMarketplaceArea(AdminManagerWRP.this));
						tabs.addTab("Update Marketplace", new UpdateMarketplaceArea(AdminManagerWRP.this));
						tabs.addTab("Manage Products", area);
						tabs.addTab("Manage Companies", new ManageCompaniesArea(AdminManagerWRP.this));
						tabs.addTab("Generate Stats", new ManageStatsArea(AdminManagerWRP.this));

						tabs.addChangeListener(new KeepAliveChangeAdapter(AdminManagerWRP.this));
						tabs.addChangeListener(new ChangeListener() {
							public void stateChanged(ChangeEvent ce) {
								// A failing deactivate is only logged so the newly selected tab
								// still gets activated.
								if (null != _prior) {
									try {
										_prior.deactivate();
									} catch (Exception e) {
										Lg.error("Failed to deactivate: " + _prior, e);
									}
								}

								AbstractManageArea area = (AbstractManageArea) tabs.getSelectedComponent();
								area.activate();
								_prior = area;
							}
						});
						// The first tab was selected when it was added, before these listeners
						// existed, so no change event will activate it; this does so explicitly.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								firstArea.activate();
								_prior = firstArea;
							}
						});

						area = tabs;
					}

					_blocker.setContent(area);
				} catch (Exception e) {
					// On failure the blocker shows this text as a plain label in place of the
					// content.
					String msg = "Failed to build content, please contact Support.";
					D20LF.Dlg.showError(_blocker, msg, e);
					_blocker.setContent(LAF.Label.common(msg));
				}
			}

		}
	}

	/**
	 * Forwards to the parent frame, which keeps the session alive.
	 */
	public void keepAlive() {
		_parent.keepAlive();
	}

	/**
	 * Example: title "Users" gives a "Users:" label stacked above content.
	 */
	static JComponent buildContent_Titled(String title, JComponent content) {
		JComponent area = LAF.Area.clear(new BorderLayout(0, 2));
		area.add(LAF.Label.common(title + ':'), BorderLayout.NORTH);
		area.add(content, BorderLayout.CENTER);
		return area;
	}
}
