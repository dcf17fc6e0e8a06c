/*
 * Singleton that holds the active rules class and the name of its game system, chosen from rules
 * plug-ins and otherwise set to the built-in default class. setSystem and setRules look up
 * plug-ins by game system name; locating plug-ins first decrypts encrypted rules jars and injects
 * them into the locator before it scans. Callers then reach static fields and methods of the rules
 * class, or of its nested classes, through dotted path strings resolved by reflection. The same
 * instance also keeps a registry of named executor services that callers create, replace and shut
 * down by name.
 */
package com.calsatro.d20.common;

import com.ralvavia.plugin.api.rules.RulesPlugin;
import com.calsatro.common.plugin.Factory;
import com.calsatro.common.plugin.HotFactoryLocator;
import com.calsatro.d20.common.map.PublicMapModel;
import com.calsatro.d20.common.options.D20PreferencesModel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeFolderManager;
import com.calsatro.d20.dm.transport.channel.GameAndMapPayload;
import com.calsatro.util.CryptUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class Rules<P extends D20PreferencesModel> {

    private static volatile Rules instance;
    private static final Logger lg = Logger.getLogger(Rules.class);

    public static final String DEFAULT = "Default";

    public static GameAndMapPayload _payload;
    public static PublicMapModel _mapPC;
    /**
     * Executor services by name; the getters reuse an entry unless it is absent or terminated.
     */
    public HashMap<String, ExecutorService> threadPools;

    public String getSYSTEM() {
        return SYSTEM;
    }

    public void setSYSTEM(String SYSTEM) {
        this.SYSTEM = SYSTEM;
    }

    /**
     * Display name of the active game system; DEFAULT once the default rules class is in force.
     */
    public String SYSTEM = null;
    public Class rulesClass;
    public static final String PATHBASE = "com.calsatro.d20.common.";
    private static final String DEFAULT_RULES = PATHBASE + "D20Rules";
    public List<String> loadedGamesystems;
    private AbstractApp abstractApp;

    public AbstractApp getAbstractApp() {
        return abstractApp;
    }

    public void setAbstractApp(AbstractApp abstractApp) {
        this.abstractApp = abstractApp;
    }

    /**
     * Parameter type arrays for reflective lookups; the one-element arrays are filled in the
     * constructor.
     */
    public Class[] noparams = new Class[0];
    public Class[] paramString = new Class[1];
    public Class[] paramInt = new Class[1];

    public static final byte NONE = -127;

    public static enum PowerAttack {
        Default("Default"),
        NA("N/A"),
        ThreeFive("3.5"),
        Pathfinder("Pathfinder");

        public final String name;

        PowerAttack(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Game systems the code checks for by name; the text is the name a rules plug-in reports.
     */
    public static enum GameSystem {
        FiveE("5E");

        public final String name;

        GameSystem(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Switches to the rules of the named game system unless they are already in force.
     */
    public void setSystem(String system) {
        if (system != null && !system.equalsIgnoreCase(SYSTEM)) {
            setRules(system, abstractApp);
        }
    }

    /**
     * SYSTEM is still null here because field initializers have just run, so construction always
     * installs the default rules through setRules(null, null).
     */
    private Rules() {
        paramString[0] = String.class;
        paramInt[0] = Integer.TYPE;
        loadedGamesystems = new ArrayList<String>();
        if(null == SYSTEM) {
            setRules(null,null);
        }
        threadPools = new HashMap<>();
    }

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads, and the second check inside the lock keeps two threads from both constructing one.
     */
    public static Rules getInstance() {
        Rules localInstance = instance;
        if (localInstance == null) {
            synchronized (Rules.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new Rules();
                }
            }
        }
        return localInstance;
    }

    /**
     * With a null app, null name or DEFAULT, this installs the default rules directly; otherwise
     * it matches plug-in names ignoring case, and the loop does not stop, so if several plug-ins
     * match, the last one wins.
     */
    public void setRules(String rules, AbstractApp app) {
        if(app != null && rules != null && !rules.equals(DEFAULT)) {
            List<RulesPlugin> plugins = locateRulesPlugins(app);
            for (RulesPlugin plugin : plugins) {
                if (plugin.getGameSystemName().equalsIgnoreCase(rules)) {
                    rulesClass = plugin.getRulesClass();
                    setSYSTEM(plugin.getGameSystemName());
                    if (app.accessGame() != null) {
                        app.accessGame().setGameSystem(plugin.getGameSystemName());
                        // On the DM side the common data sync is refreshed so the new game system
                        // is propagated.
                        if (app instanceof DM) {
                            ((DM) app).accessCommonDataSyncManager().update();
                        }
                    }
                }
            }
            // Falls back to the default rules class only when rulesClass is still null after the
            // search.
            if (rulesClass == null) {
                setUpDefaultRules();
            }
            // Add-on preferences are reloaded in both cases above, after rulesClass is final for
            // this call.
            app.accessPreferences().loadAddOnPrefsFromRules();

        } else {
            setUpDefaultRules();
        }
    }
    private void setUpDefaultRules() {
        try {
            rulesClass = Class.forName(DEFAULT_RULES);
            setSYSTEM(DEFAULT);
        } catch (ClassNotFoundException e) {

        }
    }

    /**
     * Example: "Rules.Combat.MAX" gives rules "Rules", so the active rules class is searched for a
     * nested class whose canonical name is its name plus ".Combat", and static field MAX is read
     * from it; with "Rules.MAX" the two dots coincide, no nested class matches, and the public
     * field MAX of the rules class itself is read. A path without a dot throws
     * StringIndexOutOfBoundsException.
     */
    public Object getFieldValue(String path) throws Exception {
        int lastDot = path.lastIndexOf(".");
        int firstDot = path.indexOf(".");

        String rules = path.substring(0,firstDot);

        Class cls;
        if(rules.equals("Rules"))
            cls = rulesClass;
        else
            cls = Class.forName(path.substring(0,lastDot));
        String className = cls.getName() + path.substring(firstDot,lastDot);
        Class[] cs = cls.getDeclaredClasses();
        Class target = null;
        for(int i = 0; i < cs.length; i++) {
            String name = cs[i].getCanonicalName();
            if(name.equals(className))
                target = cs[i];
        }

        String fieldName = path.substring(lastDot + 1);
        if(target != null) {
            Field f = target.getDeclaredField(fieldName);
            return f.get(target);
        }
        else {
            Field f = cls.getField(fieldName);
            return f.get(cls);
        }
    }

    /**
     * The nested class name is always built from rulesClass, even when the path starts with
     * another class name. The first declared method whose name matches is called on a fresh
     * instance made through the no-argument constructor; overloads are not told apart, and null is
     * returned when nothing matches.
     */
    public synchronized Object invokeMethod(String path, Object... params) throws Exception {
        int lastDot = path.lastIndexOf(".");
        int firstDot = path.indexOf(".");

        String className = rulesClass.getName() + path.substring(firstDot,lastDot);
        String methodName = path.substring(lastDot + 1);
        String rules = path.substring(0,firstDot);

        Class cls;
        if(rules.equals("Rules"))
            cls = rulesClass;
        else
            cls = Class.forName(path.substring(0,lastDot));

        Class[] cs =  cls.getDeclaredClasses();
        for(Class c:cs) {
            String cname = c.getCanonicalName();

            if(cname.equals(className)) {
                Method[] ms = c.getDeclaredMethods();
                for(Method m : ms) {
                    String name = m.getName();
                    if(name.equals(methodName)) {
                        Object obj = c.newInstance();
                        return m.invoke(obj,params);
                    }
                }
            }
        }
        return null;
    }

    public List<String> getAvailableGameSystems(AbstractApp app) {

        // The list is rebuilt only while it holds no entry or a single one; otherwise the cached
        // names are returned. DEFAULT is added once if no plug-in reports it.
        if(loadedGamesystems.isEmpty() || loadedGamesystems.size() == 1) {

            List<RulesPlugin> rules = locateRulesPlugins(app);
            for (RulesPlugin rulesPlugin : rules) {
                loadedGamesystems.add(rulesPlugin.getGameSystemName());
            }

            if(!loadedGamesystems.contains(DEFAULT))
                loadedGamesystems.add(DEFAULT);
        }
        // Sorts the shared list in place and returns it, not a copy.
        Collections.sort(loadedGamesystems);
        return loadedGamesystems;
    }

    private List<RulesPlugin> locateRulesPlugins(AbstractApp app) {
        HotFactoryLocator<RulesPlugin> locator = new HotFactoryLocator<RulesPlugin>("judge/addon/rules/");
        try {
            // Decryption failures are dropped so that plug-in jars already in the folder are still
            // scanned.
            decryptAndInjectAddonRules(app, locator);
        } catch (Exception e) {

        }
        locator.scanForJarChanges();

        List<RulesPlugin> rules = new ArrayList<RulesPlugin>();
        for (Factory<RulesPlugin> fac : locator.getFactories()) {
            rules.addAll(fac.getPlugins());
        }
        return rules;
    }

    private void decryptAndInjectAddonRules(AbstractApp app, HotFactoryLocator locator) throws Exception {
        List<File> filesEncrypted = JudgeFolderManager.locateEncryptedFilesByCategory("rules");
        for(File jar:filesEncrypted) {
            // Each encrypted jar is decrypted whole into memory with the app's key and injected
            // under its file name, so a jar with the same name is replaced.
            byte[] jarBytes = CryptUtil.decrypt(jar,app.getCryptPacket().getKey());
            locator.injectOrReplaceJarBytes(jar.getName(),jarBytes);
        }
    }
    /**
     * Clearing first forces getAvailableGameSystems to query the plug-ins again.
     */
    public List<String> rescanGameSystems(AbstractApp app) {
        loadedGamesystems.clear();
        return getAvailableGameSystems(app);
    }

    public synchronized ExecutorService getThreadPool(String name) {
        if(!threadPools.containsKey(name) || threadPools.get(name).isTerminated()) {
            Instant instant = Instant.now();
            long eventID = instant.toEpochMilli();
            // The suffix is taken once when the pool is created, so every thread of this pool gets
            // the same name: the pool name followed by the current epoch millisecond.
            threadPools.put(name, Executors.newCachedThreadPool((r) -> new Thread(r, name + eventID)));
        }
        return threadPools.get(name);
    }

    public synchronized ExecutorService getThreadPool(String name, ThreadFactory factory) {
        if(!threadPools.containsKey(name) || threadPools.get(name).isTerminated()) {

            if (factory == null) {
                threadPools.put(name, Executors.newCachedThreadPool());
            } else {
                threadPools.put(name, Executors.newCachedThreadPool(factory));
            }
        }
        return threadPools.get(name);
    }
    public synchronized ExecutorService getFixedThreadPool(String name, int threads, ThreadFactory factory) {
        // A non-positive thread count is raised to one.
        if(threads <= 0) {
            threads = 1;
        }

        if(!threadPools.containsKey(name) || threadPools.get(name).isTerminated()) {


            if(factory == null) {
                threadPools.put(name,Executors.newFixedThreadPool(threads, new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        // Unlike the cached pool, this factory takes a new millisecond suffix for
                        // each thread it creates.
                        Instant instant = Instant.now();
                        long eventID = instant.toEpochMilli();
                        return new Thread(r, name + eventID);
                    }
                }));
            } else {
                threadPools.put(name, Executors.newFixedThreadPool(threads, factory));
            }
        }
        return threadPools.get(name);
    }
    public ScheduledExecutorService getScheduledThreadPool(String name, ThreadFactory factory) {
        if(!threadPools.containsKey(name) || threadPools.get(name).isTerminated()) {
            if (factory == null) {
                threadPools.put(name, Executors.newSingleThreadScheduledExecutor());
            } else {
                threadPools.put(name, Executors.newSingleThreadScheduledExecutor(factory));
            }
        }
        // The cast only holds if the entry under this name was created as a scheduled executor; an
        // entry of another kind stored under the same name makes it throw ClassCastException.
        return (ScheduledExecutorService) threadPools.get(name);
    }
    public synchronized ExecutorService getThreadPool(String name, ExecutorService service) {
        if(!threadPools.containsKey(name) || threadPools.get(name).isTerminated()) {
            threadPools.put(name,service);
        }
        return threadPools.get(name);
    }
    /**
     * An existing pool under the name is shut down and replaced, not kept.
     */
    public synchronized void addThreadPool(String name, ExecutorService service) {
        if(!threadPools.containsKey(name)) {
            threadPools.put(name, service);
        } else {
            updateThreadPool(name, service);
        }
    }
    /**
     * Expects an entry under the name; shutdown is called first, then stop waits up to five
     * seconds before forcing it.
     */
    public synchronized void updateThreadPool(String name, ExecutorService service) {
        threadPools.get(name).shutdown();
        stop(threadPools.get(name), false);
        threadPools.remove(name);
        threadPools.put(name, service);
    }

    public synchronized boolean shutdownThreadPools() {
        lg.warn("Shutting down thread executor pools");
        Iterator it = threadPools.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String,ExecutorService> entry = (Map.Entry<String,ExecutorService>) it.next();
            // These two named pools are stopped at once; every other pool is given up to five
            // seconds to finish.
            if(entry.getKey().equalsIgnoreCase("BlockerRegion")) {
                stop(entry.getValue(), true);
            } else if (entry.getKey().equalsIgnoreCase("loopService")) {
                stop(entry.getValue(),true);
            } else {
                stop(entry.getValue(), false);
            }
        }
        threadPools.clear();
        return true;
    }
    public Logger getLogger() {
        return lg;
    }

    /**
     * Instant mode interrupts running tasks and does not wait; otherwise no new tasks are accepted
     * and running ones get up to five seconds. Whatever is still not terminated afterwards is
     * forced down in the finally block.
     */
    public static void stop(ExecutorService executor, boolean instant) {
        try {
            if(instant) {
                executor.shutdownNow();
                executor.awaitTermination(0, TimeUnit.SECONDS);
            } else {
                executor.shutdown();
                executor.awaitTermination(5, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            lg.warn("termination interrupted");
            executor.shutdownNow();
        } finally {
            if(!executor.isTerminated()) {
                lg.warn("Service shutdown immediately");
                executor.shutdownNow();
            }
        }
    }

    public static void sleep(int milliseconds) {
        try {
            TimeUnit.MILLISECONDS.sleep(milliseconds);
        } catch (InterruptedException e) {
            // Interruption is rethrown as an unchecked IllegalStateException, so callers need no
            // checked handling.
            throw new IllegalStateException(e);
        }
    }
    /**
     * Upper-cases only the first character; an empty string throws
     * StringIndexOutOfBoundsException.
     */
    public static String capitalize(String s) {
        s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
        return s;
    }

}
