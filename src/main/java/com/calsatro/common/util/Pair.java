package com.calsatro.common.util;

/**
 * Two values. Fields are public and mutable, as in Triple.
 */
public class Pair<F, S> {
    public F fst; //first member of pair
    public S snd; //second member of pair

    public Pair(F fst, S snd) {
        this.fst = fst;
        this.snd = snd;
    }
}
