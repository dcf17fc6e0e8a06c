/*
 * Keeps two values together as public fields; equality and hash code both compare the two values,
 * so pairs with equal parts match as keys.
 */
package com.ralvavia.temp_extraction.plugin.feature.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values kept together and serialized with their holder (pools keep custom costs this way).
 */
public class SerializablePair<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Changing either field while the pair is held in a set or as a map key changes its hash.
     */
    public A fst;
    public B snd;

    public SerializablePair(A fst, B snd) {
        this.fst = fst;
        this.snd = snd;
    }

    public A getFst() {
        return fst;
    }

    public B getSnd() {
        return snd;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SerializablePair)) return false;
        SerializablePair<?, ?> that = (SerializablePair<?, ?>) o;
        // Nulls compare equal to nulls, so (null, 1) equals (null, 1).
        return Objects.equals(fst, that.fst) && Objects.equals(snd, that.snd);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fst, snd);
    }
}
