/*
 * Holds the editable state of one product: its identity handle, upload bookkeeping, image and
 * description text, and lists of content ids and file paths grouped by kind. Getters return the
 * stored collections themselves, so callers change the blueprint by adding to them, while setters
 * replace a collection wholesale. Collections built in the constructor are non-null until a setter
 * passes null, and the later group of fields starts null and is created by its getter on first
 * use. The static KEYS and generateRulesMapping pair rule keys with file names, and isRuleSelected
 * tests a key against _rules. toString and peekProductID both go through the handle.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.lf.LastUpdatedCellRenderer;
import com.calsatro.d20.dm.dlc.DownloadedProduct;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Local description of a Product's contents and presentation, tied to one ProductHandle.
 * Getter/setter pairs expose each field directly.
 */
public final class ProductBlueprintModel {
	/**
	 * These strings are the rule keys. isRuleSelected compares them by equals against _rules, so
	 * renaming one changes which stored selections still match.
	 */
	static final String CLASSES = "Classes";
	static final String FEATS = "Feats";
	static final String SKILLS = "Skills";
	static final String SPELLS = "Spells";
	static final String MARKERS = "Markers";
	static final String STATS = "Stats";
	static final String STATUS = "Status";

	/**
	 * KEYS and RULES_FILENAMES are parallel: the same index pairs a key with its file, e.g. index
	 * 3 pairs SPELLS with "spells.txt". Both arrays must keep the same length and order.
	 */
	static final String[] KEYS = { CLASSES, FEATS, SKILLS, SPELLS, MARKERS, STATS, STATUS };

	/**
	 * Only generateRulesMapping reads this array. The first four entries are text files and the
	 * last three are zip archives.
	 */
	private static final String[] RULES_FILENAMES = { "classes.txt", "feats.txt", "skills.txt", "spells.txt", "markers.zip", "stats.zip", "status.zip" };

	/**
	 * Held by reference. After setHandle, toString and peekProductID use the new handle, and a
	 * null handle makes both throw NullPointerException.
	 */
	private ProductHandle _handle;

	private boolean _localChanges;
	/**
	 * isUploaded passes this raw value to LastUpdatedCellRenderer.isUploaded, so what counts as
	 * uploaded is decided there, not here.
	 */
	private long _lastUploaded;

	private String _imagePath;
	private String _thumbPath;

	private String _description;

	private List<String> _optionalPaths;

	private List<Short> _maps,
			_creatures,
			_handouts;
	private List<String> _flrPaths,
			_ctrPaths,
			_itemPaths;
	/**
	 * A set, so adding the same rule key twice keeps one entry. The constructor creates it as a
	 * HashSet with no defined iteration order.
	 */
	private Set<String> _rules;

	private List<String> _lightsPaths,
			_markersPaths,
			_statusPaths;
	private Set<String> _addonsRulesPaths,
			_scriptFilesPaths;
	private List<Short> _behaviors,
			_triggers,
			_pools,
			_creatureClassTemplates,
			_scripts;

	private ProductTeaserModel _teaser;

	/**
	 * Builds a blueprint on a placeholder handle with id -1 and name "?".
	 */
	@Deprecated
	public ProductBlueprintModel() {
		this( new ProductHandle() );
	}

	/**
	 * The handle is stored as given with no null check. The constructor fills only the fields
	 * above _lightsPaths, and the rest are left to their lazy getters.
	 */
	ProductBlueprintModel(ProductHandle handle) {
		_handle = handle;

		// A new blueprint counts as locally changed and never uploaded, which is what -1 marks.
		_localChanges = true;
		_lastUploaded = -1;

		_imagePath = "";
		_thumbPath = "";
		_description = "";

		_optionalPaths = new ArrayList<>();

		_maps = new ArrayList<>();
		_creatures = new ArrayList<>();
		_handouts = new ArrayList<>();
		_flrPaths = new ArrayList<>();
		_ctrPaths = new ArrayList<>();
		_itemPaths = new ArrayList<>();
		_rules = new HashSet<>();

		// Each blueprint gets its own teaser instance, so editing one blueprint's teaser does not
		// affect another's.
		_teaser = new ProductTeaserModel();
	}

	public ProductHandle getHandle() {
		return _handle;
	}

	public void setHandle(ProductHandle handle) {
		_handle = handle;
	}

	public boolean isLocalChanges() {
		return _localChanges;
	}

	public void setLocalChanges(boolean localChanges) {
		_localChanges = localChanges;
	}

	boolean isUploaded() {
		// With the -1 set by the constructor, the result depends entirely on how
		// LastUpdatedCellRenderer treats that value.
		return LastUpdatedCellRenderer.isUploaded(_lastUploaded);
	}

	public long getLastUploaded() {
		return _lastUploaded;
	}

	public void setLastUploaded(long lastUploaded) {
		_lastUploaded = lastUploaded;
	}

	public String getImagePath() {
		return _imagePath;
	}

	public void setImagePath(String imagePath) {
		_imagePath = imagePath;
	}

	public String getThumbPath() {
		return _thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		_thumbPath = thumbPath;
	}

	/**
	 * Stored as Base64 of the platform-default-charset bytes. peekDescription decodes with the
	 * default charset too, so text survives only if the charset is the same on both sides.
	 * getDescription and setDescription work on the encoded form.
	 */
	void pokeDescription(String desc) {
		// A null desc throws NullPointerException at getBytes, before _description is changed.
		_description = ObjectLibrary.base64EncodeBytes(desc.getBytes());
	}

	String peekDescription() {
		// Decodes whatever is stored. A value put in through setDescription must therefore already
		// be Base64, or decoding may fail.
		return new String(ObjectLibrary.base64DecodeString(_description));
	}

	@Deprecated
	public String getDescription() {
		return _description;
	}

	@Deprecated
	public void setDescription(String description) {
		_description = description;
	}

	public List<String> getOptionalPaths() {
		return _optionalPaths;
	}

	public void setOptionalPaths(List<String> optionalPaths) {
		_optionalPaths = optionalPaths;
	}

	public List<Short> getMaps() {
		return _maps;
	}

	public void setMaps(List<Short> maps) {
		_maps = maps;
	}

	public List<Short> getCreatures() {
		return _creatures;
	}

	public void setCreatures(List<Short> creatures) {
		_creatures = creatures;
	}

	public List<Short> getHandouts() {
		return _handouts;
	}

	public void setHandouts(List<Short> handouts) {
		_handouts = handouts;
	}

	public List<String> getFlrPaths() {
		return _flrPaths;
	}

	public void setFlrPaths(List<String> flrPaths) {
		_flrPaths = flrPaths;
	}

	public List<String> getCtrPaths() {
		return _ctrPaths;
	}

	public void setCtrPaths(List<String> ctrPaths) {
		_ctrPaths = ctrPaths;
	}

	public List<String> getItemPaths() {
		return _itemPaths;
	}

	public void setItemPaths(List<String> itemPaths) {
		_itemPaths = itemPaths;
	}

	public Set<String> getRules() {
		return _rules;
	}

	public void setRules(Set<String> rules) {
		_rules = rules;
	}

	// Blueprints saved before these lists existed read them as null, so each starts empty on first
	// use.

	public List<String> getLightsPaths() {
		// The new list is kept in the field, so items added through the returned reference persist
		// in the blueprint.
		if (null == _lightsPaths)
			_lightsPaths = new ArrayList<>();
		return _lightsPaths;
	}

	public void setLightsPaths(List<String> lightsPaths) {
		_lightsPaths = lightsPaths;
	}

	public List<String> getMarkersPaths() {
		if (null == _markersPaths)
			_markersPaths = new ArrayList<>();
		return _markersPaths;
	}

	public void setMarkersPaths(List<String> markersPaths) {
		_markersPaths = markersPaths;
	}

	public List<String> getStatusPaths() {
		if (null == _statusPaths)
			_statusPaths = new ArrayList<>();
		return _statusPaths;
	}

	public void setStatusPaths(List<String> statusPaths) {
		_statusPaths = statusPaths;
	}

	public Set<String> getAddonsRulesPaths() {
		// Unlike the list fields, this is a set, so duplicate paths collapse into one entry.
		if (null == _addonsRulesPaths)
			_addonsRulesPaths = new HashSet<>();
		return _addonsRulesPaths;
	}

	public void setAddonsRulesPaths(Set<String> addonsRulesPaths) {
		_addonsRulesPaths = addonsRulesPaths;
	}

	public Set<String> getScriptFilesPaths() {
		if (null == _scriptFilesPaths)
			_scriptFilesPaths = new HashSet<>();
		return _scriptFilesPaths;
	}

	public void setScriptFilesPaths(Set<String> scriptFilesPaths) {
		_scriptFilesPaths = scriptFilesPaths;
	}

	public List<Short> getBehaviors() {
		if (null == _behaviors)
			_behaviors = new ArrayList<>();
		return _behaviors;
	}

	public void setBehaviors(List<Short> behaviors) {
		_behaviors = behaviors;
	}

	public List<Short> getTriggers() {
		if (null == _triggers)
			_triggers = new ArrayList<>();
		return _triggers;
	}

	public void setTriggers(List<Short> triggers) {
		_triggers = triggers;
	}

	public List<Short> getPools() {
		if (null == _pools)
			_pools = new ArrayList<>();
		return _pools;
	}

	public void setPools(List<Short> pools) {
		_pools = pools;
	}

	public List<Short> getCreatureClassTemplates() {
		if (null == _creatureClassTemplates)
			_creatureClassTemplates = new ArrayList<>();
		return _creatureClassTemplates;
	}

	public void setCreatureClassTemplates(List<Short> creatureClassTemplates) {
		_creatureClassTemplates = creatureClassTemplates;
	}

	public List<Short> getScripts() {
		if (null == _scripts)
			_scripts = new ArrayList<>();
		return _scripts;
	}

	public void setScripts(List<Short> scripts) {
		_scripts = scripts;
	}

	boolean isRuleSelected(String key) {
		// This reads _rules directly with no lazy creation, so after setRules(null) it throws
		// NullPointerException. areRulesEmpty below behaves the same way.
		return _rules.contains(key);
	}

	boolean areRulesEmpty() {
		return _rules.isEmpty();
	}

	/**
	 * A new map on each call. LinkedHashMap keeps KEYS order, e.g. Classes first and Status last.
	 */
	public static Map<String, String> generateRulesMapping() {
		Map<String, String> mapping = new LinkedHashMap<>();
		// The loop is bounded by KEYS.length and indexes RULES_FILENAMES with the same i. For
		// example, i = 4 puts Markers -> markers.zip. A shorter RULES_FILENAMES would throw
		// ArrayIndexOutOfBoundsException, and extra file names would be skipped.
		for (int i = 0; i < KEYS.length; i++)
			mapping.put(KEYS[i], RULES_FILENAMES[i]);
		return mapping;
	}

	public ProductTeaserModel getTeaser() {
		return _teaser;
	}


	public void setTeaser(ProductTeaserModel teaser) {
		_teaser = teaser;
	}

	public Integer peekProductID() {
		// The handle's int id is autoboxed and passed to DownloadedProduct.peekID, and the
		// returned Integer comes from there unchanged.
		return DownloadedProduct.peekID( _handle.getId() );
	}

	public static final String ARCHIVE_KEY = "blueprint.dat";

	@Override
	public String toString() {
		// ProductHandle.toString returns its name, which setName turns into "?" when given null,
		// so this gives the product name or "?".
		return _handle.toString();
	}
}
