/*
 * Keeps one feature-library data object in a static field shared by all instances. Each
 * constructor call replaces it with a fresh empty one. The class also offers a hash of that object
 * and the serialized byte size of any object.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.common.sync;

import com.ralvavia.temp_extraction.plugin.feature.service.FeatureLibraryCommonData;
import com.calsatro.d20.common.AbstractApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

public abstract class AbstractCommonDataSyncManager implements CommonDataSyncManager {
    protected static final Logger lg = Logger.getLogger(AbstractCommonDataSyncManager.class);
    protected final AbstractApp abstractApp;
    protected static FeatureLibraryCommonData featureLibraryCommonData;

    public AbstractCommonDataSyncManager(AbstractApp abstractApp) {
        this.abstractApp = abstractApp;
        featureLibraryCommonData = new FeatureLibraryCommonData();

    }

    public FeatureLibraryCommonData getFeatureLibraryCommonData() {
        return featureLibraryCommonData;
    }

    public void setFeatureLibraryCommonData(FeatureLibraryCommonData featureLibraryCommonData) {
        AbstractCommonDataSyncManager.featureLibraryCommonData = featureLibraryCommonData;
    }

    @Override
    public int calculateCurrentHash() {
        // This delegates entirely to FeatureLibraryCommonData.hashCode, so the value follows
        // content only if that class overrides it.
        return featureLibraryCommonData.hashCode();
    }

    /**
     * If an IOException occurs it is logged and null is returned.
     */
    private ByteArrayOutputStream getByteArrayOutputStream(Object obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream() ;
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            oos.flush();
            oos.close();
        } catch (IOException e) {
            lg.error(e);
            return null;
        }

        return bos;
    }

    public double sizeOf(Object obj) throws IOException {
        // The size is the length of obj written into memory with Java serialization; for example,
        // 120 bytes gives 120.0. If serialization fails, the helper logs it and returns null,
        // which this turns into an IOException.
        ByteArrayOutputStream bos = getByteArrayOutputStream(obj);
        if (bos == null) {
            throw new IOException("Object could not be serialized");
        }
        return bos.toByteArray().length;
    }

}
