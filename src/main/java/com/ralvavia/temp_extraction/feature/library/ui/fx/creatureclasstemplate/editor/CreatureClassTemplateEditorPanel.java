/*
 * Builds a JavaFX editor for a creature class template, centred on a single "Source" tab where the
 * template's text is edited in an AceBrowserPanel that is backed by a hidden TextArea. build()
 * creates the header fields, chooses the initial source text and then calls loadLogic to fill the
 * fields from the template's properties. saveData() copies the editor text into that TextArea and
 * reparses it through the app's creature-class binder, creating a stored template first if none is
 * held. It then restores the identity and header values and passes the resulting template to every
 * registered TableUpdateRequiredListener. The constructors sort the supplied triggers and
 * behaviors into items, traits, features and spells, and the per-level selector builders record
 * each selector they create in maps keyed by level or domain.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.creatureclasstemplate.editor;

import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.components.FeatureCustomCostEditorWindow;
import com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.components.selector.FeatureListSelector;
import com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.components.selector.FeatureTriggerListSelector;
import com.ralvavia.temp_extraction.feature.library.ui.fx.script.editor.AceBrowserPanel;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.util.SerializablePair;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.view.trait.table.EditTraitsTableModel;
import com.calsatro.d20.common.game.creatureclass.CreatureClassNotInstalledException;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.GenericSpell;
import com.calsatro.d20.common.game.spell.SpellUniverse;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.lf.table.MultiSortTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import org.controlsfx.control.CheckComboBox;

public class CreatureClassTemplateEditorPanel {

    /**
     * The template being edited. saveData replaces it with the object returned by parseClass, so
     * callers should read it back through getCreatureClassTemplate after saving rather than keep
     * an earlier reference.
     */
    protected CreatureClassTemplate cts;
    /**
     * With the first constructor this and availableFeatures are the same list; with the second,
     * extractFeatures splits behaviors by feature type into the two lists.
     */
    private List<Feature> availableSpells;
    private List<Feature> availableFeatures;
    private List<GenericSkill> availableSkills;
    private List<FeatureTrigger> availableItems;
    private List<FeatureTrigger> availableTraits;
    /**
     * Pairs of a feature and its cost; syncCostsList keeps these aligned with the spells in
     * spellListSelector's selected list.
     */
    List<SerializablePair<Feature, Integer>> customsCosts;

    /**
     * Selector per class level, filled by buildTraitSelector; a second build for the same level
     * replaces the earlier entry.
     */
    private Map<Integer, FeatureTriggerListSelector> traitsByLevel = new HashMap<>();
    private Map<Integer, FeatureTriggerListSelector> itemsByLevel = new HashMap<>();
    /**
     * Selector per spell level, filled by buildSpellSelector.
     */
    private Map<Integer, FeatureListSelector> spellsByLevel = new HashMap<>();
    /**
     * Outer key is the domain key built in buildAllDomainSelector, inner key the spell level;
     * buildDomainSelector creates the inner map the first time a domain is seen.
     */
    private Map<String, Map<Integer, FeatureListSelector>> domainsAndSpellsByLevel = new HashMap<>();
    /**
     * Key is the zero-based row index, so key 0 holds class level 1; each array is indexed by
     * spell level and holds that row's text fields.
     */
    private Map<Integer, TextField[]> spellsKnownByLevel = new HashMap<>();
    private Map<Integer, TextField[]> spellsPerDayByLevel = new HashMap<>();
    /**
     * Each of these four holds only the selector built most recently of its kind; syncCostsList
     * reads spellListSelector's selected items.
     */
    private FeatureListSelector spellListSelector;
    private FeatureListSelector domainListSelector;
    private FeatureTriggerListSelector triggerListSelector;
    private FeatureTriggerListSelector itemListSelector;

    /**
     * Created in buildTopEditorPanel; loadLogic later writes template properties into ClassName,
     * SourceName, ProductName, HitDie and ChallengeRating, so build must create them first.
     */
    private TextField ClassName,SourceName,ProductName,HitDie,ChallengeRating,AttackProgression,Saves;
    private CheckComboBox<String> EditSaves;
    private Button EditSpeeds,EditBaseAC,EditDR,EditER;
    private ComboBox<String>SpellCastingAbility,Size,VisionType,VisionRadius,ACStatModifier;
    private ColorPicker VisionColor;
    private CheckBox isSpellCaster, useSpellSlots;
    private ComboBox<String> VariantOf;
    private CheckComboBox<String> Variants;
    private EditTraitsTableModel<GenericTrait> _traitsTableModel;
    private MultiSortTable _table;
    /**
     * Maps an editor key to its TextArea; build assigns a new empty map after the Source tab is
     * built, which replaces the map holding the "Source" entry.
     */
    private Map<String, TextArea> _propertyMap = new ConcurrentHashMap<>();
    private AbstractApp app;
    private BorderPane editorRootPanel;
    private Window owner;
    private boolean inLibrary;
    private TabPane tabPane;
    /**
     * Hidden holder for the source text; saveData writes the editor's code here and then parses
     * from this area.
     */
    private TextArea sourceArea;
    private AceBrowserPanel aceBrowserPanel;
    /**
     * Passed to the AceBrowserPanel as its autocomplete data; starts empty.
     */
    private Map<String, List<String>> autocomplete = new HashMap<>(0);
    private CreatureClassTemplate.Keys KEYS = new CreatureClassTemplate.Keys();
    /**
     * notifyListeners does nothing while this is null.
     */
    private List<TableUpdateRequiredListener> listeners;

    /**
     * Returns the field itself, not a copy, and returns null when no list has been assigned.
     */
    public List<TableUpdateRequiredListener> getListeners() {
        return listeners;
    }

    /**
     * Calls update with the given template on each listener, in list order.
     */
    public void notifyListeners(CreatureClassTemplate cts) {
        if (listeners != null)
            for (TableUpdateRequiredListener l : listeners)
                l.update(cts);
    }

    /**
     * Uses the same feature list for spells and features. extractTriggers first sets
     * availableItems to the item-type triggers only, but the assignment below then sets it back to
     * the full trigger list; availableTraits keeps only the non-item triggers.
     */
    public
    CreatureClassTemplateEditorPanel(CreatureClassTemplate cts, List<Feature> available
            , List<FeatureTrigger> availableFeatureTriggers, AbstractApp app, boolean inLibrary ) {
        // A trigger typed "Item" must be an ItemTemplate and any other trigger must be a
        // GenericTrait, or the casts in extractTriggers throw ClassCastException.
        this.cts=cts;
        extractTriggers(availableFeatureTriggers);
        this.availableSpells=available;
        this.availableFeatures=available;
        this.availableItems=availableFeatureTriggers;
        this.app=app;
        this.inLibrary=inLibrary;
    }

    /**
     * Splits both input lists: triggers into items and traits, and behaviors into features and
     * spells, by each element's declared type string.
     */
    public
    CreatureClassTemplateEditorPanel(List<FeatureBehavior> availableBehaviors, List<FeatureTrigger> availableFeatureTriggers
            , CreatureClassTemplate cts, AbstractApp app, boolean inLibrary) {
        this.cts=cts;
        extractTriggers(availableFeatureTriggers);
        extractFeatures(availableBehaviors);
        this.app=app;
        this.inLibrary=inLibrary;
    }

    public Window getOwner() {
        return owner;
    }

    public void setOwner(Window owner) {
        this.owner = owner;
    }

    /**
     * aceBrowserPanel is only created by buildPropertyEditor, so this must not be called before
     * build has run.
     */
    public void closeEditor() {
        aceBrowserPanel.deactivate();
    }

    public
    CreatureClassTemplate getCreatureClassTemplate() {
        return this.cts;
    }

    /**
     * Only swaps the reference; controls already built keep showing the values of the previous
     * template until they are built again.
     */
    public
    void setCreatureClassTemplate(CreatureClassTemplate cts) {
        this.cts=cts;
    }

    protected
    Parent build() {
        // The order here matters: the header fields must exist before loadLogic runs, and
        // buildPropertyEditor must run before aceBrowserPanel is used.
        editorRootPanel = JFXLAF.Pn.borderPane();

        editorRootPanel.setTop(buildTopEditorPanel());

        this.tabPane = new TabPane();
        Tab src = new Tab();
        src.setText("Source");
        // Raw source is preferred; encode() is the fallback when no raw text was kept. The split
        // accepts CRLF, CR or LF line endings, so the line count is the same whichever style the
        // text uses.
        String source=cts.getRawSource();
        if(source==null) source=cts.encode();
        String[] lines = source.split("\r\n|\r|\n");
        // Nearly empty source: start from a commented skeleton template
        if(lines.length<3) {
            // The template name is inserted into the header comment, the CreatureClass line and
            // the Features line. Every other value is blank or a default. Lines beginning with "#"
            // are comments in this format, so the Prepared block is present but inactive. Example:
            // a source of "CreatureClass=Foo\nHitDie=d8" splits into 2 lines and is replaced
            // entirely by this text.
            source="## Creature Class Template: "+cts.getName()+"\n## Class/Race/Template Name\n## NOTE ## Template name must match the name on this line\nCreatureClass="+cts.getName()+"\n"+
                "\n## Optional ## Define the type or types of the current creature class template.\nCreatureClassType=Class\n"+
                "\n## Required ## Define the attack rate ratio as a decimal value 1.0 = +1 per level, .5 is +1 every 2 levels\nAttackRate=\n"+
                "\n## Required ## Hit die per level and hit die type in die format\nHitDie=\n"+
                "\n## Optional ## List saving throw(s) which benefit from a good/trained status as a piped list\nSavingThrows=\n"+
                "\n## Optional ## List the primary ability/abilities as a piped list\nPrimaryAbility=\n"+
                "\n## Optional ## List the secondary ability/abilities as a piped list\nSecondaryAbility=\n"+
                "\n## NOTE ## The following four entries are not currently used to pre-populate characters; However\n"+
                "## that will change in a near future release. \n"+
                "## Optional ## List Skill options as a piped list\nSkills=\n"+
                "\n## Optional ## List Tool options as a piped list\nTools=\n"+
                "\n## Optional ## List Armor options as a piped list\nArmor=\n"+
                "\n## Optional ## List Weapon options as a piped list\nWeapons=\n"+
                "\n## Optional ## List the parent class this template is a variant of\nVariantOfClass=\n"+
                "\n## Optional ## List all variants of the current creature class as a piped list\nVariants=\n"+
                "\n## REQUIRED ## Features for class header\nFeatures="+cts.getName()+"\n"+
                "\n## FEATURES BY LEVEL ## List features in Feature<level>=piped|list|of|features format\n"+
                "Features0=\nFeatures1=\nFeatures2=\nFeatures3=\nFeatures4=\nFeatures5=\nFeatures6=\nFeatures7=\nFeatures8=\nFeatures9=\nFeatures10=\n"+
                "Features11=\nFeatures12=\nFeatures13=\nFeatures14=\nFeatures15=\nFeatures16=\nFeatures17=\nFeatures18=\nFeatures19=\nFeatures20=\n"+
                "\n## Optional ## Define the spellcasting template and ability score override to use.\n"+
                "## NOTE ## this is not required when a Primary Ability line is definied; The FIRST \n## ability in the Primary Ability line will be used with a default casting template\n"+
                "## SpellCaster=com.calsatro.d20.plugin.dnd.creature.SpellCasterTemplate_Prepared|INT\n"+
                "\n## Optional ## Override the system specific Maximum Class Level or define a local Max\n"+
                "MaxClassLevel=20\n"+
                "\n## Optional ## GLOBAL SPELLCASTING SETTINGS\n"+
                "\n## Sets the max spell level for Spell Lists (excluding Special/Domain)\n"+
                "MaxSpellLevel=9\n"+
                "\n## Set to true to collapse prepared Special and Spell lists into one casting pool\n" +
                "SpellUseAllSpellsInLine=true\n"+
                "\n## Set to true to use Cast and Keep spell memoriztion versus cast and forget\n" +
                "SpellUseListMemorization=true\n"+
                "\n## Set to true to keep spells in memory even after having cast them.\n" +
                "KeepSpellsInMemory=true\n"+
                "\n## Use to define the SpellCaster Classes capabilities\n" +
                "## Set to true to use Prepared spell mechanics\n"+
                "SpellCasterUsePrepared=true\n"+
                "\n## Set to true to use known/learned spell system\n" +
                "SpellCasterUseKnown=true\n"+
                "\n## Set to true to enable domain logic for paths, oaths, circles, bloodlines, etc.\n" +
                "SpellCasterUseSpecial=true\n"+
                "\n## Use to define the Spell Editor tab names\n" +
                "SpellCasterLabels=Spells Prepared|Spells Known|Special\n"+
                "\n## Show spells per spell level UI\n" +
                "SpellCasterUseSlots=true\n"+
                "\n## Set to true to enable trait/pool based casting -- leave false for now!\n" +
                "SpellCasterUsePools=false\n"+
                "\n## Define Spell Lists as List Name|List Name|etc\n" +
                "SpellLists=Spells\n"+
                "\n## Set the spell cost by spell level\n" +
                "##           Spell Level  C|1|2|3|4|5|6|7|8|9|10\n" +
                "OverrideSpellCostsByLevel=0|1|1|1|1|1|1|1|1|1|1\n"+
                "\n## Spells available by spell level as a piped list of spells possible\n" +
                " Spells0=\n Spells1=\n Spells2=\n Spells3=\n Spells4=\n Spells5=\n Spells6=\n Spells7=\n Spells8=\n Spells9=\nSpells10=\n"+
                "\n## OPTIONAL ## If your class uses a different prepared per day vs casts per day, enable the" +
                "# Prepared# block and set the correct values as a piped list."+
                "## Set of possible prepared spells by spell level\n"+
                "##           | | | | | | | | | |1\n"+
                "##          0|1|2|3|4|5|6|7|8|9|0\n"+
                "# Prepared1=\n# Prepared2=\n# Prepared3=\n# Prepared4=\n# Prepared5=\n"+
                "# Prepared6=\n# Prepared7=\n# Prepared8=\n# Prepared9=\n"+
                "#Prepared10=\n#Prepared11=\n#Prepared12=\n#Prepared13=\n#Prepared14=\n"+
                "#Prepared15=\n#Prepared16=\n#Prepared17=\n#Prepared18=\n#Prepared19=\n#Prepared20=\n"+
                "##           | | | | | | | | | |1\n"+
                "##          0|1|2|3|4|5|6|7|8|9|0\n"+
                "\n## Spells Per Day by caster level as a piped list by spell level\n"+
                "##        | | | | | | | | | |1\n"+
                "##       0|1|2|3|4|5|6|7|8|9|0\n"+
                " PerDay1=\n PerDay2=\n PerDay3=\n PerDay4=\n PerDay5=\n PerDay6=\n PerDay7=\n PerDay8=\n PerDay9=\n"+
                "PerDay10=\nPerDay11=\nPerDay12=\nPerDay13=\nPerDay14=\nPerDay15=\nPerDay16=\nPerDay17=\nPerDay18=\n"+
                "PerDay19=\nPerDay20=\n##        | | | | | | | | | |1\n"+
                "##       0|1|2|3|4|5|6|7|8|9|0\n"+
                "\n## Spells known by caster level as a piped list by spell level\n"+
                "##       | | | | | | | | | |1\n"+
                "##      0|1|2|3|4|5|6|7|8|9|0\n"+
                " Known1=\n Known2=\n Known3=\n Known4=\n Known5=\n Known6=\n Known7=\n Known8=\n Known9=\n"+
                "Known10=\nKnown11=\nKnown12=\nKnown13=\nKnown14=\nKnown15=\nKnown16=\nKnown17=\nKnown18=\nKnown19=\nKnown20=\n"+
                "##      0|1|2|3|4|5|6|7|8|9|0\n"+
                "##       | | | | | | | | | |1\n" +
                "\n## DOMAIN EXAMPLE\n"+
                "## When using Spells by level definition, each level can contain a piped list\n"+
                "## of spells. Each level row can contain as many spells as you want/need.\n"+
                "\n## Set to true to use SpellsByLevel declarations rather than Domain List declarations\n" +
                "##\n" +
                "## example: when false: DomainPrimary=Spell|Spell|Spell|Spell\n"+
                "##\n" +
                "## Example: when true:" +
                " \n##\n"+
                "##     Primary1=Spell\n" +
                "##     Primary2=Spell\n" +
                "##     Primary3=Spell\n" +
                "##     Primary4=\n" +
                "##     Primary5=\n" +
                "##     Primary6=\n" +
                "##     Primary7=\n" +
                "##     Primary8=\n" +
                "##     Primary9=\n" +
                "##     Primary10=\n" +
                "##     Primary11=\n" +
                "##     Primary12=\n" +
                "##     Primary13=\n" +
                "##     Primary14=\n" +
                "##     Primary15=\n" +
                "##     Primary16=\n" +
                "##     Primary17=\n" +
                "##     Primary18=\n" +
                "##     Primary19=\n" +
                "##     Primary20=\n" +
                "##\n"+
                "DomainUseSpellByLevel=true\n"+
                "\n## OPTIONAL ## Define Domain Lists as List Name|List Name|etc\n"+
                "## NOTE ## DomainList is not used when DomainUseSpellByLevel=false\n"+
                "DomainLists=Primary|Secondary\n" +
                "\n## EXAMPLE Domain when DomainUseSpellByLevel=false ##\n"+
                "## When using the default Domain definition, Domain name is preceded by Domain"+
                "\n## and the list contains all spells granted in order. To skip a level, you will"+
                "\n## need to insert a blank || entry between levels with granted spells."+
                "\n## DomainExample=Ex0|Ex1|Ex2|Ex3|Ex4|EX5\n"+
                "\n## OPTIONAL ## Set the number of spell slots for memorization of domain spells if applicable\n"+
                "DomainSpellSlotsPerLevel=2\n"+
                "\n## OPTIONAL ## Set the ratio by which the spell level is determined \n"+
                "## NOTE ## When using DomainuseSpellByLevel=true, leave DomainSpellRate equal to 1 as this will"+
                "## read spell entries from each [domain name][@level]= line."+
                "## [ Class Level * SpellRate ] Rounded down = Spell Level\n"+
                "DomainSpellRate=1\n"+
                "\n## OPTIONAL ## Set the minimum spell level for Domain Spells \n"+
                "DomainMinSpellLevel=0\n"+
                "\n## OPTIONAL ## Set the maximum spell level for Domain Spells\n"+
                "DomainMaxSpellLevel=9\n"+
                "\n## Describe spells gained by caster level for domain Primary\n"+
                "Primary0=\n"+
                "Primary1=\n"+
                "Primary2=\n"+
                "Primary3=\n"+
                "Primary4=\n"+
                "Primary5=\n"+
                "Primary6=\n"+
                "Primary7=\n"+
                "Primary8=\n"+
                "Primary9=\n"+
                "Primary10=\n"+
                "Primary11=\n"+
                "Primary12=\n"+
                "Primary13=\n"+
                "Primary14=\n"+
                "Primary15=\n"+
                "Primary16=\n"+
                "Primary17=\n"+
                "Primary18=\n"+
                "Primary19=\n"+
                "Primary20=\n"+
                "## Secondary Domain Example\n"+
                "Secondary0=\n"+
                "Secondary1=\n"+
                "Secondary2=\n"+
                "Secondary3=\n"+
                "Secondary4=\n"+
                "Secondary5=\n"+
                "Secondary6=\n"+
                "Secondary7=\n"+
                "Secondary8=\n"+
                "Secondary9=\n"+
                "Secondary10=\n"+
                "Secondary11=\n"+
                "Secondary12=\n"+
                "Secondary13=\n"+
                "Secondary14=\n"+
                "Secondary15=\n"+
                "Secondary16=\n"+
                "Secondary17=\n"+
                "Secondary18=\n"+
                "Secondary19=\n"+
                "Secondary20=";
        }
        // Creates sourceArea and aceBrowserPanel as a side effect; the following line and later
        // calls to saveData and closeEditor depend on both.
        src.setContent(buildPropertyEditor("Source",source));
        aceBrowserPanel.accessEditor().setMode("");
        tabPane.getTabs().add(src);
        // A new empty map replaces the one that buildPropertyEditor just added "Source" to.
        this._propertyMap = new ConcurrentHashMap<>();
        editorRootPanel.setCenter(tabPane);
        // Runs after the header is built, so the property values it sets overwrite the getter
        // values that buildTopEditorPanel put in the fields.
        loadLogic();
        return editorRootPanel;
    }

    /**
     * Reparses the edited source into a template and then notifies the listeners. There are two
     * paths: one creates a new stored template when none is held, the other rebuilds the current
     * template in place.
     */
    protected
    void saveData() {
        // The editor's code is the current text, so it is copied into sourceArea before either
        // path parses from it.
        sourceArea.setText(aceBrowserPanel.getCode());
        if(cts==null) {
            // The library assigns the id and library index here. Both are captured before parsing
            // and written back onto whatever object parseClass returns.
            cts = app.accessCreatureClassTemplateLibrary().createInStorage();
            String id = cts.getId();
            int idLib = cts.getIdInLib();
            cts.setEnabled(true);
            cts.setName(ClassName.getText());
            cts.setSource(SourceName.getText());
            cts.setProduct(ProductName.getText());
            cts.encode();
            // The result of parsing replaces cts, so all later setters act on the parsed object.
            cts = app.accessBinder_CreatureClass().parseClass(cts, sourceArea.getText());
            cts.setId(id);
            cts.setIdInLib(idLib);
        } else {
            // The enabled flag is captured before the parse and restored afterwards.
            boolean enabled = cts.isEnabled();
            cts.setEncrypted(false);
            // Old raw properties, and spell properties where spellcasting exists, are emptied
            // before the reparse, so values from the previous text are not kept on this object.
            cts.getRawProperties().clear();
            if(cts.accessSpellcasting()!=null && cts.accessSpellcasting().getSpellProps()!=null) cts.accessSpellcasting().getSpellProps().clear();
            cts.setName(ClassName.getText());
            cts.setSource(SourceName.getText());
            cts.setProduct(ProductName.getText());
            // The id and library index are saved here and reapplied after the parse, so the
            // template keeps its identity and position in the library.
            String id = cts.getId();
            int idLib = cts.getIdInLib();
            cts = app.accessBinder_CreatureClass().parseClass(cts, sourceArea.getText());
            String source = sourceArea.getText();
            cts.setRawSource(source);
            cts.setId(id);
            cts.setIdInLib(idLib);
            // Name, source and product are set again after parsing, so the header fields take
            // precedence over any values the parse took from the source text.
            cts.setName(ClassName.getText());
            cts.setSource(SourceName.getText());
            cts.setProduct(ProductName.getText());
            cts.setEnabled(enabled);
            // Marks the template as modified.
            cts.isDirty(true);
        }

        // Listeners receive the post-parse object, which may not be the instance held before the
        // call.
        notifyListeners(cts);
    }

    protected
    void loadLogic() {
        // A template without an id gets a random UUID string here, before any field is filled.
        if (cts.getId() == null) {
            cts.setId(UUID.randomUUID().toString());
        }
        // Reads the "CreatureClass", "source" and "product" properties; these replace the text set
        // from getName, getSource and getProduct in buildTopEditorPanel.
        ClassName.setText(cts.getProperty("CreatureClass"));
        SourceName.setText(cts.getProperty("source"));
        ProductName.setText(cts.getProperty("product"));
        HitDie.setText(cts.getProperty("HitDie"));
        ChallengeRating.setText(cts.getProperty("ChallengeRating"));
    }

    /**
     * A case-insensitive type of "Item" goes to the items list and everything else to the traits
     * list; both fields are replaced. Example: types "item", "Trait" and "Feat" give 1 item and 2
     * traits. The constructors ignore the returned traits list.
     */
    private List<FeatureTrigger> extractTriggers(List<FeatureTrigger> triggers) {
        List<FeatureTrigger> items=new ArrayList<>();
        List<FeatureTrigger> traits=new ArrayList<>();
        for(FeatureTrigger trigger:triggers) {
            if(trigger.getType().equalsIgnoreCase("Item"))items.add((ItemTemplate)trigger);
            else traits.add((GenericTrait)trigger);
        }
        this.availableItems=items;
        this.availableTraits=traits;
        return traits;
    }

    /**
     * Example: feature types "Feature", "Spell" and "feature" give 2 features and 1 spell, because
     * the check ignores case and every non-"Feature" type is treated as a spell.
     */
    private List<Feature> extractFeatures(List<FeatureBehavior> behaviors) {
        List<Feature> features=new ArrayList<>();
        List<Feature> spells=new ArrayList<>();
        for(FeatureBehavior behavior : behaviors) {
            if(behavior.getFeature().getFeatureType().equalsIgnoreCase("Feature"))features.add(behavior.getFeature());
            else spells.add(behavior.getFeature());
        }
        this.availableFeatures=features;
        this.availableSpells=spells;
        return features;
    }

    /**
     * Each call creates a new sourceArea, replacing any earlier one. The hidden BorderPane is
     * never returned; the node shown is the ace panel, which receives the TextArea's text as its
     * initial content. An empty property leaves the TextArea blank.
     */
    private Node buildPropertyEditor(String key, String property) {
        BorderPane borderPane = new BorderPane();
        sourceArea = new TextArea();
        if(!property.isEmpty()) sourceArea.setText(property);
        this._propertyMap.put(key,sourceArea);
        borderPane.setCenter(sourceArea);
        borderPane.setVisible(false);

        aceBrowserPanel = new AceBrowserPanel(app.getJettyPort(), sourceArea.getText(), autocomplete);
        return aceBrowserPanel.buildNode();
    }
    // FEATURE EDITOR BUILDERS

    private Node buildAllTraitSelector(List<FeatureTrigger> available) {
        // Builds one tab per class level, from 0 to the rule set's maximum class level, each
        // holding a trait selector.
        TabPane tabPane = new TabPane();
        // 20 is kept when the rule lookup throws, for example when the value is missing (unboxing
        // null) or is not a Byte.
        byte maxClassLevel=20;
        try {
            maxClassLevel = (Byte)Rules.getInstance().getFieldValue("Rules.CreatureClass.MAX_CLASS_LEVEL");
        } catch (Exception e) {

        }

        // Levels run from 0 to maxClassLevel inclusive, so the default gives 21 tabs, "Level 0" to
        // "Level 20".
        Tab[] tabs = new Tab[maxClassLevel+1];

        for(int i=0;i<maxClassLevel+1;i++) {
            tabs[i]=new Tab();
            tabs[i].setText("Level "+i);
            // Each tab builds its own selector, so traitsByLevel gets one entry per level, and
            // triggerListSelector ends up as the last level's selector.
            tabs[i].setContent(buildTraitSelector(available,i));
        }
        tabPane.getTabs().addAll(tabs);
        BorderPane pane = new BorderPane();
        String desc="By moving traits from the Source list to the Selected list for each Level (tab), you can assign traits for each class level gained.";
        pane.setBottom(buildDescription(desc));
        pane.setCenter(tabPane);
        return pane;
    }

    private Node buildTraitSelector(List<FeatureTrigger> available, int atLevel) {
        // The source list is everything available minus the traits already on the template,
        // compared with equals. Every level receives the same selected list, taken from the
        // template's whole trait map. If accessTraits throws, the selected list is empty and all
        // available traits are offered.
        List<FeatureTrigger> difference = new ArrayList<>(available);
        List<FeatureTrigger> contains = new ArrayList<>();
        try {
            contains=new ArrayList<>(cts.accessTraits().values());
        } catch (Exception e) {}
        difference.removeAll(contains);
        this.triggerListSelector = new FeatureTriggerListSelector(difference,contains);
        this.traitsByLevel.put(atLevel,triggerListSelector);
        BorderPane headerPane = JFXLAF.Pn.borderPane();
        Label sectionHeader = JFXLAF.Lbl.Sty.boldHeader("Selected");
        HBox buttons = new HBox();
        headerPane.setRight(buttons);
        headerPane.setLeft(sectionHeader);
        triggerListSelector.setTargetHeader(headerPane);
        BorderPane pane = new BorderPane();
        pane.setCenter(triggerListSelector.build());
        return pane;
    }

    private Node buildSpellsKnownPerLevel(List<String> available) {
        byte maxSpellLevel=9,maxClassLevel=20;
        try {
            // If the first lookup throws, the second is skipped, so both values stay at their
            // defaults of 9 and 20.
            maxSpellLevel = (Byte)Rules.getInstance().getFieldValue("Rules.Spell.MAX_SPELL_LEVEL");
            maxClassLevel = (Byte)Rules.getInstance().getFieldValue("Rules.CreatureClass.MAX_CLASS_LEVEL");
        } catch (Exception e) {}
        ScrollPane pane = new ScrollPane();
        final GridPane gridPane = JFXLAF.Pn.Grd.normal();
        Label header;
        // Column 0 is the blank corner header. Columns 1 to maxSpellLevel+1 are labelled "SpLvl-0"
        // and upward; with the default of 9 that gives headers up to "SpLvl-9".
        for(int h=0;h<maxSpellLevel+2;h++) {
            header = JFXLAF.Lbl.Sty.boldHeader("");
            if(h==0) header = JFXLAF.Lbl.Sty.boldHeader("");
            if(h>0) header = JFXLAF.Lbl.Sty.boldHeader(" SpLvl-"+(h-1));
            gridPane.add(header,h,0);
        }
        TextField[] spellsKnown=null;
        // One row per class level: row i+1 is labelled "Level i+1", so the defaults give rows
        // "Level 1" to "Level 20".
        for(int i=0;i<maxClassLevel;i++) {
            // Each row gets a fresh array. Slot c-1 holds the field for spell level c-1, so with
            // the defaults slots 0 to 9 of the 21 are filled and the rest stay null.
            spellsKnown = new TextField[maxClassLevel +1];
            Label label = JFXLAF.Lbl.Sty.boldHeader("Level " + (i + 1) + " ");
            label.setMinWidth(50);
            gridPane.add(label, 0, i + 1);
            for (int c = 1; c < maxSpellLevel +2; c++) {
                TextField textfield = JFXLAF.TxtField.defaultStyle();
                textfield.setMaxWidth(50);
                textfield.setAlignment(Pos.CENTER);
                // Rows with odd i, which are Level 2, 4 and so on, get a grey background so that
                // adjacent rows can be told apart.
                if(i%2!=0) textfield.setStyle("-fx-control-inner-background: #dcdee2");
                gridPane.add(textfield, c, i + 1);
                spellsKnown[c - 1] = textfield;
            }
            // The map key is i, which is one less than the class level shown in the row's label.
            this.spellsKnownByLevel.put(i, spellsKnown);
        }
        ScrollPane spane = new ScrollPane();
        BorderPane bpane = new BorderPane();
        String desc="Add numbers to the grid to represent the spells of a given spell level known/available by the caster at a given class level. Values of 0, -1, or no entry will be ignored.";
        bpane.setBottom(buildDescription(desc));
        spane.setContent(gridPane);
        bpane.setCenter(spane);
        return bpane;
    }

    /**
     * Mirrors buildAllTraitSelector: one tab per class level from 0 to the maximum, with 20 as the
     * default when the rule lookup fails.
     */
    private Node buildAllItemSelector(List<FeatureTrigger> available) {
        TabPane tabPane = new TabPane();
        byte maxClassLevel=20;
        try {
            maxClassLevel = (Byte)Rules.getInstance().getFieldValue("Rules.CreatureClass.MAX_CLASS_LEVEL");
        } catch (Exception e) {}
        Tab[] tabs = new Tab[maxClassLevel+1];

        for(int i=0;i<maxClassLevel+1;i++) {
            tabs[i]=new Tab();
            tabs[i].setText("Level "+i);
            tabs[i].setContent(buildItemSelector(available,i));
        }

        tabPane.getTabs().addAll(tabs);
        BorderPane pane = new BorderPane();
        String desc="Items can be selected from the list to be made immediately available to a creature when the " +
                "Creature & Class Template is applied. -- NOTE: NOT YET IMPLEMENTED! --";
        pane.setBottom(buildDescription(desc));
        pane.setCenter(tabPane);
        return pane;
    }

    private Node buildItemSelector(List<FeatureTrigger> available, Integer atLevel) {
        List<FeatureTrigger> triggerList=new ArrayList<>();
        for(FeatureTrigger trigger:app.accessFeatureTriggerLibrary().getFeatureTriggers()) {
            if(trigger.getType().equalsIgnoreCase("Item"));
            triggerList.add(trigger);
        }
        // The selected side is every item on the template, the same for each level, and the source
        // side is the available triggers minus those items. It falls back to an empty selection if
        // accessItems throws.
        List<FeatureTrigger> difference = new ArrayList<>(available);

        List<FeatureTrigger> contains = new ArrayList<>();
        try {
            contains=new ArrayList<>(cts.accessItems());
        } catch (Exception e) {}
        difference.removeAll(contains);
        this.itemListSelector = new FeatureTriggerListSelector(difference,contains);
        // Key is the class level of the tab; itemListSelector is left holding the last level's
        // selector.
        this.itemsByLevel.put(atLevel,itemListSelector);
        BorderPane headerPane = JFXLAF.Pn.borderPane();
        Label sectionHeader = JFXLAF.Lbl.Sty.boldHeader("Selected");
        HBox buttons = new HBox();
        headerPane.setRight(buttons);
        headerPane.setLeft(sectionHeader);
        itemListSelector.setTargetHeader(headerPane);
        BorderPane pane = new BorderPane();
        pane.setCenter(itemListSelector.build());
        return pane;
    }

    /**
     * Builds one tab per spell level, from 0 to the maximum, with 9 as the default; maxClassLevel
     * is read in the same try block but these tabs do not use it.
     */
    private Node buildAllSpellSelector() {
        TabPane tabPane = new TabPane();
        byte maxSpellLevel=9,maxClassLevel=20;
        try {
            maxSpellLevel = (Byte)Rules.getInstance().getFieldValue("Rules.Spell.MAX_SPELL_LEVEL");
            maxClassLevel = (Byte)Rules.getInstance().getFieldValue("Rules.CreatureClass.MAX_CLASS_LEVEL");
        } catch (Exception e) {}
        Tab[] tabs = new Tab[maxSpellLevel+1];

        for(int i=0;i<maxSpellLevel+1;i++) {
            tabs[i]=new Tab();
            tabs[i].setText("Lvl" + i);
            List<GenericSpell> fspells=new ArrayList<>();
            // Each tab rebuilds the spell list from the library's "Spell" behaviors, so the tabs
            // do not share list instances. Each behavior's feature must be a GenericSpell for the
            // cast to succeed.
            for(FeatureBehavior f:app.accessFeatureBehaviorLibrary().getFeatureBehaviorList("Spell")) {
                fspells.add((GenericSpell)f.getFeature());
            }
            SpellUniverse spells=new SpellUniverse(fspells);
            // The spell universe's flattened array becomes the list of spells a selector can
            // offer.
            ArrayList<Feature> spellList = new ArrayList<>(Arrays.asList(spells.accessFlattenedSpells()));
            tabs[i].setContent(buildSpellSelector(spellList,i));
        }

        tabPane.getTabs().addAll(tabs);
        BorderPane pane = new BorderPane();
        String desc="You can add any spell from the Source list into the Selected list for each of the available " +
                "Spell Levels. Spell Levels are controlled by the Rule Set (Rules API) currently in effect.";
        pane.setBottom(buildDescription(desc));
        pane.setCenter(tabPane);
        return pane;
    }

    private Node buildSpellSelector(List<Feature> available, int atLevel) {
        // The selected side is every spell in the template's spellcasting universe level list,
        // identical on each tab. If any step throws, for example because the template has no
        // spellcasting, nothing is preselected and every spell is offered.
        List<Feature> difference = new ArrayList<>(available);
        List<Feature> contains = new ArrayList<>();
        try {
            contains = new ArrayList<>(cts.accessSpellcasting().accessUniverse().spawnLevelList().values());
        } catch (Exception e) {}
        difference.removeAll(contains);
        this.spellListSelector = new FeatureListSelector(difference,contains);
        this.spellsByLevel.put(atLevel,spellListSelector);
        BorderPane headerPane = JFXLAF.Pn.borderPane();
        Label sectionHeader = JFXLAF.Lbl.Sty.boldHeader("Selected");
        HBox buttons = new HBox();
        headerPane.setRight(buttons);
        headerPane.setLeft(sectionHeader);
        spellListSelector.setTargetHeader(headerPane);
        BorderPane pane = new BorderPane();
        Label atlvl=JFXLAF.Lbl.Sty.boldHeader("Spells available at class level: ");
        ObservableList<String> lvl = FXCollections.observableArrayList();
        // Offers class levels "0" to "19", 20 entries in all.
        for(int n=0;n<20;n++) lvl.add(String.valueOf(n));
        ComboBox<String> atLvl = JFXLAF.Combo.defaultStyle();
        atLvl.getItems().addAll(lvl);
        HBox levelLine = new HBox();
        levelLine.setSpacing(5);
        levelLine.setPadding(new Insets(5,5,5,5));
        levelLine.getChildren().add(atlvl);
        levelLine.getChildren().add(atLvl);
        pane.setTop(levelLine);
        pane.setCenter(spellListSelector.build());
        return pane;
    }

    private Node buildAllDomainSelector() {
        TabPane tabPane = new TabPane();
        // Builds five fixed domain tabs and a final "+" tab, so the tabs array holds 6 entries.
        byte domains = 5;
        Tab[] tabs = new Tab[domains+1];
        for(int i=0;i<=domains;i++) {
            tabs[i]=new Tab();
            if(i==domains) {
                tabs[i].setText("+");
                tabs[i].setContent(buildNewDomainEditor());
            } else {
                tabs[i].setText("Domain-" + i);
                // The key is the domain count, a space and the index, so the tabs map to keys "5
                // 0" to "5 4" in domainsAndSpellsByLevel, while the tab titles read "Domain-0" to
                // "Domain-4".
                tabs[i].setContent(buildDomainAllSpellSelector(String.valueOf(domains)+" "+i));
            }
        }
        tabPane.getTabs().addAll(tabs);
        BorderPane pane = new BorderPane();
        String desc="Add domains to the class.... ";
        pane.setBottom(buildDescription(desc));
        pane.setCenter(tabPane);
        return pane;
    }

    private Node buildNewDomainEditor() {
        BorderPane pane = new BorderPane();
        // Holds only an empty description area.
        pane.setCenter(buildDescription(""));
        return pane;
    }
    private Node buildDomainAllSpellSelector(String domainName) {
        // Like buildAllSpellSelector, but each spell-level tab registers its selector under the
        // given domain key.
        TabPane tabPane = new TabPane();
        byte maxSpellLevel=9;
        try {
            maxSpellLevel = (Byte)Rules.getInstance().getFieldValue("Rules.Spell.MAX_SPELL_LEVEL");
        } catch (Exception e) {}
        Tab[] tabs = new Tab[maxSpellLevel+1];

        for(int i=0;i<maxSpellLevel+1;i++) {
            tabs[i]=new Tab();
            tabs[i].setText("Lvl" + i);
            List<GenericSpell> fspells=new ArrayList<>();
            for(FeatureBehavior f:app.accessFeatureBehaviorLibrary().getFeatureBehaviorList("Spell")) {
                fspells.add((GenericSpell)f.getFeature());
            }
            SpellUniverse spells=new SpellUniverse(fspells);
            ArrayList<Feature> spellList = new ArrayList<>(Arrays.asList(spells.accessFlattenedSpells()));
            tabs[i].setContent(buildDomainSelector(spellList,domainName,i));
        }

        tabPane.getTabs().addAll(tabs);
        BorderPane pane = new BorderPane();
        pane.setCenter(tabPane);
        return pane;
    }

    private Node buildDomainSelector(List<Feature> available, String domainName, int atLevel) {
        // The preselected spells come from the template's whole spellcasting universe, so every
        // domain and level starts with the same selection.
        List<Feature> difference = new ArrayList<>(available);
        List<Feature> contains = new ArrayList<>();
        try {
            contains = new ArrayList<>(cts.accessSpellcasting().accessUniverse().spawnLevelList().values());
        } catch (Exception e) {}
        difference.removeAll(contains);
        this.domainListSelector = new FeatureListSelector(difference,contains);
        // computeIfAbsent creates the inner map for a domain on its first level, so later levels
        // of that domain are added to the same map.
        this.domainsAndSpellsByLevel.computeIfAbsent(domainName, k -> new HashMap<>()).put(atLevel,domainListSelector);
        BorderPane headerPane = JFXLAF.Pn.borderPane();
        Label sectionHeader = JFXLAF.Lbl.Sty.boldHeader("Selected");
        HBox buttons = new HBox();
        headerPane.setRight(buttons);
        headerPane.setLeft(sectionHeader);
        domainListSelector.setTargetHeader(headerPane);
        BorderPane pane = new BorderPane();
        Label atlvl=JFXLAF.Lbl.Sty.boldHeader("Spells available at class level: ");
        ObservableList<String> lvl = FXCollections.observableArrayList();
        for(int n=0;n<20;n++) lvl.add(String.valueOf(n));
        ComboBox<String> atLvl = JFXLAF.Combo.defaultStyle();
        atLvl.getItems().addAll(lvl);
        HBox levelLine = new HBox();
        levelLine.setSpacing(5);
        levelLine.setPadding(new Insets(5,5,5,5));
        levelLine.getChildren().add(atlvl);
        levelLine.getChildren().add(atLvl);
        pane.setTop(levelLine);
        pane.setCenter(domainListSelector.build());
        return pane;
    }

    private Node buildClassVariants() {
        // Builds the parent and variant pickers and a button that copies a parent's variants into
        // the variant checks.
        List<CreatureClassTemplate> vars = app.accessBinder_CreatureClass().getInstalledVariantClasses();
        ObservableList<String> vl = FXCollections.observableArrayList();
        for(int n=0;n<vars.size();n++) vl.add(vars.get(n).getName());
        // Names are sorted alphabetically after collection, so the check list does not follow the
        // binder's order.
        Collections.sort(vl);
        Label variants = JFXLAF.Lbl.Sty.boldHeader("Variants");
        this.Variants=JFXLAF.CheckCombo.defaultStyle();
        this.Variants.getItems().addAll(vl);
        List<CreatureClassTemplate> classes = app.accessBinder_CreatureClass().getInstalledClasses();
        ObservableList<String> cl = FXCollections.observableArrayList();
        // The blank entry sorts first and stands for "no parent"; the button handler ignores it.
        cl.add("");
        for(int n=0;n<classes.size();n++) cl.add(classes.get(n).getName());
        Collections.sort(cl);
        Label variantOf = JFXLAF.Lbl.Sty.boldHeader("Variant Of");
        this.VariantOf = JFXLAF.Combo.defaultStyle();
        this.VariantOf.setMinWidth(120);
        this.VariantOf.getItems().addAll(cl);
        Button loadVariants = JFXLAF.Bttn.normal();
        loadVariants.setText(">>");
        loadVariants.setMinWidth(40);
        loadVariants.setOnAction(event -> {
            // Does nothing when no parent is chosen or the blank entry is chosen.
            if(this.VariantOf.getValue()!=null && !this.VariantOf.getValue().isEmpty()) {
                String[] vs=new String[0];
                try {
                    // If the chosen class is not installed, the exception leaves vs empty.
                    vs=app.accessCreatureClassTemplateLibrary().getCreatureClassTemplate(this.VariantOf.getValue()).accessVariants();
                } catch (CreatureClassNotInstalledException e) {}
                // Existing checks are cleared only when the parent has at least one variant, so a
                // parent with no variants leaves the current selection as it is.
                if(vs.length>0) {
                    this.Variants.getCheckModel().clearChecks();
                    for(int i=0;i<vs.length;i++) {
                        // Each variant name is looked up by its index among the check list items
                        // and then checked.
                        this.Variants.getCheckModel().check(this.Variants.getCheckModel().getItemIndex(vs[i]));
                    }
                }
            }
        });
        GridPane gridPane = JFXLAF.Pn.Grd.normal();
        gridPane.add(JFXLAF.Lbl.Sty.boldHeader("   "),0,0);
        gridPane.add(variantOf,1,0);
        gridPane.add(JFXLAF.Lbl.Sty.boldHeader("   "),0,0);
        gridPane.add(this.VariantOf,1,1);
        gridPane.add(loadVariants,2,1);
        gridPane.add(variants,3,0);
        gridPane.add(this.Variants,3,1);
        gridPane.add(JFXLAF.Lbl.Sty.boldHeader("   "),4,0);
        gridPane.add(JFXLAF.Lbl.Sty.boldHeader("   "),4,1);
        String desc="Use the 'Variant Of' selector to choose the template which is the parent of the current template. The 'Variants' selector allows for selecting multiple templates from the current list of available templates. The >> button will copy the variants selection from the 'Variant Of' template to this template.";
        BorderPane pane = new BorderPane();
        pane.setBottom(buildDescription(desc));
        pane.setCenter(gridPane);
        return pane;
    }

    private Node buildDescription(String text) {
        // Read-only help text in this panel's layouts: 4 rows high and wrapped, so long sentences
        // fit the editor width.
        TextArea description = JFXLAF.TxtArea.defaultStyle();
        description.setPrefRowCount(4);
        description.setWrapText(true);
        description.setText(text);
        return description;
    }

    private void runTriggerLevelEditor() {

    }

    private void runFeatureLevelEditor() {

    }

    private void runCostEditor() {
        // The sync runs first so the window opens with a cost entry for exactly the currently
        // selected spells. This needs spellListSelector to be built and customsCosts to be set.
        syncCostsList();
        FeatureCustomCostEditorWindow customCostEdiorWindow;
        customCostEdiorWindow= new FeatureCustomCostEditorWindow(customsCosts, owner);
        customCostEdiorWindow.build();
    }

    /**
     * Example: selected spells [A, B] and costs [(A,3), (C,1)]. For A, the pair (A,3) matches and
     * (C,1) is removed because C is not selected. For B, nothing matches, so (B, B's getCost()) is
     * appended, giving [(A,3), (B,cost)]. Custom costs for selected spells survive repeated syncs.
     */
    private void syncCostsList() {
        boolean contains;
        for (Feature feature : spellListSelector.getTarget().peekUnfilteredItems()) {
            contains = false;
            // An explicit iterator is used because pairs are removed while iterating, which a
            // for-each loop would not allow.
            for (Iterator<SerializablePair<Feature, Integer>> it = customsCosts.iterator(); it.hasNext(); ) {
                SerializablePair<Feature, Integer> pair = it.next();
                // A pair counts as a match if its feature is equal to the spell or if same()
                // reports it as the same spell.
                if (pair.fst.equals(feature))
                    contains = true;
                else if (pair.fst.same(feature))
                    contains = true;
                // A pair is removed when its feature is not in the selected list, checked with the
                // list's contains.
                if (!spellListSelector.getTarget().peekUnfilteredItems().contains(pair.fst))
                    it.remove();
            }
            // A newly selected spell starts at its own default cost.
            if (!contains)
                customsCosts.add(new SerializablePair<>(feature, feature.getCost()));
        }
    }

    // BUILD METHODS

    private Node buildTopEditorPanel() {
        // Creates all six header text fields from the template's getters and adds only the name,
        // source and product columns to the grid, with labels in row 0 and fields in row 1. HitDie
        // and ChallengeRating exist so that loadLogic can write to them.
        Label className = JFXLAF.Lbl.Sty.sectionHeader("Template Name");
        Label sourceName = JFXLAF.Lbl.Sty.sectionHeader("Source");
        Label productName = JFXLAF.Lbl.Sty.sectionHeader("Product");
        ClassName = JFXLAF.TxtField.defaultStyle();
        ClassName.setText(cts.getName());
        // Each header field gets this same id, so one stylesheet rule for it styles all of them.
        ClassName.setId("feature_lib_edit_header_name_input");
        SourceName = JFXLAF.TxtField.defaultStyle();
        SourceName.setText(cts.getSource());
        SourceName.setId("feature_lib_edit_header_name_input");
        ProductName = JFXLAF.TxtField.defaultStyle();
        ProductName.setText(cts.getProduct());
        ProductName.setId("feature_lib_edit_header_name_input");
        HitDie = JFXLAF.TxtField.defaultStyle();
        HitDie.setText(cts.accessHitDie());
        HitDie.setId("feature_lib_edit_header_name_input");
        ChallengeRating = JFXLAF.TxtField.defaultStyle();
        ChallengeRating.setText(cts.accessCR());
        ChallengeRating.setId("feature_lib_edit_header_name_input");
        AttackProgression = JFXLAF.TxtField.defaultStyle();
        // The numeric attack rate is shown as its string form, for example 0.5 becomes "0.5".
        AttackProgression.setText(String.valueOf(cts.accessAttackRate()));
        AttackProgression.setId("feature_lib_edit_header_name_input");

        GridPane gridPane = JFXLAF.Pn.Grd.defaultPadding();
        gridPane.setId("feature_lib_edit_header_gridpane");
        gridPane.add(className,0,0);
        gridPane.add(ClassName,0,1);
        gridPane.add(sourceName,1,0);
        gridPane.add(SourceName,1,1);
        gridPane.add(productName,2,0);
        gridPane.add(ProductName,2,1);
        return gridPane;
    }
}
