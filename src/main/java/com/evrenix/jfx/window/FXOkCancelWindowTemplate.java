package com.evrenix.jfx.window;

import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.PopOver;

/**
 * Window with content above an OK and a Cancel button. OK runs saveLogic, Cancel and the window's
 * close button run cancelLogic. The scene is put together when the window is first shown, from
 * the content or from whatever the subclass wrapped the content in by then (a blocker, say).
 */
public abstract class FXOkCancelWindowTemplate extends Stage
{
    protected Node content;

    /**
     * Optional pop-over a subclass attaches to its content; hidden when the window closes.
     */
    protected PopOver overlay;

    private final Button _buttonOk;
    private final Button _buttonCancel;
    private final BorderPane _root;

    protected FXOkCancelWindowTemplate()
    {
        _buttonOk = JFXCommon.style(new Button("OK"), "button-common");
        _buttonOk.setDefaultButton(true);
        _buttonOk.setOnAction(event -> saveLogic());

        _buttonCancel = JFXCommon.style(new Button("Cancel"), "button-common");
        _buttonCancel.setCancelButton(true);
        _buttonCancel.setOnAction(event -> cancelLogic());

        HBox buttons = JFXCommon.style(new HBox(8, _buttonOk, _buttonCancel), "okcancel-buttons");
        buttons.setAlignment(Pos.CENTER_RIGHT);

        _root = new BorderPane();
        _root.setBottom(buttons);

        addEventHandler(WindowEvent.WINDOW_SHOWING, event -> placeContent());
        setOnCloseRequest(event ->
        {
            event.consume();
            cancelLogic();
        });
    }

    public void setContent(Node node)
    {
        content = node;
    }

    private void placeContent()
    {
        if (null == content)
        {
            return;
        }

        // The outermost ancestor of the content that is not yet in this window is shown.
        Node top = content;
        Parent parent = top.getParent();
        while (null != parent && parent != _root)
        {
            top = parent;
            parent = top.getParent();
        }
        _root.setCenter(top);

        if (null == getScene())
        {
            setScene(new Scene(_root));
        }
    }

    @JFXThreadSafe
    public void setDisableButtons(boolean disable)
    {
        JFXThread.runSafe(() ->
        {
            _buttonOk.setDisable(disable);
            _buttonCancel.setDisable(disable);
        });
    }

    /**
     * Runs when OK is pressed.
     */
    protected abstract void saveLogic();

    /**
     * Runs when Cancel or the window's close button is pressed; closes the window.
     */
    @JFXThreadSafe
    protected void cancelLogic()
    {
        closeWindow();
    }

    @JFXThreadSafe
    public void closeWindow()
    {
        JFXThread.runSafe(() ->
        {
            if (null != overlay)
            {
                overlay.hide();
            }
            close();
        });
    }
}
