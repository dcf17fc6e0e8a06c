/*
 * Accepts a JavaFX node when its runtime class is the configured class or a subclass of it.
 */
package com.evrenix.jfx.function;

import java.util.function.Predicate;

import javafx.scene.Node;

public final class InstanceOfNodeFilter implements Predicate<Node> {
   private final Class<? extends Node> _clazz;

   public InstanceOfNodeFilter(Class<? extends Node> clazz) {
      _clazz = clazz;
   }

   @Override
   public boolean test(Node t) {
      // A null node throws here, because getClass is called on it.
      return _clazz.isAssignableFrom(t.getClass());
   }
}
