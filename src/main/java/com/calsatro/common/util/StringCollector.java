/*
 * Hands back one shared String per distinct trimmed value, so equal inputs passed to collect all
 * resolve to the same instance, which the unbounded map then keeps for reuse.
 */
package com.calsatro.common.util;

import java.util.HashMap;

public class StringCollector {
    private HashMap _map;

    public StringCollector(){
        _map  = new HashMap(128);
    }

    public String collect(String str){
        if(null == str)
            return str;
        str = str.trim();
        Object o = _map.get(str);
        if(null == o){
            str = new String(str);
            _map.put(str, str);
            return str;
        }
        else {
            return (String) o;
        }
    }
}
