// Part of the stand-in for a commercial embedded browser engine (package com.teamdev.jxbrowser),
// which no registry serves: every Swing rendering widget of the stand-in shows the browser's
// WebView in a JFXPanel, whatever the rendering mode.
package com.teamdev.jxbrowser.view.swing.internal;

import com.teamdev.jxbrowser.browser.internal.BrowserWidget;
import com.teamdev.jxbrowser.internal.Fx;

import java.awt.dnd.DropTarget;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import javax.swing.JComponent;

public abstract class FxPanelWidget implements Widget
{
    private final JFXPanel _panel;
    private DropTarget _dropTarget;

    protected FxPanelWidget(BrowserWidget widget)
    {
        _panel = new JFXPanel();
        _panel.setOpaque(false);
        Fx.run(() ->
        {
            StackPane root = new StackPane(widget.webView());
            root.setStyle("-fx-background-color: transparent;");
            Scene scene = new Scene(root);
            scene.setFill(Color.TRANSPARENT);
            _panel.setScene(scene);
        });
    }

    @Override
    public JComponent asComponent()
    {
        return _panel;
    }

    @Override
    public void enableDragAndDrop()
    {
        if (null != _dropTarget)
        {
            _panel.setDropTarget(_dropTarget);
            _dropTarget = null;
        }
    }

    /**
     * Drops onto the page are refused until enabled again.
     */
    @Override
    public void disableDragAndDrop()
    {
        if (null == _dropTarget)
        {
            _dropTarget = _panel.getDropTarget();
            _panel.setDropTarget(null);
        }
    }
}
