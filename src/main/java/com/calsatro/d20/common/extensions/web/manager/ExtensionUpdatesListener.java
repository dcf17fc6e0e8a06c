package com.calsatro.d20.common.extensions.web.manager;

/**
 * Told when a web extension is added, changed (enabled or disabled) or removed.
 */
public interface ExtensionUpdatesListener {

   void update(WebExtension extension);

   void create(WebExtension extension);

   void delete(WebExtension extension);
}
