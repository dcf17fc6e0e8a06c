package com.evrenix.jfx.thread;

/**
 * Propagate state changes across components which operate on the JavaFX thread.
 *
 */
public class JFXCascade
{
    /**
     * Not volatile: every access is confined to the JavaFX Application Thread by the checks below.
     */
    private boolean _cascade = false;

    @JFXThreadOnly
    public boolean isCascade()
    {
        JFXThread.throwIfNotApplicationThread();
        return _cascade;
    }

    @JFXThreadOnly
    public void startCascade()
    {
        JFXThread.throwIfNotApplicationThread();
        _cascade = true;
    }

    @JFXThreadOnly
    public void stopCascade()
    {
        JFXThread.throwIfNotApplicationThread();
        _cascade = false;
    }
}
