/*
 * Issues random int IDs from a SecureRandom, drawing again until the value is not in the recorded
 * set. Each issued ID stays recorded until remove frees it, and every method locks the instance.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.id;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;

public class IDManager
        implements Serializable
{
    private static final Logger lg = Logger.getLogger(IDManager.class);

    private static final long serialVersionUID = 3201989414319833249L;
    private final Random rand;
    private Set<Integer> ids = new HashSet<Integer>();

    public IDManager()
    {
        this.rand = new SecureRandom();
    }

    @Deprecated
    public synchronized Set getIds() {
        // Returns the live set, not a copy, so changes made through it alter which IDs count as
        // used.
        return this.ids;
    }

    @Deprecated
    public synchronized void setIds(Set ids) {
        this.ids = ids;
    }

    public synchronized int generateID()
    {
        int id = this.rand.nextInt();
        while (this.ids.contains(Integer.valueOf(id)))
        {
            id = this.rand.nextInt();
        }
        this.ids.add(Integer.valueOf(id));
        lg.debug("new id" + id);
        return id;
    }
    public synchronized boolean remove(int id){
        lg.debug("remove id" + id);
        // id is autoboxed, so this removes the Integer element and returns false when it was not
        // recorded.
        return this.ids.remove(id);
    }
}
