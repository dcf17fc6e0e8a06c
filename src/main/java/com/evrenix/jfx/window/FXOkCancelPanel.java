package com.evrenix.jfx.window;

import com.evrenix.jfx.JFXCommon;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

/**
 * Content in the center, an OK and a Cancel button below it. Enter fires OK and Escape fires
 * Cancel while the panel's scene has focus.
 */
public class FXOkCancelPanel extends BorderPane
{
    private final Button _buttonOk;
    private final Button _buttonCancel;

    public FXOkCancelPanel(Node content)
    {
        super(content);

        _buttonOk = JFXCommon.style(new Button("OK"), "button-common");
        _buttonOk.setDefaultButton(true);

        _buttonCancel = JFXCommon.style(new Button("Cancel"), "button-common");
        _buttonCancel.setCancelButton(true);

        HBox buttons = JFXCommon.style(new HBox(8, _buttonOk, _buttonCancel), "okcancel-buttons");
        buttons.setAlignment(Pos.CENTER_RIGHT);
        setBottom(buttons);
    }

    public void setOnOkAction(EventHandler<ActionEvent> handler)
    {
        _buttonOk.setOnAction(handler);
    }

    public void setOnCancelAction(EventHandler<ActionEvent> handler)
    {
        _buttonCancel.setOnAction(handler);
    }
}
