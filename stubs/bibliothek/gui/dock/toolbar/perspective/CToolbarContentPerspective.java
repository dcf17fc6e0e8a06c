// Stand-in for DockingFrames' toolbar extension class
// bibliothek.gui.dock.toolbar.perspective.CToolbarContentPerspective, which no registry serves.
// The project only declares a field of this type; nothing is called on it.
package bibliothek.gui.dock.toolbar.perspective;

public class CToolbarContentPerspective
{
}
