package com.calsatro.d20.common.extensions.web.manager;

import java.util.Objects;

/**
 * A web page shown as a tab of the web extensions gump. An extension may be bound to a creature
 * (its UIN), whose data the page can then reach. Two extensions are the same when name and link
 * match. Stored as a bean, so every field has a getter and a setter.
 */
public class WebExtension {

   private String _name;
   private String _link;
   private Long _uin;
   private boolean _enabled;
   private boolean _heavy;
   private boolean _default;

   public WebExtension() {
   }

   public WebExtension(String name, String link, boolean enabled, boolean isDefault) {
      this(name, link, enabled, false, isDefault);
   }

   public WebExtension(String name, String link, boolean enabled, boolean heavy, boolean isDefault) {
      this(name, link, null, enabled, heavy, isDefault);
   }

   public WebExtension(String name, String link, Long uin, boolean enabled, boolean heavy, boolean isDefault) {
      _name = name;
      _link = link;
      _uin = uin;
      _enabled = enabled;
      _heavy = heavy;
      _default = isDefault;
   }

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      _name = name;
   }

   public String getLink() {
      return _link;
   }

   public void setLink(String link) {
      _link = link;
   }

   public Long getUIN() {
      return _uin;
   }

   public void setUIN(Long uin) {
      _uin = uin;
   }

   public boolean isEnabled() {
      return _enabled;
   }

   public void setEnabled(boolean enabled) {
      _enabled = enabled;
   }

   public boolean isHeavy() {
      return _heavy;
   }

   public void setHeavy(boolean heavy) {
      _heavy = heavy;
   }

   public boolean isDefault() {
      return _default;
   }

   public void setDefault(boolean isDefault) {
      _default = isDefault;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof WebExtension))
         return false;
      WebExtension other = (WebExtension) o;
      return Objects.equals(_name, other._name) && Objects.equals(_link, other._link);
   }

   @Override
   public int hashCode() {
      return Objects.hash(_name, _link);
   }

   @Override
   public String toString() {
      return _name + " (" + _link + ")";
   }
}
