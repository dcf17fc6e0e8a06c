/*
 * Holds one inventory item whose attributes live in an insertion-ordered map, admitting only keys
 * listed in KEYS. Typed accessors convert stored values and supply defaults when a key is absent:
 * quantity 1, weight 0, damage 1d6, stackable true. Several assign methods remove a key instead of
 * storing its default. The static decode parses "key=value|key=value" text into the map through
 * the per-key decode helper, and encode writes the map back in the same pair form. Equality,
 * hashing and ordering are computed from the name and the accessor results rather than from the
 * raw map.
 */
package com.calsatro.d20.common.item;

import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

public class ItemTemplate extends FeatureTrigger implements Comparable, Serializable
{
	private static final long serialVersionUID = 5358342356656799891L;

	/**
	 * The whitelist checked by ratifyProperty; Keys constants missing here, such as SIZE, USES,
	 * CRIT, SOURCE or PRODUCT, are refused by assignProperty.
	 */
	public static final String[] KEYS = new String[] { Keys.IMAGE_ID, Keys.NAME, Keys.TAGS,Keys.INFO, Keys.INFO_BYTE_ARRAY, Keys.WIDTH, Keys.HEIGHT, Keys.WEIGHT, Keys.QUANTITY, Keys.AMMO, Keys.RECHARGE, Keys.DMG, Keys.STACKABLE };

	public static final String TYPE_ITEM="Item";

	public static final ArrayList<String> AMMO_TYPES;
	static
	{
		ArrayList<String> AT = new ArrayList<String>();
		AT.add("1-hand");
		AT.add("2-hand");
		AT.add("off-hand");
		AT.add("thrown");
		AT.add("bow");
		AT.add("bullet");
		AT.add("crossbow");
		AT.add("touch");
		AT.add("ray");
		AMMO_TYPES = new ArrayList<String>();
		AMMO_TYPES.addAll(AT);
	}
	/**
	 * Quantity is kept as text, so this default is stored as the string "1".
	 */
	private static final int DEFAULT_QUANTITY = 1;
	
	/**
	 * StringTokenizer treats this as a delimiter character, so consecutive delimiters produce no
	 * empty tokens.
	 */
	private static final String DELIMITER = "|";

	/**
	 * Insertion order is kept, so encode emits pairs in assignment order; values may be String,
	 * Short, Float, Dice, Boolean, TagSet or byte[].
	 */
	private Map _properties;

	/**
	 * A random UUID is assigned only when no id is present yet; the name goes both to the name
	 * field and into the map.
	 */
	public ItemTemplate()
	{
		if(null==getId() || getId().isEmpty())
			setId(UUID.randomUUID().toString());
		_properties = new LinkedHashMap();

		assignProperty(Keys.NAME, "Unknown Item");
		setName("Unknown Item");

		setSource(TYPE_ITEM);
		setProduct(TYPE_ITEM);
		setTab(TYPE_ITEM);
		assignQuantity(String.valueOf(DEFAULT_QUANTITY));
	}

	/**
	 * Defaults are applied first, then every entry passes through decode and may override them; a
	 * parse failure in decode propagates out of this constructor.
	 */
	public ItemTemplate(Properties properties)
	{
		if(null==getId() || getId().isEmpty())
			setId(UUID.randomUUID().toString());
		_properties = new LinkedHashMap();

		assignProperty(Keys.NAME, "Unknown Item");
		setName("Unknown Item");

		setSource(TYPE_ITEM);
		setProduct(TYPE_ITEM);
		setTab(TYPE_ITEM);
		assignQuantity(String.valueOf(DEFAULT_QUANTITY));

		Iterator i = properties.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry entry = (Map.Entry) i.next();
			String key = new String(entry.getKey().toString());
			String property = new String(entry.getValue().toString());

			decode(key, property, this);
		}
	}

	/**
	 * Tag sets are copied into a new TagSet so the copy's tags can change independently; other map
	 * values are shared by reference.
	 */
	@SuppressWarnings("unchecked")
	public ItemTemplate(ItemTemplate template)
	{
		if (null == getId() || getId().isEmpty())
			setId(UUID.randomUUID().toString());
		try {
			_properties = new LinkedHashMap();
			if (template._properties != null)
				template._properties.forEach((key, value) -> {
					if (value instanceof TagSet) {
						TagSet tags = new TagSet();
						tags.addAll((TagSet) value);
						value = tags;
					}
					assignProperty((String) key, value);
				});

			this.pools = new ArrayList<>();
			if (template.getPools() != null) {
				template.getPools()
						.forEach(pool -> {
							pools.add(pool);
						});
			}

			// The copy adopts the template's id, replacing any random id assigned above.
			setId(template.getId());

			setIdInLib(template.getIdInLib());
			setName(template.getName());

			setSource(template.getSource());
			setProduct(template.getProduct());
			setTab(template.getTab());

			// An absent quantity reads as "" and is stored as ""; resolveQuantity later fails to
			// parse it, removes it and reports 1.
			assignQuantity(String.valueOf(template.accessQuantity()));

			// Replaces the shallow pool list built above with a serialization deep clone; any
			// exception in this block resets the map to defaults and is logged.
			this.pools = (List<Pool>) ObjectLibrary.deepCloneUsingSerialization((Serializable) template.getPools());
		} catch (Exception e) {
			_properties = new LinkedHashMap();

			assignProperty(Keys.NAME, "unknown Item");
			setName("unknown Item");

			setSource(TYPE_ITEM);
			setProduct(TYPE_ITEM);
			setTab(TYPE_ITEM);
			assignQuantity(String.valueOf(DEFAULT_QUANTITY));
			LoggingManager.severe(ItemTemplate.class, "Failed to clone properties", e);
		}
	}
	
	/**
	 * Each token is split at its first '='. A token without '=' makes substring throw, and it is
	 * logged and skipped. For example, "name=Sword|weight=4.5" yields the name Sword and the
	 * weight 4.5f.
	 */
	public static ItemTemplate decode(String text)
	{
		ItemTemplate item = new ItemTemplate();
		
		StringTokenizer sToke = new StringTokenizer(text, DELIMITER);
		while(sToke.hasMoreTokens())
		{
			String encoded = sToke.nextToken();
			try
			{
				int equalAt = encoded.indexOf("=");
				String key = encoded.substring(0, equalAt);
				String property = encoded.substring(equalAt + 1);

				decode(key, property, item);

			}
			catch (Exception e)
			{
				LoggingManager.warn(ItemTemplate.class, "Ignoring bad Item property: " + encoded);
			}
		}
		
		return item;
	}

	/**
	 * Converts the text value to the type each accessor expects; parse exceptions are not caught
	 * here.
	 */
	private static void decode(String key, String property, ItemTemplate item)
	{
		if( Keys.NAME.equals(key) )
		{
			item.setName(property);
			item.assignProperty(new String(key), new String(property));
		} else if (Keys.IMAGE_ID.equals(key))
		{
			// Text outside the short range, or non-numeric text, throws NumberFormatException.
			item.assignImageID(Short.parseShort(property));
		} else if( Keys.WEIGHT.equals(key) )
		{
			item.assignWeight(Float.parseFloat(property));
		} else if( Keys.TAGS.equals(key) )
		{
			// A value with no comma-separated tokens yields null, leaving existing tags untouched.
			Set tags = TagSet.decode_Tags(property);
			if( tags != null )
				item.assignProperty(Keys.TAGS, tags);
		} else if( Keys.DMG.equals(key) )
		{
			item.assignDamage(decode_Dmg(property)); 
		} else if( Keys.STACKABLE.equals(key) )
		{
			item.assignStackable(Boolean.valueOf(property));
		} else
		{
			// Any remaining key is stored as text, still subject to the KEYS whitelist.
			item.assignProperty(new String(key), new String(property));
		}
	}
	
	/**
	 * Malformed dice text falls back to 1d6, the same value accessDamage returns when no damage is
	 * stored.
	 */
	private static Dice decode_Dmg(String property)
	{
		try
		{
			return new Dice(property);
		}
		catch (DiceFormatException dfe)
		{
			return new Dice(1, 6);
		}
	}

	/**
	 * An absent weight counts as 0 and an absent quantity counts as 1. For example, weight 2.5
	 * with quantity 4 plus weight 1.0 with no quantity gives 11.0.
	 */
	public static float calculateEncumbrance(List<ItemTemplate> items)
	{
		float weight = 0;
		Iterator<ItemTemplate> i = items.iterator();
		while (i.hasNext())
		{
			ItemTemplate item = i.next();

			weight += item.accessWeight() * item.resolveQuantity();
		}
		return weight;
	}

	/**
	 * Copies info, weight and damage only from another ItemTemplate; a zero weight or d6 damage
	 * causes the key to be removed.
	 */
	public void syncPropertiesFrom(FeatureTrigger trigger)
	{
		super.syncPropertiesFrom(trigger);

		if(trigger instanceof ItemTemplate)
		{
			final ItemTemplate trig=(ItemTemplate)trigger;
			assignInfo(trig.accessInfo());
			assignWeight(trig.accessWeight());
			assignDamage(trig.accessDamage());
		}
	}

	/**
	 * Calls rest on each pool; a null or empty list does nothing.
	 */
	public void restPoolIfExist() {
		if (null != pools && pools.isEmpty() == false) {
			for (Pool pool : pools) {
				pool.rest();
			}
		}
	}
	
	/**
	 * Compares only the name and the info text; quantity, weight and tags are ignored.
	 */
	public boolean isSameItemType(ItemTemplate template)
	{
		if( ! this.getName().equals( template.getName() ) )
			return false;
		if( ! this.accessInfo().equals( template.accessInfo() ) )
			return false;
		
		return true;
	}

	/**
	 * Consumes one of this item.
	 * 
	 * @return True if this item should be removed from inventory.
	 */
	public boolean consume()
	{
		// There is no lower bound: quantity 1 becomes 0 and returns true, and quantity 0 becomes
		// -1 and also returns true.
		int quant = resolveQuantity() - 1;
		assignQuantity(String.valueOf(quant));
		return quant <= 0;
	}

	/**
	 * Only the key is checked; the value argument plays no part.
	 */
	private boolean ratifyProperty(String key, Object property)
	{
		for (int i = 0; i < KEYS.length; i++)
		{
			if (KEYS[i].equals(key))
				return true;
		}
		return false;
	}

	/**
	 * A missing id yields 0; the reset is a no-op because the key is already absent.
	 */
	public short accessImageID()
	{
		Short id = (Short) accessProperty(Keys.IMAGE_ID);
		if( id == null )
		{
			LoggingManager.debug(ItemTemplate.class, "Image "+toString()+" is not assigned an image ID");
			resetProperty(Keys.IMAGE_ID);
			return 0;
		}
		return id.shortValue();
	}

	public void assignImageID(short id)
	{
		// Zero is stored as absence, so accessImageID returns 0 in both cases.
		if (id == 0)// don't assign property for 0
			resetProperty(Keys.IMAGE_ID);
		else
			assignProperty(Keys.IMAGE_ID, new Short(id));
	}

	/**
	 * An absent flag means the item is stackable.
	 */
	public Boolean accessStackable()
	{
		Boolean stackable = (Boolean) accessProperty(Keys.STACKABLE);
		if (stackable != null)
		{
			return stackable;
		}
		return true;
	}

	public void assignStackable(Boolean stackable)
	{
		assignProperty(Keys.STACKABLE, stackable);
	}

	/**
	 * Returns the info text, preferring the UTF-16 encoded byte array and falling back
	 * to the plain info property.
	 * @return the info text, never null
	 */
	public String accessInfo()
	{
		// The UTF-16 bytes are tried first; an empty decoded string falls back to the plain INFO
		// text.
		String info = "";
		if ( accessProperty(Keys.INFO_BYTE_ARRAY) instanceof byte[] )
		{
			info = new String((byte[]) accessProperty(Keys.INFO_BYTE_ARRAY), StandardCharsets.UTF_16);
		}
		if ( info.isEmpty() )
		{
			info = (String) accessProperty(Keys.INFO);
		}
		if (info != null)
			return info;

		return "";
	}

	/**
	 * Returns the raw text, or "" when absent, unlike resolveQuantity, which reports 1.
	 */
	public String accessQuantity()
	{
		String quantity = (String) accessProperty(Keys.QUANTITY);
		if (quantity != null)
			return quantity;

		return "";
	}
	/**
	 * Increase the quantity.
	 * @param count
	 */
	public void increaseQuantity(int count)
	{
		// Works through resolveQuantity, so an unparsable stored value counts as 1; for example,
		// "3" plus 2 stores "5".
		assignQuantity(String.valueOf(resolveQuantity()+count));
	}

	/**
	 * Decrease the quantity.
	 * @param count
	 */
	public void decreaseQuantity(int count)
	{
		// There is no floor, so the stored quantity can become negative.
		assignQuantity(String.valueOf(resolveQuantity()-count));
	}

	/**
	 * Unparsable text is removed and treated as 1; for example, "abc" is dropped and 1 is
	 * returned.
	 */
	public int resolveQuantity()
	{
		String quantity = (String) accessProperty(Keys.QUANTITY);
		if (null == quantity)
			return 1;
		
		try
		{
			return Integer.parseInt(quantity);
		} catch (NumberFormatException nfe)
		{// Bad value, remove it
			resetProperty(Keys.QUANTITY);
			return 1;
		}
	}

	public void assignName(String name)
	{
		this.setName(name);
	}

	/**
	 * Stores the text without validation; parsing happens only in resolveQuantity.
	 */
	public void assignQuantity(String quantity)
	{
		assignProperty(Keys.QUANTITY, quantity);
	}

	/**
	 * Stores the info both as text and as a UTF-16 encoded byte array.
	 * @param info
	 */
	public void assignInfo(String info)
	{
		// Both forms are stored so that accessInfo can prefer the byte array.
		assignProperty(Keys.INFO, info);
		assignProperty(Keys.INFO_BYTE_ARRAY, info.getBytes(StandardCharsets.UTF_16));
	}

	public float accessWeight()
	{
		Float weight = (Float) accessProperty(Keys.WEIGHT);
		if (weight == null)
			return 0.0f;
		return weight.floatValue();
	}

	public void assignWeight(float weight)
	{
		// Zero is stored as absence; both 0.0f and -0.0f compare equal to 0.0f here.
		if (weight == 0.0f)
			resetProperty(Keys.WEIGHT);
		else
			assignProperty(Keys.WEIGHT, new Float(weight));
	}

	public Dice accessDamage()
	{
		Dice dice = (Dice) accessProperty(Keys.DMG);
		return dice != null ? dice : new Dice(1, 6);
	}

	public void assignDamage(Dice dice)
	{
		// Damage whose text is "d6" is removed so that accessDamage's 1d6 default applies.
		if (dice.toString().equals("d6"))
			resetProperty(Keys.DMG);
		else
			assignProperty(Keys.DMG, dice);
	}

	public boolean hasTag(String tag)
	{
		Set tags = (Set) accessProperty(Keys.TAGS);
		return tags != null ? tags.contains(tag) : false;
	}

	public TagSet accessTags()
	{
		// The empty set returned when no tags exist is not stored, so adding to it leaves the item
		// unchanged.
		TagSet tags = (TagSet) accessProperty(Keys.TAGS);
		return tags != null ? tags : new TagSet();
	}

	/**
	 * The tag set is created and stored on first use; later adds change the stored set in place.
	 */
	public void addFlag(String tag)
	{
		Set tags = (Set) accessProperty(Keys.TAGS);
		if (tags == null)
		{
			tags = new TagSet();
			assignProperty(Keys.TAGS, tags);
		}
		tags.add(tag);
	}

	public void removeFlag(String tag)
	{
		Set tags = (Set) accessProperty(Keys.TAGS);
		if (tags != null)
			tags.remove(tag);
	}

	public final boolean isWeapon()
	{
		return (hasTag(Tags.WEAPON_MELEE) || hasTag(Tags.WEAPON_RANGE));
	}

	/**
	 * The AMMO key's presence alone marks the item as ammunition, whatever its value.
	 */
	public final boolean isAmmo()
	{
		return hasProperty(Keys.AMMO);
	}

	public String accessAmmunitionType()
	{
		if (isAmmo())
			return (String) accessProperty(Keys.AMMO);

		return "";
	}

	public void assignAmmunitionType(String type)
	{
		assignProperty(Keys.AMMO, type);
	}

	private Object accessProperty(String key)
	{
		return _properties.get(key);
	}

	private void resetProperty(String key)
	{
		_properties.remove(key);
	}

	/**
	 * Every map write goes through here; keys outside KEYS are logged and dropped.
	 */
	private void assignProperty(String key, Object property)
	{
		if (ratifyProperty(key, property))
		{
			_properties.put(key, property);
		}
		else
		{
			LoggingManager.info(ItemTemplate.class, "Property refused: " + key + " | " + property.toString());
		}
	}

	private boolean hasProperty(String key)
	{
		return _properties.containsKey(key);
	}

	/**
	 * Returns the live map, so changes made through it bypass the KEYS check.
	 */
	@Deprecated
	public Map getProperties()
	{
		return _properties;
	}

	@Deprecated
	public void setProperties(Map props)
	{
		// Replaces the map as given, without copying or checking its keys.
		_properties = props;
	}

	/**
	 * Writes each pair with its value's toString, joined by '|'; for example, a map holding name
	 * Sword and Quantity 1 encodes as "name=Sword|Quantity=1".
	 */
	public String encode()
	{
		StringBuffer buffer = new StringBuffer();
		Iterator i = _properties.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry entry = (Map.Entry) i.next();
			buffer.append((String) entry.getKey());
			buffer.append("=");
			buffer.append(entry.getValue().toString());

			if (i.hasNext())
				buffer.append(DELIMITER);
		}

		return buffer.toString();
	}

	public static class Tags
	{
		public static final String WEAPON_MELEE = "mw";
		public static final String WEAPON_RANGE = "rw";
	}

	/**
	 * Keys for the property map; only those also listed in KEYS are accepted.
	 */
	public static class Keys
	{
		public static final String IMAGE_ID = "imageid";

		public static final String NAME = "name";

		public static final String INFO = "info";

		public static final String INFO_BYTE_ARRAY = "infoByteArray";
		
		public static final String TAGS = "tags";

		public static final String WIDTH = "width";

		public static final String HEIGHT = "height";

		public static final String WEIGHT = "weight";
		public static final String SIZE = "size";

		public static final String USES = "uses";

		public static final String QUANTITY = "Quantity";

		public static final String PRODUCT = "Product";

		public static final String SOURCE = "Source";
		
		/**
		 * Damage Dice
		 */
		public static final String DMG = "dmg";

		public static final String CRIT = "crit";

		public static final String RANGE = "range";

		public static final String RECHARGE = "recharge";
		
		/**
		 * weapon type
		 */
		public static final String WTYPE = "wtype";
		
		
		public static final String AMMO = "ammo";

		/**
		 * Can this item be stacked? Defaults to true.
		 */
		public static final String STACKABLE = "stackable";
	}

	public String getType()
	{
		return TYPE_ITEM;
	}

	/**
	 * The name field takes precedence over the map's name entry.
	 */
	public String getName()
	{
		return (name != null) ? name : (String) accessProperty(Keys.NAME);
	}

	/**
	 * Same as getName.
	 */
	public String accessName()
	{
		return getName();
	}

	public int getLevel()
	{
		return level;
	}

	public String toString()
	{
		return getName();
	}

	/**
	 * Orders items by name; a non-item argument compares as 0.
	 */
	public int compareTo(Object other)
	{
		if( ! (other instanceof ItemTemplate) )
			return 0;
		String otherName = ((ItemTemplate) other).getName();
		return getName().compareTo(otherName);
	}

	/**
	 * Requires superclass equality, then compares name, source and product ignoring case, tab,
	 * info, image id, quantity text, weight, damage text and sorted tag text.
	 */
	public boolean equals(Object o)
	{
		if( ! (o instanceof ItemTemplate) )
			return false;
		if( ! super.equals(o) )
			return false;
		final ItemTemplate other=(ItemTemplate)o;
		return getName().equals(other.getName()) &&
			getSource().equalsIgnoreCase(other.getSource()) &&
			getProduct().equalsIgnoreCase(other.getProduct()) &&
			getTab().equals(other.getTab()) &&
			accessInfo().equals(other.accessInfo()) &&
			accessImageID() == other.accessImageID() &&
			accessQuantity().equals(other.accessQuantity()) &&
			accessWeight() == other.accessWeight() &&
			accessDamage().toString().equals(other.accessDamage().toString()) &&
			accessTags().toString().equals(other.accessTags().toString());
	}

	/**
	 * Uses only values that equals also compares; the weight is truncated to an int, so 2.3 and
	 * 2.9 contribute the same amount.
	 */
	public int hashCode()
	{
		int result=getName().hashCode();
		result=31*result+super.hashCode();
		result=31*result+accessInfo().hashCode();
		result=31*result+Float.valueOf(accessWeight()).intValue();
		result=31*result+accessQuantity().hashCode();
		result=31*result+accessTags().toString().hashCode();
		result=31*result+accessDamage().hashCode();
		return result;
	}

	/**
	 * A HashSet whose toString is sorted, so equal sets give identical text regardless of hash
	 * order.
	 */
	private static class TagSet extends HashSet
	{
		private static final String DELIM = ",";
		
		/**
		 * Splits on commas and trims each tag; returns null when there are no tokens, as with ""
		 * or ",,".
		 */
		private static TagSet decode_Tags(String encodedTags)
		{
			StringTokenizer sToke = new StringTokenizer(encodedTags,DELIM);
			if( sToke.hasMoreTokens() )
			{
				TagSet tags = new TagSet();
				
				while(sToke.hasMoreTokens())
				{
					String key = new String(sToke.nextToken().trim());
					tags.add(key);
				}
				
				return tags;
			}
			else
				return null;
		}
		
		/**
		 * Sorts before joining; for example, {"rw", "mw"} becomes "mw,rw", the comma form that
		 * decode_Tags reads back.
		 */
		public String toString()
		{
			ArrayList tags = new ArrayList(this);
			Collections.sort(tags);
			
			StringBuffer buf = new StringBuffer();
			Iterator i = tags.iterator();
			while(i.hasNext())
			{
				String name = i.next().toString();
				buf.append(name);
				
				if( i.hasNext() )
					buf.append(DELIM);
			}
			return buf.toString();
		}
	}
}
