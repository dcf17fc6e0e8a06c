/*
 * Shows styled JavaFX alert dialogs (info, warning, error, confirmation) owned by a node's window
 * or by a given stage. Each public method builds a ShowModalLogic runnable, hands it to
 * JFXThread.runSafeWait, then reads the button choice from the runnable's field. That read relies
 * on run having finished by the time runSafeWait returns.
 */
package com.evrenix.jfx.window;

import com.evrenix.common.ObjectCommon;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;
import com.calsatro.d20.JFXLAF;

import java.net.URL;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.log4j.Logger;

public final class JFXDialog
{
	private static final Logger lg = Logger.getLogger(JFXDialog.class);

	private JFXDialog()
	{
		// Nothing
	}

	/**
	 * Throws NullPointerException when the node is not yet in a scene or the scene has no window,
	 * so the anchor must be attached to a window.
	 */
	public static Window findWindow(final Node anchor)
	{
		Scene scene = anchor.getScene();
		if (null == scene)
			throw new NullPointerException("Scene not found for: " + anchor);

		Window window = scene.getWindow();
		if (null == window)
			throw new NullPointerException("Window not found for: " + anchor);

		return window;
	}

	@JFXThreadSafe
	public static void info(final Node anchor, final String message)
	{
		showModal(anchor, AlertType.INFORMATION, "Info", message, null);
	}
	
	@JFXThreadSafe
	public static void warn(final Node anchor, final String message)
	{
		showModal(anchor, AlertType.WARNING, "Warning", message, null);
	}

	@JFXThreadSafe
	public static void error(final Node anchor, final String message, final Throwable t)
	{
		// Logging happens only after showModal returns, so the dialog is shown before the
		// exception reaches the log.
		showModal(anchor, AlertType.ERROR, "Error", message,  ObjectCommon.summarizeException(t));
		lg.error(message, t);
	}

	@JFXThreadSafe
	public static boolean confirm(final Node anchor, final String header)
	{
		// Returns true only for OK; an empty result or any other button gives false.
		Optional<ButtonType> result = showModal(anchor, AlertType.CONFIRMATION, "Confirmation", header, "Are you sure?");
		if (result.isPresent())
			return result.get() == ButtonType.OK;
		else
			return false;
	}

	@JFXThreadSafe
	public static boolean confirm(final Stage anchor, final String header)
	{
		// Same as the node version, but the dialog is owned by the stage and made
		// application-modal.
		Optional<ButtonType> result = showModal(anchor, AlertType.CONFIRMATION, "Confirmation", header, "Are you sure?");
		if (result.isPresent())
			return result.get() == ButtonType.OK;
		else
			return false;
	}

	@JFXThreadSafe
	private static Optional<ButtonType> showModal(final Node anchor, final AlertType type, final String title, final String header, final String content)
	{
		ShowModalLogic logic = new ShowModalLogic(anchor, type, title, header, content);
		JFXThread.runSafeWait(logic);
		// Read after runSafeWait; if run had not executed, this would still be null.
		return logic._result;
	}

	@JFXThreadSafe
	private static Optional<ButtonType> showModal(final Stage anchor, final AlertType type, final String title, final String header, final String content)
	{
		ShowModalLogic logic = new ShowModalLogic(anchor, type, title, header, content);
		JFXThread.runSafeWait(logic);
		return logic._result;
	}

	//
	// Embedded Runnable
	//
	
	private static class ShowModalLogic implements Runnable
	{
		/**
		 * Stays null until run calls showAndWait.
		 */
		private Optional<ButtonType> _result;

		/**
		 * The public constructors set exactly one of anchor and anchorWindow; run picks the owner
		 * by whether anchor is null.
		 */
		private Node anchor;
		private Stage anchorWindow;

		private AlertType type;		
		private String title;
		private String header;
		private String content;

		public ShowModalLogic(Node anchor, AlertType type, String title, String header, String content)
		{
			this(type, title, header, content);
			this.anchor = anchor;
		}

		private ShowModalLogic(AlertType type, String title, String header, String content)
		{
			this.title = title;
			this.type = type;
			this.header = header;
			this.content = content;
		}

		public ShowModalLogic(Stage anchor, AlertType type, String title, String header, String content)
		{
			this(type, title, header, content);
			this.anchorWindow = anchor;
		}

		@Override
		public void run()
		{			
			Alert alert = new Alert(type);
			DialogPane dialogPane = alert.getDialogPane();
			// Uses the first stylesheet that JFXLAF.peekCSS returns.
			dialogPane.getStylesheets().add(JFXLAF.peekCSS().get(0).toExternalForm());
			dialogPane.getStyleClass().add("dialog");

			ButtonBar buttonBar = (ButtonBar) alert.getDialogPane().lookup(".button-bar");
			// Adds the shared button-common style class to every button already in the dialog's
			// button bar.
			buttonBar.getButtons().forEach(b -> b.getStyleClass().add("button-common"));

			if (anchor != null)
				alert.initOwner(JFXDialog.findWindow(anchor));
			else
			{
				alert.initOwner(this.anchorWindow);
				// Modality is set only on the stage path; it has to be set before showAndWait, and
				// the node path keeps the Alert's default modality.
				alert.initModality(Modality.APPLICATION_MODAL);
			}
			alert.setTitle(title);
			alert.setHeaderText(header);
			alert.setContentText(content);
			this._result = alert.showAndWait();
		}
	}

	public static void inheritIcons(Stage stage, Stage example) {
		// Replaces the stage's icons with the example's current icons; icons added to the example
		// later are not copied over.
		stage.getIcons().setAll(example.getIcons());
	}

}
