/*
 * Keeps the set of web extensions, loading it from an XML file in the app's preference folder at
 * construction and writing it back through save and a JVM shutdown hook. Loading merges built-in
 * defaults that the file lacks. create, remove and update notify the registered listeners. If
 * loading failed, every later write is skipped.
 */
package com.calsatro.d20.common.extensions.web.manager;

import com.ralvavia.temp_extraction.plugin.feature.service.xml.CommonXMLExporter;
import com.calsatro.d20.common.AbstractApp;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class WebExtensionsManager {

   /**
    * Built-in entries used when the preference file is absent, or added when the file lacks them.
    */
   private static final Set<WebExtension> defaultExtensions = new HashSet<>();
   private final CommonXMLExporter<Set<WebExtension>> exporter;
   private Logger lg = Logger.getLogger(WebExtensionsManager.class.getName());
   private Set<WebExtension> extensions;
   private List<ExtensionUpdatesListener> listeners = new ArrayList<>();
   private AbstractApp abstractApp;
   /**
    * volatile because it is read on the save threads and the shutdown hook, not on the
    * constructing thread.
    */
   private volatile boolean importFailed;

   static {
      defaultExtensions.add(new WebExtension("Discord", "https://discordapp.com/channels/@me", false, true));
      defaultExtensions.add(new WebExtension("SyrinScape", "https://www.syrinscape.com/online/master/#/", false, true));
   }

   public WebExtensionsManager(AbstractApp abstractApp) {
      this.abstractApp = abstractApp;
      // A synchronized set, because save threads copy it while other threads change it. Copying
      // still needs the explicit lock taken in getSaveThread.
      extensions = Collections.synchronizedSet(new HashSet<>());
      exporter = new CommonXMLExporter<>();
      initExporter(abstractApp);
   }

   public static File definePrefFile(AbstractApp app) {
      return new File(app.getFixedPrefFolder(), "web_extensions.xml");
   }

   public List<ExtensionUpdatesListener> getListeners() {
      return listeners;
   }

   private void initExporter(AbstractApp abstractApp) {
      importExtensions(abstractApp);
      Runtime.getRuntime().addShutdownHook(getSaveThread(abstractApp));
   }

   private Thread getSaveThread(AbstractApp abstractApp) {
      return new Thread(() -> {
         try {
            // After a failed import the set was cleared, so writing now would replace the file on
            // disk with an empty list.
            if (importFailed)
               return;
            Set<WebExtension> snapshot;
            synchronized (extensions) {
               // The copy is taken under the set's lock so the export iterates a stable snapshot.
               snapshot = new HashSet<>(extensions);
            }
            // Serializes overlapping saves, e.g. two quick create calls, so they do not write the
            // file at once.
            synchronized (exporter) {
               exporter.exportToXML(snapshot, definePrefFile(abstractApp));
            }
         } catch (Exception e) {
            lg.error(e);
         }
      });
   }

   public void save() {
      getSaveThread(abstractApp).start();
   }

   private void importExtensions(AbstractApp abstractApp) {
      try {
         File file = definePrefFile(abstractApp);
         if (file.exists()) {
            Set<WebExtension> imported = exporter.importFromXML(definePrefFile(abstractApp));
            // Defaults are added only when the file lacks them, so an equal entry from the file is
            // the one kept.
            for (WebExtension extension : defaultExtensions) {
               if (!imported.contains(extension))
                  extensions.add(extension);
            }
            extensions.addAll(imported);
         } else
            extensions.addAll(defaultExtensions);
      } catch (UserVisibleException e) {
         e.printStackTrace();
         importFailed = true;
         extensions.clear();
      }
   }

   public Set<WebExtension> getExtensions() {
      return extensions;
   }

   public AbstractApp getAbstractApp() {
      return abstractApp;
   }

   /**
    * Only notifies listeners. Nothing is saved here.
    */
   public void update(WebExtension extension) {
      listeners.forEach(i -> i.update(extension));
   }

   public boolean remove(WebExtension extension) {
      // Listeners hear of a deletion only if the extension was present. This path does not save.
      if (extensions.remove(extension)) {
         listeners.forEach(i -> i.delete(extension));
         return true;
      }
      return false;
   }

   public WebExtension create(String name, String link, Long uin, boolean heavy, boolean selected) {
      WebExtension extension;
      if (uin == null)
         extension = new WebExtension(name, link, selected, heavy, false);
      else
         extension = new WebExtension(name, link, uin, selected, heavy, false);
      extensions.add(extension);
      // save writes on a new thread, so listeners may be told of the new extension before the file
      // is written.
      save();
      listeners.forEach(i -> i.create(extension));
      return extension;
   }

}
