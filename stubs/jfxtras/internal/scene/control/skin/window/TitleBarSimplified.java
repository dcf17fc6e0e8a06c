// Stand-in for jfxtras' jfxtras.internal.scene.control.skin.window.TitleBarSimplified, carried in
// vworkflows-fx 0.2.4.3, which fails on later JavaFX as TitleBar does; the same own title bar, for
// DefaultWindowSkinSimplified. It shadows the packaged class on the class path.
package jfxtras.internal.scene.control.skin.window;

import jfxtras.scene.control.window.Window;

class TitleBarSimplified extends TitleBar {

    public TitleBarSimplified(Window w) {
        super(w);
    }
}
