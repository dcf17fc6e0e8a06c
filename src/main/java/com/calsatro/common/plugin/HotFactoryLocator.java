/*
 * Gathers plugin jars from three kinds of source: registered library directories scanned for .jar
 * files, individually registered jar files, and named in-memory jar byte arrays. It keeps one
 * HotJar per source, keyed by absolute path or byte key. The inject and remove methods only edit
 * the source lists; nothing is loaded until scanForJarChanges runs. That scan reloads or creates
 * HotJars, keeps those reporting factories, and rebuilds the flattened factory list read by
 * getFactories.
 */
package com.calsatro.common.plugin;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.exception.InvalidStateException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HotFactoryLocator<P> {
    
    /**
     * Directories whose .jar files are rediscovered on every scan; stored as absolute Files so
     * removeLibDirectory can match them by equality.
     */
    private List<File> _libRoots = new ArrayList<>();
    private List<File> _injectedJars = new ArrayList<>();
    /**
     * Keyed by the caller's byte key, which is also the HotJarBytes name, so the same key
     * identifies the source in _hotJars.
     */
    private Map<String, HotJarBytes<P>> _injectedJarBytes = new HashMap<>();
    /**
     * Sources tracked as of the last scan that detected changes, keyed by absolute file path or
     * byte key; only HotJars that reported at least one factory are kept.
     */
    private final Map<String, HotJar<P>> _hotJars = new HashMap<>();
    /**
     * Flattened factories of all tracked HotJars, cleared and refilled only when a scan detects
     * changes.
     */
    private ArrayList<Factory<P>> _factories = new ArrayList<>();
    
    public HotFactoryLocator() {}
    
    public HotFactoryLocator(String libDir){
        this();
        injectLibDirectory(libDir);
    }
    
    public HotFactoryLocator(File jarFile){
        this();
        injectJarFile(jarFile);
    }
    
    public HotFactoryLocator(String byteKey, byte[] jarBytes){
        this();
        injectOrReplaceJarBytes(byteKey, jarBytes);
    }
    
    public synchronized final void injectLibDirectory(String libDir) {
        File lib = new File(new File(libDir).getAbsolutePath());
        try {
            // An IOException from validation is rethrown as InvalidStateException, so an invalid
            // directory is never added to the list.
            FileLibrary.validateDirectory(lib);
        }catch (IOException ioe) {
            throw new InvalidStateException("Error validating. Library directory does not exist: "+lib.getAbsolutePath(), ioe);
        }
        _libRoots.add(lib);
    }
    
    public synchronized final boolean removeLibDirectory(String libDir) {
        File lib = new File(new File(libDir).getAbsolutePath());
        return _libRoots.remove(lib);
    }
    
    public synchronized final void injectJarFile(File jarFile){
        File jar = new File(jarFile.getAbsolutePath());
        // Only existing regular files are accepted, and the check happens at injection time, not
        // at scan time.
        if(!jar.isFile())
            throw new InvalidStateException("Error validating. Jar file does not exist: "+jar.getAbsolutePath());
        _injectedJars.add(jar);
    }
    
    public synchronized final boolean removeJarFile(File jarFile){
        File jar = new File(jarFile.getAbsolutePath());
        return _injectedJars.remove(jar);
    }
    
    /**
     * Returns true when an existing entry was updated in place, which keeps the same HotJar so the
     * next scan finds it already tracked; returns false when a new entry was created. Both paths
     * mark the bytes dirty, so they load on the next scan.
     */
    public synchronized final boolean injectOrReplaceJarBytes(String byteKey, byte[] jarBytes){
        HotJarBytes<P> prev = _injectedJarBytes.get(byteKey);
        if(prev != null){
            prev.replaceJarBytes(jarBytes);
            return true;
        }
        
        _injectedJarBytes.put(byteKey, new HotJarBytes<P>(byteKey, jarBytes));
        return false;
    }
    
    public synchronized final boolean removeJarBytes(String byteKey){
        return _injectedJarBytes.remove(byteKey) != null;
    }
    
    private static final FilenameFilter JAR_LOCATOR = new FilenameFilter(){
        public boolean accept(File dir, String name) {
            return name.endsWith(".jar");
        }
    };
    /**
     * Returns a raw mixed list: Files for injected jars and directory jars, then HotJarBytes for
     * in-memory jars; scanForJarChanges tells them apart with instanceof.
     */
    private List locateAllSources(){
        List hotJars = new ArrayList(this._injectedJars);
        
        for(File libDir:_libRoots)
            hotJars.addAll(FileLibrary.getDirectoryContent(libDir, true, JAR_LOCATOR));
            
        hotJars.addAll(this._injectedJarBytes.values());
        return hotJars;
    }
    
    /**
     * Polls the Hot Jars for changed content.
     * @return true if changes were detected
     */
    public synchronized final boolean scanForJarChanges(){
        boolean detectedChanges = false;
        
        List sources = locateAllSources();
        Map<String, HotJar> newHotJars = new HashMap<String, HotJar>();
        for(Object source:sources){
            String sourcePath;
            if(source instanceof File)
                sourcePath = ((File)source).getAbsolutePath();
            else
                sourcePath = ((HotJarBytes)source).getName();
            
            // Looks up the state from the previous scan; a source absent there is treated as new.
            HotJar<P> hotJar = _hotJars.get(sourcePath);

            if(hotJar != null){
                //Already tracking this jar, so only check whether it needs reloading.
                if(hotJar.checkForReload()) detectedChanges = true;
                // A tracked jar that now reports no factories is left out of newHotJars, so it is
                // dropped when the maps are transferred.
                if(hotJar.numFactories() > 0) newHotJars.put(sourcePath, hotJar);
                continue;
            }
            
            // New file sources get a fresh HotJarFile, while in-memory sources are already
            // HotJarBytes and therefore HotJars themselves.
            if(source instanceof File)
                hotJar = new HotJarFile<P>((File)source);
            else
                hotJar = (HotJar)source;
            
            // A new file source that yields no factories is not tracked, so a fresh HotJarFile is
            // built and loaded for it again on the next scan.
            if(hotJar.checkForReload()) detectedChanges = true;
            if(hotJar.numFactories() > 0){
                newHotJars.put(sourcePath, hotJar);
                detectedChanges = true; //Entire classloader likely changed, as well as any associated factories
            }
        }
        
        // Catches sources that vanished or lost their factories, which the loop alone does not
        // flag. Example: tracking {a.jar, b.jar} when b.jar is deleted gives {a.jar} against
        // {a.jar, b.jar}, so a change is reported.
        if(!newHotJars.keySet().equals(_hotJars.keySet())) detectedChanges = true;
        
        // When nothing changed, the previous map and factory list are kept untouched.
        if(detectedChanges) {
            //Transfer in the newhotjars set
            _hotJars.clear();
            _factories.clear();
            for(Map.Entry<String, HotJar> j:newHotJars.entrySet()){
                HotJar hj = j.getValue();
                _factories.addAll(hj.getFactories());
                _hotJars.put(j.getKey(), hj);
            }
        }
        
        return detectedChanges;
    }

    /**
     * Returns the internal list itself, which the next scan that detects changes clears and
     * refills.
     */
    public ArrayList<Factory<P>> getFactories() {
        return _factories;
    }
}
