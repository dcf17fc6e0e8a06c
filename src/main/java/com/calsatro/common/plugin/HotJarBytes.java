/*
 * Supplies a HotJar whose jar content is a byte array held in memory rather than a file. The bytes
 * are reparsed with a fresh JarInputStream to read the manifest and to serve every class or
 * resource request through the inner class loader. The constructor and replaceJarBytes mark the
 * entry dirty, and checkForReload loads only when it is dirty. A byte replacement therefore takes
 * effect at the locator's next scan.
 */
package com.calsatro.common.plugin;

import com.calsatro.common.ObjectLibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class HotJarBytes<P> extends HotJar<P> {
    
    private static final Log logger = LogFactory.getLog(HotJarBytes.class);

    private String _name;
    private byte[] _jarBytes;
    /**
     * Set whenever bytes arrive and cleared only by a successful load; a failed load leaves it
     * set, so the next checkForReload tries again.
     */
    private boolean _dirty;
    
    HotJarBytes(String name, byte[] jarBytes){
        _name = name;
        _jarBytes = jarBytes;
        _dirty = true;
    }
    
    @Override
    protected final String getName(){
        return _name;
    }
    
    /**
     * Class loader that serves classes and resources from the in-memory jar bytes.
     */
    private class MemoryClassLoader extends ClassLoader {
        @Override
        public final InputStream getResourceAsStream(String name){
            try{
                // Names are matched exactly against jar entry names; a missing entry raises an
                // exception, which is logged here, and null is returned.
                byte[] jarData = loadJarData(name);
                return new ByteArrayInputStream(jarData);
            }catch(Exception ex){
                logger.warn("Error loading resource as stream: "+name, ex);
                return null;
            }
        }
        
        @Override
        protected final Class<?> findClass(String name) throws ClassNotFoundException{
            try{
                // Example: com.x.Foo becomes com/x/Foo.class, the entry name used inside a jar.
                String jarPath = name.replace('.', '/')+".class";
                byte[] jarData = loadJarData(jarPath);
            
                return defineClass(name, jarData, 0, jarData.length);
            }catch(ClassNotFoundException cnfe){
                // Rethrown unchanged so that a class absent from the bytes keeps its own message
                // rather than being wrapped.
                throw cnfe;
            }catch(Exception ex){
                throw new ClassNotFoundException("Unable to load classname: "+name, ex);
            }
        }

        @SuppressWarnings("resource")
        private byte[] loadJarData(String name) throws Exception{
            JarInputStream in = null;
            try{
                in = new JarInputStream(new ByteArrayInputStream(_jarBytes));
                JarEntry jarEntry = null;
                
                //Locate the jar entry
                while((jarEntry = in.getNextJarEntry()) != null) {
                    if(name.equals(jarEntry.getName())){
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                        // The stream is positioned at this entry's data, so piping copies just
                        // that entry's bytes.
                        ObjectLibrary.pipeStreams(in, baos, 1024, false);
                        return baos.toByteArray();
                    }
                }
                
                throw new ClassNotFoundException("Class not found in memory bundle: "+name);
            }
            finally{
                if(in != null)try{in.close();}catch(Exception ex){}
            }
        }
        
    }
    
    @SuppressWarnings("resource")
    @Override
    protected final Manifest loadManifest() throws Exception{
        JarInputStream in = null;
        try{
            in = new JarInputStream(new ByteArrayInputStream(_jarBytes));
            // Returns null when the jar bytes carry no manifest.
            return in.getManifest();
        }
        finally{
            if(in != null)try{in.close();}catch(Exception ex){}
        }
    }

    @Override
    protected final ClassLoader buildClassLoader() throws Exception {
        return new MemoryClassLoader();
    }
    
    public final void replaceJarBytes(byte[] jarBytes){
        // Clears the previously loaded state before swapping in the new bytes.
        clear();
        _jarBytes = jarBytes;
        _dirty = true;
    }
    
    @Override
    final boolean checkForReload(){
        boolean reloaded = false;
        if(_dirty){
            try{
                load();
                _dirty = false;
                reloaded = true;
            }catch(Exception e){
                clear();
                logger.warn("Error reloading jar: "+_name, e);
            }
        }
        return reloaded;
    }
}
