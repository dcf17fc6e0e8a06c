package com.evrenix.jfx.value;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Change listener for callers that only care about the new value.
 */
public abstract class TrivialChangeAdapter<T> implements ChangeListener<T>
{
    @Override
    public final void changed(ObservableValue<? extends T> observable, T oldValue, T newValue)
    {
        recognizeNewValue(newValue);
    }

    protected abstract void recognizeNewValue(T value);
}
