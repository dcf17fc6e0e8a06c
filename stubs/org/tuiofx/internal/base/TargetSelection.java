// Stand-in for TUIOFX's org.tuiofx.internal.base.TargetSelection, which no registry serves
// (plain stand-in).
package org.tuiofx.internal.base;

import javafx.scene.Scene;

import org.tuiofx.Configuration;

public class TargetSelection
{
    private final Scene _scene;
    private final Configuration _config;

    public TargetSelection(Scene scene, Configuration config)
    {
        _scene = scene;
        _config = config;
    }
}
