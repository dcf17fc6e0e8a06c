/*
 * Holds one script library entry: its name, JavaScript text and descriptive fields, plus a
 * validity flag and whether it shows while locked. Library identity goes by name alone through
 * same, while equals and hashCode compare content. The library state inherited from LibraryObject
 * (enabled, locked, editable, id) plays no part in either.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.script;

import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.calsatro.util.CryptUtil;

import java.io.Serializable;
import java.util.Objects;

/**
 * A JavaScript function kept in the script library. The function carries the script's name, so
 * features call it as name() from their expressions and effects.
 */
public class Script extends LibraryObject implements Serializable, CryptUtil.Encryptable {
    private static final long serialVersionUID = 7451927001457733402L;

    public static final String TYPE_SCRIPT = "Script";

    private String name;
    private String script;
    private String source;
    private String product;
    private String description;
    private boolean valid;
    private boolean showWhenEncrypted;

    @Override
    public String getType() {
        return TYPE_SCRIPT;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getLevel() {
        // Scripts have no level, so this is always 0.
        return 0;
    }

    /**
     * Scripts share one namespace, so the name alone identifies one.
     */
    @Override
    public boolean same(LibraryObject object) {
        // The entry itself is excluded, so a library check on a stored script only finds other
        // entries with its name. Two null names also match, through Objects.equals.
        return object instanceof Script && object != this && Objects.equals(name, object.getName());
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isShowWhenEncrypted() {
        return showWhenEncrypted;
    }

    public void setShowWhenEncrypted(boolean showWhenEncrypted) {
        this.showWhenEncrypted = showWhenEncrypted;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // super.equals passes only when o has exactly the Script runtime class, which is why the
        // cast below cannot fail.
        if (!super.equals(o)) return false;
        Script other = (Script) o;
        // valid and showWhenEncrypted are not compared, so scripts differing only in those flags
        // are equal and hash alike.
        return Objects.equals(name, other.name) && Objects.equals(script, other.script)
                && Objects.equals(source, other.source) && Objects.equals(product, other.product)
                && Objects.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, script, source, product, description);
    }

    @Override
    public String toString() {
        // The name alone; null while no name is set.
        return name;
    }
}
