package com.ralvavia.temp_extraction.plugin.feature.model.trigger;

import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.sync.SynchronizableLibraryObject;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.util.CryptUtil;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Something on a creature that gives it features through pools: a trait, an item, a special
 * ability or a map marker. Triggers are kept in the trigger library and copied onto creatures;
 * an unmodified copy follows the library entry with the same name and source.
 */
public abstract class FeatureTrigger extends SynchronizableLibraryObject implements Serializable, CryptUtil.Encryptable {
    private static final long serialVersionUID = 6392470339585466451L;

    public static final String TYPE_SPECIAL_ABILITY = "Special Ability";

    protected String id;
    protected String name;
    protected byte level;
    protected String source;
    protected String product = "";
    protected String tab;
    protected String description;
    protected byte[] descriptionByteArray;
    protected boolean equipped;
    protected List<Pool> pools = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
        return level;
    }

    public void setLevel(int level) {
        this.level = (byte) level;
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

    public String getTab() {
        return tab;
    }

    public void setTab(String tab) {
        this.tab = tab;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The text is also kept UTF-16 encoded, the form descriptions travel in.
     */
    public void setDescription(String description) {
        this.description = description;
        this.descriptionByteArray = description == null ? null : description.getBytes(StandardCharsets.UTF_16);
    }

    public boolean isEquipped() {
        return equipped;
    }

    public void setEquipped(boolean equipped) {
        this.equipped = equipped;
    }

    public List<Pool> getPools() {
        return pools;
    }

    public void setPools(List<Pool> pools) {
        this.pools = pools;
    }

    /**
     * One line per pool, e.g. "3 / 10 : Per Day"; pools are separated by ", ".
     */
    public String getPoolDescription() {
        StringBuilder builder = new StringBuilder();
        for (Pool pool : pools) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(pool.getDescription());
        }
        return builder.toString();
    }

    public void addPool(Pool pool) {
        pool.setSourceLink(this);
        pools.add(pool);
    }

    /**
     * Same kind and name ignoring case; source decides between library candidates later.
     */
    public boolean sameNameAndSourceType(FeatureTrigger trigger) {
        return trigger != null && Objects.equals(getType(), trigger.getType())
                && getName() != null && getName().equalsIgnoreCase(trigger.getName());
    }

    /**
     * Library identity: same kind, name and source (both ignoring case).
     */
    @Override
    public boolean same(LibraryObject object) {
        if (!(object instanceof FeatureTrigger) || object == this) {
            return false;
        }
        FeatureTrigger trigger = (FeatureTrigger) object;
        return sameNameAndSourceType(trigger)
                && (getSource() == null ? trigger.getSource() == null : getSource().equalsIgnoreCase(trigger.getSource()));
    }

    /**
     * Takes the library entry's shared properties: description, product, tab, lock and pools
     * (deep copies, linked back to this trigger). Name and source stay, they identify the entry.
     */
    public void syncPropertiesFrom(FeatureTrigger trigger) {
        setDescription(trigger.getDescription());
        setProduct(trigger.getProduct());
        setTab(trigger.getTab());
        setEncrypted(trigger.isEncrypted());
        setIdInLib(trigger.getIdInLib());
        List<Pool> copies = new ArrayList<>();
        for (Pool pool : trigger.getPools()) {
            Pool copy = (Pool) ObjectLibrary.deepCloneUsingSerialization(pool);
            copy.setSourceLink(this);
            copies.add(copy);
        }
        this.pools = copies;
    }

    /**
     * Links every pool to this trigger and refreshes it from the enabled library pool of the same
     * name and template, when the pool library is running.
     */
    public void syncPools() {
        AbstractApp app = Rules.getInstance().getAbstractApp();
        for (Pool pool : pools) {
            pool.setSourceLink(this);
            if (app == null || app.accessPoolLibrary() == null) {
                continue;
            }
            for (Pool libraryPool : app.accessPoolLibrary().getEnabledPools()) {
                if (libraryPool.getName().equals(pool.getName())
                        && Objects.equals(libraryPool.getTemplateName(), pool.getTemplateName())) {
                    pool.syncProperties(libraryPool);
                    break;
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        FeatureTrigger that = (FeatureTrigger) o;
        return level == that.level
                && Objects.equals(id, that.id)
                && Objects.equals(name, that.name)
                && Objects.equals(source, that.source)
                && Objects.equals(product, that.product)
                && Objects.equals(tab, that.tab)
                && Objects.equals(description, that.description)
                && Objects.equals(pools, that.pools);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), id, name, level, source, product, tab, description, pools);
    }

    @Override
    public String toString() {
        return name;
    }
}
