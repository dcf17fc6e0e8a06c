package com.calsatro.common.util;

/**
 * Fields are public and mutable. Changing one after the triple is used as a hash key breaks
 * lookup.
 */
public class Triple<F, S, T> {
    public F fst; //first member of triple
    public S snd; //second member of triple
    public T thd; //third member of triple

    /**
     * Constructs a Triple with the given values.
     *
     * @param fst first value
     * @param snd second value
     * @param thd third value
     */
    public Triple(F fst, S snd, T thd) {
        this.fst = fst;
        this.snd = snd;
        this.thd = thd;
    }

    public String toString() {
        return "Triple" + '[' + this.fst + ',' + this.snd + ',' + this.thd + ']';
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    private static boolean equals(Object x, Object y){
        return (x==y) || (x!=null && x.equals(y));
    }

    public boolean equals(Object o){
        if(!(o instanceof Triple)) return false;
        Triple other = (Triple)o;
        return (this == o) || (equals(fst, other.fst) && equals(snd, other.snd) && equals(thd, other.thd));
    }

    /**
     * Uses the same 31-based scheme as List.hashCode, with null counted as 0.
     */
    public int hashCode() {
        int hashCode = 1;
        hashCode = 31*hashCode + (fst==null ? 0 : fst.hashCode());
        hashCode = 31*hashCode + (snd==null ? 0 : snd.hashCode());
        hashCode = 31*hashCode + (thd==null ? 0 : thd.hashCode());
        return hashCode;
    }

    public static <F, S, T> Triple<F, S, T> of(F fst, S snd, T thd){
        return new Triple<F, S, T>(fst, snd, thd);
    }
}
