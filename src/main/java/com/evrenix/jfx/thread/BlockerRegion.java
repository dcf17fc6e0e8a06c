/*
 * Inside JFXThread.runSafe, bindTo counts the task, appends it to the task list, points the
 * overlay at it with showFor, listens for its end and starts it on a new daemon thread. ended
 * takes back the count and the list entry, then points the overlay at the newest task still listed
 * or, once the count is zero, unbinds everything and hides it.
 */
package com.evrenix.jfx.thread;

import com.evrenix.jfx.JFXCommon;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Worker;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.apache.log4j.Logger;

/**
 * Shows one content node and, while a bound {@link BlockerTask} runs, a tinted overlay above it
 * that swallows input and shows the task's message and progress. Tasks bound while another one
 * runs are counted; the overlay goes away when the last of them has ended.
 */
public class BlockerRegion extends StackPane
{
    private static final Logger lg = Logger.getLogger(BlockerRegion.class);

    private final StackPane _contentLayer = new StackPane();
    private final VBox _overlay;
    private final ProgressIndicator _progress = new ProgressIndicator();
    private final Label _labelMessage = new Label();
    private final Button _buttonCancel = new Button("Cancel");

    /**
     * The count and the list change together in bindTo and ended; the list keeps bind order, so
     * its last entry is the newest task still running.
     */
    private int _running = 0;
    private final List<BlockerTask> _tasks = new ArrayList<>();

    public BlockerRegion()
    {
        _labelMessage.setTextFill(Color.WHITE);
        _labelMessage.setWrapText(true);

        _overlay = JFXCommon.style(new VBox(8, _progress, _labelMessage, _buttonCancel), "blocker-overlay");
        _overlay.setAlignment(Pos.CENTER);
        // Black at 40% opacity; null radii and insets make the fill cover the whole overlay.
        _overlay.setBackground(new Background(new BackgroundFill(Color.rgb(0, 0, 0, 0.4), null, null)));
        _overlay.setVisible(false);

        // The StackPane paints later children above earlier ones, so the overlay lies over the
        // content.
        getChildren().addAll(_contentLayer, _overlay);
    }

    public BlockerRegion(Node content)
    {
        this();
        pokeContent(content);
    }

    @JFXThreadSafe
    public void pokeContent(Node content)
    {
        JFXThread.runSafe(() -> _contentLayer.getChildren().setAll(content));
    }

    @JFXThreadSafe
    public void clearContent()
    {
        JFXThread.runSafe(() -> _contentLayer.getChildren().clear());
    }

    /**
     * Shows the overlay for the task and runs the task on its own daemon thread.
     */
    @JFXThreadSafe
    public void bindTo(BlockerTask task)
    {
        JFXThread.runSafe(() ->
        {
            _running++;
            _tasks.add(task);
            showFor(task);

            // Only the three terminal states call ended, so a task that never reaches one keeps
            // the overlay up.
            task.stateProperty().addListener((obs, old, neo) ->
            {
                if (neo == Worker.State.SUCCEEDED || neo == Worker.State.FAILED
                    || neo == Worker.State.CANCELLED)
                {
                    ended(task);
                }
            });

            // A daemon thread does not keep the JVM alive if the task is still running at exit.
            Thread thread = new Thread(task, "Blocker: " + task.getClass().getSimpleName());
            thread.setDaemon(true);
            thread.start();
        });
    }

    private void showFor(BlockerTask task)
    {
        _labelMessage.textProperty().unbind();
        _labelMessage.textProperty().bind(task.messageProperty());
        _progress.progressProperty().unbind();
        _progress.progressProperty().bind(task.progressProperty());

        _buttonCancel.setVisible(task.allowCancel);
        _buttonCancel.setManaged(task.allowCancel);
        // Replaced on every showFor, so Cancel always acts on the task currently shown.
        _buttonCancel.setOnAction(event -> task.cancel(task.doesCancelInterrupt));

        _overlay.setVisible(true);
        _overlay.toFront();
    }

    private void ended(BlockerTask task)
    {
        lg.trace("Ended: " + task.getClass().getName() + " " + task.getState());
        _running--;
        _tasks.remove(task);
        // For A then B bound: when B ends the count is 1 and the list is [A], so A is shown; when
        // A ends the count is 0 and the overlay is hidden.
        if (_running > 0 && !_tasks.isEmpty())
        {
            showFor(_tasks.get(_tasks.size() - 1));
        }
        if (_running <= 0)
        {
            _running = 0;
            _labelMessage.textProperty().unbind();
            _progress.progressProperty().unbind();
            // Clearing the handler leaves the hidden button with no reference to the last task.
            _buttonCancel.setOnAction(null);
            _overlay.setVisible(false);
        }
    }
}
