/*
 * Keeps an in-memory list of pools for a rules library and leaves loading, saving, copying and
 * deleting in storage to subclasses. Lookups such as enabled pools and findSame filter that list,
 * so they see only what reloadFromStorage or setPools last put there. Directory export builds a
 * file name from the pool name and passes it to exportToXML. That method refuses locked pools
 * unless export is allowed globally.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.pool;

import com.ralvavia.temp_extraction.plugin.feature.model.enums.PoolUsageTypes;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.service.library.CommonRulesLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.AbstractApp;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * An abstract Service that interacts with saved Pools to provide:
 * <ul>
 *   <li>pool storage and retrieval</li>
 *   <li>service interaction</li>
 * </ul>
 */
public abstract class AbstractPoolLibraryService extends CommonRulesLibrary<Pool> {

    protected static final Logger lg = Logger.getLogger(AbstractPoolLibraryService.class);

    /**
     * The live list shared by every lookup here; getPools hands out this same reference, so
     * changes callers make to it change the library.
     */
    protected List<Pool> pools = new ArrayList<>();

    public AbstractPoolLibraryService(AbstractApp app) {
        super(app);
    }

    public List<Pool> getPools() {
        return pools;
    }

    /**
     * Builds a new list on each call, so removing items from the result does not touch pools.
     */
    public List<Pool> getEnabledPools() {
        return getPools().stream()
                .filter(Pool::isEnabled)
                .collect(Collectors.toList());
    }

    public void setPools(List<Pool> pools) {
        this.pools = pools;
    }

    @Override
    public abstract void syncLibWithCommonData();

    public abstract Pool getPool(String name);

    @Override
    public abstract Pool createInStorage() throws UserVisibleException;

    @Override
    public abstract List<Pool> reloadFromStorage();

    @Override
    public abstract void addToStorage(Pool rule) throws UserVisibleException;

    @Override
    public abstract void deleteFromStorage(List<Pool> pools) throws IOException, XMLException;

    @Override
    public abstract void updateInStorage(Pool updatedPool) throws IOException, XMLException;

    @Override
    public abstract Pool copyInStorage(Pool toCopy) throws UserVisibleException;


    public Pool buildDefaultPool() {
        Pool pool = new Pool();
        pool.setName("new pool");
        pool.setTemplateName("new template");
        pool.setUsageType(PoolUsageTypes.AT_WILL);
        return pool;
    }

    /**
     * Matches by Pool.same, so the result can hold several pools and is empty when none match.
     */
    @Override
    public List<Pool> findSame(Pool rule) {
        return pools.stream()
                .filter(pl -> pl.same(rule))
                .collect(Collectors.toList());
    }

    @Override
    public void exportToDirectory(Pool pool, File location) throws UserVisibleException {
        // Every character outside letters, digits, dot and hyphen becomes an underscore, so a pool
        // named "Fire Bolt!" is written as Fire_Bolt_.xml inside the given directory.
        String regex = "[^a-zA-Z0-9.-]";
        String fn = pool.getName().replaceAll(regex, "_");
        File file = new File(location.getAbsoluteFile() + File.separator + fn + ".xml");
        exportToXML(pool, file);
    }


    @Override
    public void exportToXML(Pool t, File location) throws UserVisibleException {
        // A locked pool stops the whole export with a message the user sees, unless
        // D20.ALLOW_EXPORT is set.
        if(!D20.ALLOW_EXPORT && t.isEncrypted()){ //encrypted POOL
            throw new UserVisibleException("Locked pool may not be exported."+
                    " \nPlease deselect any features that are locked and try again.");
        }
        super.exportToXML(t,location); //use regular method
    }
}
