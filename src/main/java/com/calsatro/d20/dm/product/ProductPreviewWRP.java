/*
 * Shows a window that previews a product's marketplace page. A background blocker task downloads
 * an HTML template, builds the product's description package and fills the template's placeholder
 * comments. It then shows the result in a JavaFX WebView embedded in Swing. _packageLock and
 * _windowClosed coordinate that task with the window's close handler, so the package is disposed
 * whether the window closes before or after the package is created. A failure or cancel during
 * preparation closes the window, with an error dialog for failures.
 */
package com.calsatro.d20.dm.product;

import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.HTMLBuilder;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

final class ProductPreviewWRP extends D20OKReadyPanel {

	private static final String TEMPLATE_URL = "https://marketplace.vendor.example/productPreviewTemplate.html";

	private static final Logger lg = Logger.getLogger(ProductPreviewWRP.class);

	private final ProductPublisherWRP _wrp;
	private final ProductBlueprintModel _blueprint;

	private final BlockerView _blocker;

	/**
	 * Stored by InitLogic and taken by the close handler; both do this under _packageLock together
	 * with _windowClosed.
	 */
	private DescriptionPackage _descPackage;

	private final Object _packageLock = new Object();
	private boolean _windowClosed;

	ProductPreviewWRP(ProductPublisherWRP wrp, ProductBlueprintModel blueprint) {
		_wrp = wrp;
		_blueprint = blueprint;

		setPreferredSize(new Dimension(780, 580));
		setResizable(true);

		JComponent area = LAF.Area.clear();
		_blocker = LAF.Area.blocker(area);

		setLayout(new BorderLayout());
		add(_blocker);

		_descPackage = null;

		// Preparation starts at once; InitLogic's constructor launches its own thread.
		new InitLogic();
	}

	@Override
	protected void recognizeWindowClosed(WindowEvent we) {
		DescriptionPackage pkg;
		// The flag is set and the package read in one block. If the worker has not stored its
		// package yet, it will see the flag and dispose the package itself. Otherwise the package
		// is taken here and disposed outside the lock.
		synchronized (_packageLock) {
			_windowClosed = true;
			pkg = _descPackage;
		}
		if (null != pkg)
			pkg.dispose();
	}

	private class InitLogic extends BlockerControl {

		InitLogic() {
			super(InitLogic.class, "Preparing preview...", _blocker);
			startThread();
		}

		@Override
		protected void work() {
			// The stopper is tied to the blocker's cancel button and passed into create; a cancel
			// ends the task through DeathSignaledException.
			Stoppable stopper = new Stoppable();

			LAF.Button.introduceCancel(_blocker, stopper);

			try {
				// The template is fetched before the package exists, so a download failure leaves
				// nothing to dispose.
				final String template = loadTemplate();

				DescriptionPackage pkg = new DescriptionPackage(_wrp);
				synchronized (_packageLock) {
					if (_windowClosed) {
						pkg.dispose();
						return;
					}
					_descPackage = pkg;
				}
				// create runs outside the lock, so the close handler never waits on it.
				pkg.create(_blueprint, true, _blocker, stopper);

				final String html = populateHTML(template, _descPackage.peekDescFile());
				lg.debug("HTML:\n" + html);

				// The Swing content is swapped on the Swing thread and waited for. The WebView
				// must be built on the JavaFX thread, hence the nested hand-off.
				SwingSafe.runWait(new SafeRunnable("load html") {
					@Override
					protected void safeRun() {
						JFXPanel jfx = new JFXPanel();
						_blocker.setContent(jfx);
						JFXThread.runSafe(new Runnable() {
							@Override
							public void run() {
								// Keeps the JavaFX runtime running after this preview's scene goes
								// away, so later previews can still use it.
								Platform.setImplicitExit(false);
								// Replaces the JVM-wide default cookie handler each time a preview
								// is shown.
								CookieHandler.setDefault(new CookieManager());

								WebView webView = new WebView();
								webView.setContextMenuEnabled(false);
								webView.getEngine().loadContent(html);
								jfx.setScene(new Scene(webView));
							}
						});
					}
				});
			} catch (UserVisibleException uve) {
				D20LF.Dlg.showError(ProductPreviewWRP.this, uve);
				disposeWindow();
			} catch (Stoppable.DeathSignaledException dse) {
				disposeWindow();
			} catch (Exception e) {
				D20LF.Dlg.showError(ProductPreviewWRP.this, "Unexpected exception preparing preview", e);
				disposeWindow();
			} finally {
				// Runs on every exit path, including the early return when the window had already
				// closed.
				_blocker.removeCancelButton();
			}
		}
	}

	private String loadTemplate() throws UserVisibleException {
		return ProductPublisherWRP.downloadFile("HTML Template", TEMPLATE_URL);
	}

	/**
	 * Placeholders are HTML comments; for example, key PRODUCT_TITLE replaces every "<!--
	 * PRODUCT_TITLE -->" in the template with the value after it has passed through
	 * HTMLBuilder.htmlize.
	 */
	private static String replace(String template, String key, String value) {
		return template.replace("<!-- " + key + " -->", HTMLBuilder.htmlize(value));
	}

	private String populateHTML(String template, File descFile) throws UserVisibleException {

		ProductHandle handle = _blueprint.getHandle();
		template = replace(template, "PRODUCT_TITLE", handle.getName());
		template = replace(template, "PRODUCT_PRICE", Integer.toString(handle.getPrice()));
		template = replace(template, "PRODUCT_PUBLISHER", _wrp.peekModel().getCompany().getName());

		template = replace(template, "PRODUCT_VERSION", D20.VERSION);

		// The page points at a temporary copy of the image made by createConstrainedTemp, not at
		// the original path. A copy failure is rewrapped with a message about the description
		// image.
		File tempFile;
		try {
			File origFile = new File(_blueprint.getImagePath());
			tempFile = ProductPublisherWRP.createConstrainedTemp(origFile, _wrp);
		} catch (UserVisibleException uve) {
			throw new UserVisibleException("Failed to copy description image.", uve);
		}

		String imagePath = HTMLBuilder.pathToFile(tempFile);
		template = replace(template, "PRODUCT_IMAGE", imagePath);

		String descPath = HTMLBuilder.pathToFile(descFile);
		template = replace(template, "PRODUCT_DESC", descPath);

		return template;
	}

	@Override
	public String getTitle() {
		return "Product Preview";
	}
}
