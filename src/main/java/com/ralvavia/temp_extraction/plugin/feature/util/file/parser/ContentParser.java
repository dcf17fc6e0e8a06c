/*
 * Converts rules content into game objects along two paths. parse() fetches one creature page with
 * Jsoup and walks the sibling nodes after its first h1. A mode string is switched by bold labels,
 * CSS classes and link targets; the walk prints what it finds and writes ability scores onto a
 * CreatureTemplate. The line path needs initParser() and setType() first, and optionally
 * readFilesFromDir() to gather lines. parser() then groups cleaned HTML lines into per-thing maps
 * in things. addToLibrary() turns those maps into spells, traits or items, chosen by the type the
 * last thing carried.
 */
package com.ralvavia.temp_extraction.plugin.feature.util.file.parser;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.GenericSpell;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.creature.CreateCreatureTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

/**
 * Instances hold state between calls. things, parserCount and the current thing/name/description
 * are never cleared, so a second parser() call on the same object adds to the first call's
 * results.
 */
@SuppressWarnings("ALL")
public class ContentParser {

    /**
     * Read three ways: parse() uses it as a page URL, readFilesFromDir(null) uses it as a
     * directory, and parser(null) uses it as a single file path.
     */
    private String _source;
    private String _startTag;
    /**
     * setType() always sets this together with _mode. parser() later overwrites it from each
     * header it reads, and addToLibrary() picks its branch from it.
     */
    private String _type;
    /**
     * Only parser() reads this. The value "item-simple" switches on the item header detection
     * there.
     */
    private String _mode;
    /**
     * Holds the page fetched by parse(), or the raw form of the last line read by parser().
     */
    private Document doc;
    /**
     * The whitelist-filtered copy of doc made in parser(). Its HTML is what goes into
     * descriptions.
     */
    private Document clean;

    /**
     * Finished things keyed by name, each a map holding name, level, type and description. The
     * TreeMap keeps keys sorted, and a later thing with the same name replaces the earlier one.
     */
    private TreeMap<String,TreeMap<String,String>> things = new TreeMap<>();

    /**
     * The thing currently being filled by parser(). It stays null until the first header line is
     * seen.
     */
    private TreeMap<String, String> thing = null;
    /**
     * Key under which the current thing is stored. It is reset to "" after each store, so a header
     * with no "^" leaves the thing under "", which addToLibrary() skips.
     */
    private String name = "";
    private String description = "";
    /**
     * True while a traits paragraph is open in description and still waiting for its closing </p>.
     */
    private boolean traits = false;
    private boolean _test = false;

    /**
     * File path to file lines. It is created lazily by readFilesFromDir() and shared by every
     * recursive call.
     */
    private HashMap<String, List<String>> LinesForParsing;

    /**
     * Tags allowed on top of the simpleText whitelist. A change only affects whitelists built
     * afterwards by initWhiteList().
     */
    private String[] _tags = {"p", "span"};

    private Whitelist _whiteList;
    private Cleaner _cleaner;

    /**
     * A second thing store that only newThing, addThing, addThings, getThing and isThing touch.
     * parser() uses things and thing instead.
     */
    private TreeMap<String,TreeMap<String,String>> _things = new TreeMap<>();
    private TreeMap<String, String> _thing;


    /**
     * Incremented once per thing stored by parser(), across all calls on this instance.
     */
    private int parserCount = 0;

    private static final Logger lg = Logger.getLogger(ContentParser.class);

    public ContentParser(){
        name="";
    };

    /**
     * The source string is taken as a URL or a file path, depending on which method is called
     * later.
     */
    public ContentParser(String source) {
        _source = source;
        name="";
    }

    /**
     * The order matters because the Cleaner takes the whitelist when it is constructed.
     * cleanDocument() and parser() both need this to have run first.
     */
    public void initParser() {
        initWhiteList();
        setCleaner();
    }

    public void setSource(String source){
        _source = source;
    }

    public void setStartTag(String startTag){
        _startTag = startTag;
    }

    /**
     * A null type becomes "feature" for both fields. addToLibrary() has a branch for "feature" but
     * adds nothing in it.
     */
    public void setType(String type){
        if (type == null) {
            _type = "feature";
            _mode = "feature";
        } else {
            _type = type;
            _mode = type;
        }
    }

    /**
     * When set, addToLibrary() returns at once without contacting the app, so parser() output can
     * be checked on its own.
     */
    public void setTest(boolean test) {
        _test = test;
    }

    /**
     * The varargs array replaces the default p and span rather than adding to them. For example,
     * setTags("p") drops span.
     */
    public void setTags(String... tags) {
        _tags = tags;
    }

    /**
     * simpleText allows b, em, i, strong and u with no attributes. Adding p and span keeps the
     * paragraph and span markup that parser() rewrites into strong labels and trait lists.
     */
    public void initWhiteList() {
        _whiteList = Whitelist.simpleText();
        _whiteList.addTags(_tags);
    }

    /**
     * Builds a Cleaner over the current whitelist. Calling initWhiteList() again afterwards has no
     * effect until this is called again.
     */
    public void setCleaner() {
        _cleaner = new Cleaner(_whiteList);
    }

    /**
     * Filled only by readFilesFromDir(), so this is null before that has run.
     */
    public HashMap<String, List<String>> getLinesForParsing(){
        return LinesForParsing;
    }

    /**
     * Fetches the page at _source and scans its main content block node by node. Recognised parts
     * are printed with an "index(mode)" prefix, and ability scores are stored on a new
     * CreatureTemplate.
     */
    public HashMap<String, List<String>> parse(){
        try {
            // A network or HTTP failure ends up in the catch below. It is logged and the method
            // returns null.
            doc = Jsoup.connect(_source).get();
        } catch (IOException ioe){
            lg.error("[" + getClass() + "] failed to parse source(s) " + _source);
            lg.error(ioe.getMessage());
            return null;
        }
        if (doc != null){
            // The running app is cast to DM, which the creature task at the end needs.
            DM dm = (DM) Rules.getInstance().getAbstractApp();
            CreatureTemplate template = new CreatureTemplate();

            int li = _source.lastIndexOf("/");
            String rootURI = _source.substring(0, li);
            // The page must contain this element with an h1 inside it, because the next line
            // dereferences both without checking.
            Element content = doc.getElementById("ctl00_MainContent_DetailedOutput");

            template.setName(content.select("h1").first().text());

            // Matches the first digit run in an ability value, for example "3" in "+3,".
            Pattern digits = Pattern.compile("\\d+");


            // The walk starts at the h1 and follows nextSibling, which includes bare text nodes. i
            // counts every node visited, and the walk stops once i passes 1000.
            Node node= content.select("h1").first();
            // mode names the section being read, and idx is the value of i at the section's label.
            // So i == idx marks the label node and i > idx marks the nodes that follow it.
            String mode = "none";
            String category = "";
            String title = "";
            String data = "";
            int idx = 0;
            int i = 0;
            // ID and mod start at -127, meaning "no ability found yet". The score write below only
            // runs once ID has become 0 or more.
            byte ID = -127;
            byte mod = -127;
            while (node != null) {
                // Each node is re-parsed into its own small document so select() only sees that
                // node. A text node becomes a body holding just that text.
                Document part = Jsoup.parseBodyFragment(node.toString());
                // A node with class "title" closes the pending topic. Its category decides what is
                // built from the collected title and data. The accumulators are then cleared and a
                // new topic starts at this node.
                if (node.attr("class").equalsIgnoreCase("title")) {

                    if (!category.isEmpty()) {
                        if (category.equals("lore")) {
                            GenericTrait trait = parseToTrait(title, data);
                            trait.setSource(rootURI);
                            trait.setTab("Lore");
                            //TODO add to trait library
                        }
                        if (category.equals("trait")) {
                            GenericTrait trait = parseToTrait(title, data);
                            trait.setSource(rootURI);
                            trait.setTab("Feature");
                            //TODO add to CreatureTemplate defenses
                        }
                        if (category.equals("action")) {
                            //TODO add action creation logic
                        }
                        if (category.equals("skill")) {
                            // Looks up the skill on the template by the collected title and adds
                            // it back to the same skill list.
                            GenericSkill skill = template.getSkills().getSkill(title);
                            template.getSkills().addSkill(skill);
                        }
                    }

                    title = "";
                    category = "";
                    data = "";
                    mode ="topic";
                    idx=i;
                }

                // A link to the skills page opens a skill section. When the next sibling holds ":
                // DC", the entry is a check with a DC and is categorised as lore.
                if (node.toString().contains("Skills.aspx")) {
                    if (node.nextSibling().toString().contains(": DC")){
                        mode = "skill";
                        category = "lore";
                        idx=i;
                    } else {
                        mode = "skill";

                        idx=i;
                    }

                }
                // The label checks below compare the combined text of all b elements in the node,
                // case-insensitively. For example, a node whose bold text is "Dex" switches mode
                // to dex and marks this node as the label.
                if (part.select("b").text().equalsIgnoreCase("Perception")) {
                    mode = "skill";
                    idx=i;
                }
                if (part.select("b").text().equalsIgnoreCase("Str")) {
                    mode = "str";
                    idx=i;
                }
                if (part.select("b").text().equalsIgnoreCase("Dex")) {
                    mode = "dex";
                    idx=i;
                }
                if (part.select("b").text().equalsIgnoreCase("Con")) {
                    mode = "con";
                    idx=i;
                }
                if (part.select("b").text().equalsIgnoreCase("Int")) {
                    mode = "int";
                    idx=i;
                }
                if (part.select("b").text().equalsIgnoreCase("Wis")) {
                    mode = "wis";
                    idx=i;
                }
                if (part.select("b").text().equalsIgnoreCase("Cha")) {
                    mode = "cha";
                    idx=i;
                }
                if (part.select("b").text().equalsIgnoreCase("items")) {
                    mode = "item";
                    idx=i;
                }

                if (part.select("b").text().equalsIgnoreCase("AC")) {
                    mode = "ac";
                    idx=i;
                }
                // All three saving throws share one mode and are printed the same way.
                if (part.select("b").text().equalsIgnoreCase("Fort") || part.select("b").text().equalsIgnoreCase("Ref") || part.select("b").text().equalsIgnoreCase("Will")) {
                    mode = "save";
                    idx=i;
                }
                if (part.select("b").text().equalsIgnoreCase("HP")) {
                    mode = "hp";
                    idx=i;
                }
                if (part.select("b").text().equalsIgnoreCase("Resistances")) {
                    mode = "resistance";
                    idx=i;
                }
                if (part.select("b").text().equalsIgnoreCase("Immunities")) {
                    mode = "immunity";
                    idx=i;
                }
                if (part.select("b").text().equalsIgnoreCase("Weaknesses")) {
                    mode = "weakness";
                    idx=i;
                }
                if (part.select("b").text().equalsIgnoreCase("Speed")) {
                    mode = "speed";
                    idx=i;
                }

                // A hanging-indent span marks an attack line. It is handled by the attack branch
                // further down, after the level, image, trait, source, ability and language checks
                // have had their chance.
                if (part.select("span").attr("class").equalsIgnoreCase("hanging-indent")) {
                    mode = "attack";
                    idx=i;
                }

                // Nodes with no text are skipped in every mode except topic, where the body branch
                // below prints them as a newline.
                if (part.text().isEmpty()) {
                    if (!mode.equals("topic")) {
                        node = node.nextSibling();
                        i++;
                        if (i > 1000) {
                            node = null;
                        }
                        continue;
                    }
                }
                // Prefix for printed lines, for example "12(hp) " for node 12 in the hp section.
                String prefix = i + "("+mode+") ";
                // Topic mode prints the label node as the name and every later node as body. When
                // a node holds a table, its inner HTML is printed inside table tags instead of
                // plain text.
                if (mode.equals("topic")) {
                    if (i == idx) {
                        System.out.println(prefix + "name: " + part.text());
                    }
                    if (i > idx) {
                        if(part.text().isEmpty()){
                            System.out.println(prefix + "body: <newline>");
                        } else {
                            if (!part.select("table").html().isEmpty() ) {
                                System.out.println(prefix + "body: <table>" + part.select("table").html() + "</table>");
                            } else {
                                System.out.println(prefix + "body: " + part.text());
                            }
                        }
                    }

                }

                if (mode.equals("skill")) {
                    if (i == idx) {
                        System.out.println(prefix +"name: " + part.text());
                    }
                    if (i > idx) {
                        // A value such as ": DC 20" is printed as "DC: 20". Any other value node
                        // is printed as the skill modifier.
                        if(part.text().startsWith(": DC")){
                            System.out.println(prefix +"DC: " + part.text().replace(": DC","").trim());
                        } else {
                            System.out.println(prefix +"mod: " + part.text());
                        }
                    }

                }

                // Ability sections such as "Str +3, Dex -1" are turned into base scores on the
                // template.
                if (mode.equals("str") || mode.equals("dex") || mode.equals("con") || mode.equals("int") || mode.equals("wis") || mode.equals("cha")) {
                    // first check
                    if (i == idx) {
                        try {
                            // The label's bold text, trimmed, is matched case-insensitively
                            // against the names array that Rules returns for this key. ID becomes
                            // that array index. A lookup failure is printed and leaves ID
                            // unchanged.
                            String[] names = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
                            for (byte abilityIndex = 0; abilityIndex < names.length; abilityIndex++) {
                                if (names[abilityIndex].equalsIgnoreCase(part.select("b").text().trim())) {
                                    ID = abilityIndex;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // second check
                    if (i > idx) {
                        // The value node's first digit run gives the size of the modifier, and its
                        // leading character gives the sign. "+3," gives 3 and "-1" gives -1; text
                        // starting with neither sign leaves mod unchanged.
                        Matcher match = digits.matcher(part.text().trim());
                        if (match.find()) {
                        String m = match.group(0);
                        System.out.println("parsing "+m);

                        if(part.text().startsWith("+")){
                            mod = Byte.valueOf(m);
                        }
                        if (part.text().startsWith("-")) {
                            mod = (byte) (Byte.valueOf(m) * -1);
                        }
                        }
                    }
                    // This runs on the label node and on each value node of the section. The write
                    // made after the value node is therefore the last one for that ability.
                    if (ID > -1) {
                        int score = 0;
                        // The modifier is converted to a score: 0 gives 10, +3 gives 16, -1 gives
                        // 11 - 2 = 9 and -2 gives 7.
                        if(mod >= 0){
                            score = 10+(mod*2);
                        } else {
                            score = 11 - (mod * -2);
                        }
                        template.setAbilityScoreBase(ID, (byte) score, true);
                    }
                }

                // This section and the save, hp, resistance, immunity, weakness and speed sections
                // below only print their label and values. Nothing from them is stored on the
                // template.
                if (mode.equals("ac")) {
                    if (i == idx) {
                        System.out.println(prefix + "name: " + part.select("b").text());
                        // TODO maybe validate string is AC
                    }
                    if (i > idx) {
                        System.out.println(prefix + "value: " + part.text());
                        // TODO maybe check if there is special defense and add proficiency
                    }
                }

                if (mode.equals("save")) {
                    if (i == idx) {
                        System.out.println(prefix + "name: " + part.select("b").text());
                        // TODO maybe validate string is Save
                    }
                    if (i > idx) {
                        System.out.println(prefix + "value: " + part.text());
                        // TODO maybe check if there is special defense and add proficiency
                    }
                }

                if (mode.equals("hp")) {
                    if (i == idx) {
                        System.out.println(prefix + "name: " + part.select("b").text());
                        // TODO maybe validate string is HP
                    }
                    if (i > idx) {
                        System.out.println(prefix + "value: " + part.text());
                        // TODO maybe parse out an array from this
                    }
                }

                if (mode.equals("resistance")) {
                    if (i == idx) {
                        System.out.println(prefix + "name: " + part.select("b").text());
                        // TODO maybe validate string is resistance
                    }
                    if (i > idx) {
                        System.out.println(prefix + "value: " + part.text());
                        // TODO maybe make feats out of this
                    }
                }

                if (mode.equals("immunity")) {
                    if (i == idx) {
                        System.out.println(prefix + "name: " + part.select("b").text());
                        // TODO maybe validate string is immunity
                    }
                    if (i > idx) {
                        System.out.println(prefix + "value: " + part.text());
                        // TODO maybe make feats out of this
                    }
                }

                if (mode.equals("weakness")) {
                    if (i == idx) {
                        System.out.println(prefix + "name: " + part.select("b").text());
                        // TODO maybe validate string is weakness
                    }
                    if (i > idx) {
                        System.out.println(prefix + "value: " + part.text());
                        // TODO maybe make feats out of this
                    }
                }

                if (mode.equals("speed")) {
                    if (i == idx) {
                        System.out.println(prefix + "name: " + part.select("b").text());
                        // TODO maybe validate string is speed
                    }
                    if (i > idx) {
                        System.out.println(prefix + "value: " + part.text());
                        // TODO maybe make levels out of this
                    }
                }


                // A right-floated span inside the h1 carries the level. For example "Creature 3"
                // prints "3". The node is then consumed so no later branch sees it.
                if(part.select("h1").select("span").attr("style").equalsIgnoreCase("float:right;")){
                    prefix = i + "(level) ";
                    System.out.println(prefix + "level: "+part.select("h1").select("span").text().replace("Creature","").trim());
                    node = node.nextSibling();
                    i++;
                    if (i > 1000) {
                        node = null;
                    }
                    continue;
                }
                // An image wrapped in a link is printed as an absolute URL. Backslashes become
                // forward slashes so the path joins rootURI cleanly.
                if (part.select("a[href]").select("img").hasAttr("src")) {
                    prefix = i + "(image) ";
                    String uri = part.select("a[href]").select("img").attr("src");
                    uri = uri.replace("\\", "/");
                    System.out.println(prefix + "image: " + rootURI + "/" + uri);
                    node = node.nextSibling();
                    i++;
                    if (i > 1000) {
                        node = null;
                    }
                    continue;
                }
                // A trait tag prints the link text inside the span as its name, falling back to
                // the span's own text. The description comes from the span's title attribute.
                if (part.select("span").attr("class").contains("trait")) {
                    mode = "trait";
                    idx = i;
                    prefix = i + "(" + mode + ") ";
                    String name = part.select("span").select("a[href]").text();
                    if(name.isEmpty()){
                        name = part.select("span").text();
                    }
                    // The title attribute is the tooltip text of the span, which is used here as
                    // the trait description.
                    String desc = part.select("span").attr("title");
                    System.out.println(prefix + "name: " + name);
                    System.out.println(prefix + "desc: " + desc);
                    node = node.nextSibling();
                    i++;
                    if (i > 1000) {
                        node = null;
                    }
                    continue;
                }
                // On a "Source" label, the next sibling is passed over and the one after it is
                // parsed for the link and its italic title. The mode from before the label is then
                // restored, so the surrounding section carries on.
                if (part.select("b").text().equalsIgnoreCase("Source")) {
                    String previous = mode;
                    mode = "source";
                    Node next = node.nextSibling().nextSibling();
                    part = Jsoup.parseBodyFragment(next.toString());
                    idx = i++;
                    prefix = i + "(" + mode + ") ";
                    System.out.println(prefix + "source: " + part.select("a[href]").attr("href"));
                    System.out.println(prefix + "external: " + part.select("a[href]").select("i").text());
                    mode = previous;
                    // Resumes the walk at the sibling after the link node, so the label, the node
                    // passed over and the link node are all consumed.
                    node = next.nextSibling();
                    i++;
                    if (i > 1000) {
                        node = null;
                    }
                    continue;
                }

                // An ability whose link sits inside bold text. Besides the name and absolute link,
                // the bold element's raw HTML is printed so icons and markup are kept.
                if (part.select("b").select("a").attr("href").contains("MonsterAbilities.aspx")) {
                    mode = "ability";
                    idx = i;
                    prefix = i + "(" + mode + ") ";
                    String name = part.select("a").text();
                    String link = part.select("a").attr("href");
                    String uri = part.select("img").attr("src");
                    uri = uri.replace("\\", "/");
                    String html = part.select("b").html();
                    System.out.println(prefix + "name: " + name);
                    System.out.println(prefix + "link: " + rootURI + "/" + link);
                    if(!uri.isEmpty()){
                        System.out.println(prefix + "img: " + rootURI + "/" + uri);
                    }
                    if(!html.isEmpty()){
                        System.out.println(prefix + "raw: " + html);
                    }
                    node = node.nextSibling();
                    i++;
                    if (i > 1000) {
                        node = null;
                    }
                    continue;
                }

                // Same as the branch above for an ability link that is not bold. No raw HTML is
                // printed for it.
                if (part.select("a").attr("href").contains("MonsterAbilities.aspx")) {
                    mode = "ability";
                    idx = i;
                    prefix = i + "(" + mode + ") ";
                    String name = part.select("a").text();
                    String link = part.select("a").attr("href");
                    String uri = part.select("img").attr("src");
                    uri = uri.replace("\\", "/");
                    System.out.println(prefix + "name: " + name);
                    System.out.println(prefix + "link: " + rootURI + "/" + link);
                    if(!uri.isEmpty()){
                        System.out.println(prefix + "img: " + rootURI + "/" + uri);
                    }
                    node = node.nextSibling();
                    i++;
                    if (i > 1000) {
                        node = null;
                    }
                    continue;
                }

                // An action icon inside bold text marks an ability with no link. The last icon in
                // the bold element supplies the image path.
                if (part.select("b").select("img").hasClass("actionlight")) {
                    mode = "ability";
                    idx = i;
                    prefix = i + "(" + mode + ") ";
                    String name = part.select("b").text();
                    String raw = part.select("b").html();
                    String uri = part.select("b").select("img").last().attr("src");
                    uri = uri.replace("\\", "/");
                    System.out.println(prefix + "name: " + name);
                    System.out.println(prefix + "raw: " + raw);
                    if(!uri.isEmpty()){
                        System.out.println(prefix + "img: " + rootURI + "/" + uri);
                    }
                    node = node.nextSibling();
                    i++;
                    if (i > 1000) {
                        node = null;
                    }
                    continue;
                }

                // Language entries print the underlined link text and an absolute link to the
                // language page.
                if (part.select("a").attr("href").contains("Languages.aspx")) {
                    mode = "language";
                    idx = i;
                    prefix = i + "(" + mode + ") ";
                    String name = part.select("a").select("u").text();
                    String link = part.select("a").attr("href");
                    System.out.println(prefix + "name: " + name);
                    System.out.println(prefix + "link: " + rootURI + "/" + link);
                    node = node.nextSibling();
                    i++;
                    if (i > 1000) {
                        node = null;
                    }
                    continue;
                }

                // Reached only when mode is still attack after all the earlier branches have
                // passed. The first pass reads the line out of the hanging-indent span; if that
                // yields nothing, the second pass collects a multi-node block such as a spell
                // list.
                if (mode.equals("attack")) {
                    mode = "attack";
                    idx = i;
                    prefix = i + "(" + mode + ") ";

                    Document fix = Jsoup.parseBodyFragment(part.select("span").html());

                    Elements attack = part.select("span");
                    // get the top node
                    Node attackNode = attack.select("b").first();
                    // type takes the first bold text, for example "Melee". actionURI holds the
                    // absolute action icon path, text gathers the rest of the line, and links
                    // collects the hrefs of underlined links.
                    String type = "";
                    String actionURI = "";
                    String text = "";
                    ArrayList<String> links = new ArrayList<>();
                    int step = 0;
                    // Walks the span's children from its first bold element. For "<b>Melee</b>
                    // icon <u>jaws</u> +9, <b>Damage</b> 2d8", type becomes Melee and text holds
                    // jaws, +9, *Damage* and 2d8 in that order, with bold parts wrapped in
                    // asterisks.
                    while (attackNode != null) {
                        Document frag = Jsoup.parseBodyFragment(attackNode.toString());
                        if (step == 0) {
                            type = frag.select("b").text();
                            attackNode = attackNode.nextSibling();
                            step++;
                            continue;
                        }
                        if (frag.select("img").hasClass("actionlight")) {
                            actionURI = frag.select("img").attr("src");
                            actionURI = actionURI.replace("\\", "/");
                            if(!actionURI.isEmpty()){
                                actionURI = rootURI + "/" + actionURI;
                            }
                            attackNode = attackNode.nextSibling();
                            step++;
                            if (step > 1000) {
                                attackNode = null;
                            }
                            continue;
                        }
                        if(frag.select("a").select("u").hasText()){
                            text += frag.select("a").select("u").text();
                            String uri = frag.select("a").attr("href");
                            uri = uri.replace("\\", "/");
                            if(!uri.isEmpty()){
                                links.add(uri);
                            }
                            attackNode = attackNode.nextSibling();
                            step++;
                            if (step > 1000) {
                                attackNode = null;
                            }
                            continue;
                        }
                        if(frag.select("a").select("u").hasText()){
                            text += frag.select("a").select("u").text();
                            String uri = frag.select("a").attr("href");
                            if(!uri.isEmpty()){
                                links.add(uri);
                            }
                            attackNode = attackNode.nextSibling();
                            step++;
                            if (step > 1000) {
                                attackNode = null;
                            }
                            continue;
                        }
                        if(frag.select("b").hasText()){
                            text += " *"+frag.select("b").text()+"* ";
                            attackNode = attackNode.nextSibling();
                            step++;
                            if (step > 1000) {
                                attackNode = null;
                            }
                            continue;
                        }
                        text += frag.text();
                        attackNode = attackNode.nextSibling();
                        step++;
                        if (step > 1000) {
                            attackNode = null;
                        }
                    }

                    // When both a type and some text were found, the attack fits on one line, so
                    // it is printed and the walk moves to the next sibling.
                    if (!type.isEmpty() && !text.isEmpty()){
                        System.out.println(prefix + "attack: " + type +" - " +text+ " " + actionURI);
                        node = node.nextSibling();
                        i++;
                        if (i > 1000) {
                            node = null;
                        }
                        continue;
                    }
                    // The second pass gathers a block spread over several siblings. Bold text
                    // containing "Spells" becomes its name, and the text of the other nodes is
                    // appended.
                    boolean parsing = true;
                    text = "";
                    String name = "";
                    // Stops at the next hanging-indent span, at a node whose text is "<br>", or at
                    // the end of the siblings. node is left on the node that stopped the loop, so
                    // the outer loop examines it next without skipping it.
                    while (parsing) {
                        if (part.select("b").text().contains("Spells")) {
                            name = part.select("b").text();
                        } else {
                            if (part.hasText()) {
                                text += " " + part.text();
                            } else {
                                if (part.select("b").hasText()) {
                                    text += " " + part.select("b").hasText();
                                } else {
                                    if (part.select("i").select("u").select("a").hasText()) {
                                        text += " " + part.select("i").select("u").select("a").text();
                                    }
                                }
                            }
                        }
                        node = node.nextSibling();
                        if (node == null) {
                            break;
                        }
                        part = Jsoup.parseBodyFragment(node.toString());
                        if (part.select("span").hasClass("hanging-indent") || part.text().equalsIgnoreCase("<br>")) {
                            parsing = false;
                        }
                    }

                    // The block is printed as one attack line. Only i is advanced here, because
                    // node already moved inside the loop above.
                    System.out.println(prefix + "attack: " + name + " - " + text);
                    i++;
                    if (i > 1000) {
                        node = null;
                    }
                    continue;
                }

                // A weapon link is printed as an item, with its underlined name and absolute link.
                if (part.select("a").attr("href").contains("Weapons.aspx")) {
                    mode = "item";
                    idx = i;
                    prefix = i + "(" + mode + ") ";
                    String name = part.select("a").select("u").text();
                    String link = part.select("a").attr("href");
                    System.out.println(prefix + "name: " + name);
                    System.out.println(prefix + "link: " + rootURI + "/" + link);
                    node = node.nextSibling();
                    i++;
                    if (i > 1000) {
                        node = null;
                    }
                    continue;
                }

                if (part.select("span").select("b").text().equalsIgnoreCase("SOMETHING")) {
                    mode = "trait";
                    idx = i;
                    prefix = i + "(" + mode + ") ";
                    //TODO do something with this block
                    node = node.nextSibling();
                    i++;
                    if (i > 1000) {
                        node = null;
                    }
                    continue;
                }

                // Default step for any node no branch consumed. The 1000-node cap bounds the walk
                // even if siblings never run out.
                node = node.nextSibling();
                i++;
                if (i > 1000) {
                    node = null;
                }
            }

            // The creation task is only built when the h1 gave the template a non-empty name.
            if(!template.getName().isEmpty()){
                CreateCreatureTask task = new CreateCreatureTask(dm, template, dm.accessAppBlockerView(),true,false);
            }

        }



        // parse() adds nothing to this map. It is null unless readFilesFromDir() ran earlier on
        // this instance.
        return LinesForParsing;
    }

    /**
     * Recursively reads every file under the folder into LinesForParsing. A null folder means
     * _source. Files.readAllLines decodes as UTF-8 and throws IOException for unreadable or
     * undecodable files.
     */
    public HashMap<String, List<String>> readFilesFromDir(File folder) throws IOException {
        if(folder == null){
            folder = new File(_source);
        }
        // Created only once, so repeated calls and recursive calls all add to the same map instead
        // of replacing it.
        if (LinesForParsing == null) {
            LinesForParsing = new HashMap<>();
        }
        // listFiles() returns null for a path that is not a readable directory, so folder must be
        // one.
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isFile()) {
                System.out.println(fileEntry.getPath());
                List<String> lines = Files.readAllLines(Paths.get(fileEntry.getPath()));
                // Every file's lines are stored under that file's path.
                LinesForParsing.put(fileEntry.getPath(), lines);
            } else if (fileEntry.isDirectory()) {
                // The recursive call's return value is ignored. Its files are already in the
                // shared map.
                readFilesFromDir(fileEntry);
            }
        }
        // An empty result is logged and reported as null rather than as an empty map.
        if(LinesForParsing.isEmpty()){
            lg.error("["+getClass()+"] failed to find source LinesForParsing.");
            return null;
        }
        return LinesForParsing;
    }

    /**
     * Builds a trait holding only a name and a description. The caller sets source and tab.
     */
    public GenericTrait parseToTrait(String name, String source){
        GenericTrait trait = new GenericTrait();
        trait.setName(name);
        trait.setDescription(source);
        return trait;
    }

    public Document parseToDocument(String line){
        // Tabs arrive as the entity "&#9;" and are swapped for "^" before parsing. This keeps them
        // as a visible marker that parser() splits headers on. Elsewhere they are turned back into
        // spaces before text is stored.
        line = line.replace("&#9;","^");
        return Jsoup.parse(line);
    }

    /**
     * Needs initParser() first. Jsoup's Cleaner returns a new document whose body keeps only
     * whitelisted tags; attributes are dropped and the original is left as it was.
     */
    public Document cleanDocument(Document doc){
        return _cleaner.clean(doc);
    }

    public TreeMap<String, String> getThing(){
        return _thing;
    }

    /**
     * Must be called before addThing(), which writes into _thing without a null check.
     */
    public void newThing(){
        _thing = new TreeMap<>();
    }

    public void addThing(String key, String value){
        _thing.put(key, value);
    }

    /**
     * Stores a reference to the current _thing, not a copy. Further addThing() calls without a
     * newThing() also change the entry already stored here.
     */
    public void addThings(String key){
        _things.put(key, _thing);
    }

    public boolean isThing(){
        if(_thing != null) return true;
        return false;
    }

    /**
     * Reads HTML lines one at a time. Header lines start a new thing, and the cleaned HTML of the
     * lines that follow builds its description. Returns true when things holds at least one entry,
     * which can include entries from earlier calls.
     */
    public boolean parser(List<String> lines) throws IOException {

        // With no lines given, the whole file at _source is read.
        if (lines == null) { lines = Files.readAllLines(Paths.get(_source)); }
        for (String line : lines) {
            line = line.replace("&#9;","^");
            // doc keeps the raw line for class-name checks below. The cleaner strips every
            // attribute, so names like "Stat-H1" can only be seen here.
            doc = Jsoup.parse(line);

            clean = _cleaner.clean(doc);

            // Lines with no visible text are dropped before any header or description handling.
            if (doc.body().text().trim().isEmpty()) {
                continue;
            }

            // Item-simple headers are lines carrying both class markers. The previous thing is
            // stored first, then a new item starts. Unlike the Stat-H1 branch there is no
            // continue, so the header line is also added to the new description below.
            if (_mode.equalsIgnoreCase("item-simple") && doc.body().html().contains("CharOverride-1") && doc.body().html().contains("Body-indent")) {
                if (thing != null) {
                    // store the finished thing
                    thing.put("description", description);
                    things.put(name,thing);
                    name = "";
                    parserCount++;
                }
                // reset all the variables for the thing coming next
                name = doc.body().getElementsByClass("CharOverride-1").text().trim();
                // Removes the last character when the name contains a colon, for example "Rope:"
                // gives "Rope".
                if(name.contains(":")){
                    name = name.substring(0,name.length()-1);
                }
                thing = new TreeMap<>();
                description = "";
                traits = false;
                _type = "item";

                // gather all the other info once a thing is started

                String text = doc.body().text();
                int idx = text.indexOf("^");
                String level = "0";
                thing.put("name", name);
                thing.put("level", level);
                thing.put("type", _type);
                // Every item-simple header gets level "0" and type "item".
                System.out.println("[SIMPLE-" + _type + "]" + name + " [" + _type + " " + level + "]");

            } else if (doc.body().html().contains("Stat-H1")) {
                // if new thing coming, add previous thing to dict
                if(thing!=null){
                    // store the finished thing
                    thing.put("description", description);
                    // The previous thing is stored with its finished description before the new
                    // header resets the accumulators.
                    things.put(name,thing);
                    name = "";
                    parserCount++;
                }


                // reset all the variables for the thing coming next
                thing = new TreeMap<>();
                description = "";
                traits = false;

                // gather all the other info once a thing is started
                String text = doc.body().text();
                // For example "Fireball^Spell 3" gives name "Fireball", level "3" with every
                // non-digit removed, and type "Spell" with every character other than letters and
                // whitespace removed. With no "^", or with "^" first, the thing gets none of these
                // keys.
                int idx = text.indexOf("^");
                String level = "0";
                if(idx>0) {
                    name = text.substring(0, idx).trim();
                    String type = text.substring(idx + 1);
                    level = type.replaceAll("\\D+", "").trim();
                    type = type.replaceAll("[^a-zA-Z\\s]+", "").trim();
                    _type = type;
                    thing.put("name", name);
                    thing.put("level", level);
                    thing.put("type", _type);
                    System.out.println("[COMPLEX-" + _type + "]" + name + " [" + _type + " " + level + "]");
                    // The description of each complex thing opens with an h2 heading such as
                    // "Fireball (Spell 3)".
                    description += "<h2>" + name + " (" + _type+" "+level + ")</h2>";
                }
                // The header line itself never reaches the description except through the heading
                // above.
                continue;
            }

            String out = clean.body().html();

            // A line whose markup the cleaner fully removes adds nothing.
            if (out.isEmpty()){
                continue;
            }

            //Traits Header Block
            if (doc.body().html().contains("Stat-Traits") || doc.body().html().contains("Table-Straits") || doc.body().html().contains("Table-Traits")) {
                // The first traits line opens a paragraph labelled Traits and leaves it open, and
                // later ones are joined with commas. "<p>Fire</p>" then "<p>Evocation</p>" gives
                // "<p><strong>Traits:</strong> Fire, Evocation".
                if (!traits) {
                    out = out.replace("<p>", "<p><strong>Traits:</strong> ").replace("</p>", "");
                } else {
                    out = out.replace("<p>", ", ").replace("</p>", "");
                }
                description += out;
                traits = true;
                continue;
            }
            // The first non-trait line closes the traits paragraph left open above.
            if(traits){
                //end of previous traits header
                description += "</p>";
                traits = false;
            }
            // Span labels become bold labels with a colon, for example "<p><span>Range</span> 120
            // feet</p>" gives "<p><strong>Range:</strong> 120 feet</p>". When the line already
            // holds the thing's name followed by a colon, no colon is added.
            if (doc.body().html().contains("<span")) {
                out = out.replace("span","strong");
                if (out.contains(name+":")) {
                    out = out.replace("</strong>", "</strong>");
                } else{
                    out = out.replace("</strong>", ":</strong>");
                }
                description += out.replace("^"," ");
                continue;
            }
            description += out.replace("^"," ");
        }
        // The last thing has no header after it to trigger a store, so it is stored here.
        if(thing!=null){
            // store the finished thing
            thing.put("description", description);
            things.put(name,thing);
            name = "";
            parserCount++;
        }
        if(things.size() <=0){
            return false;
        }
        // _type is taken from the last thing stored, so that is what decides addToLibrary()'s
        // branch.
        _type = thing.get("type") != null ? thing.get("type") : "";
        System.out.println(things.size());
        System.out.println("PARSERCOUNT = "+parserCount);
        return true;
    }

    /**
     * Turns every entry in things into a library object of the kind named by _type. Entries with a
     * blank key are skipped, and the batch is stored through JFXThread.runSafe with any exception
     * printed.
     */
    public void addToLibrary() {
        if(_test) return;
        DM app = (DM) Rules.getInstance().getAbstractApp();
        int addedToLibrary = 0;

        System.out.println("Adding " + _type + " elements");
        // Spells, focus spells, rituals and cantrips all go through this branch.
        if (_type.equalsIgnoreCase("spell") || _type.equalsIgnoreCase("focus") || _type.equalsIgnoreCase("ritual") || _type.equalsIgnoreCase("cantrip")) {
            List<FeatureBehavior> spellList = new ArrayList<>();

            things.forEach((k, v) -> {

                if (!k.trim().isEmpty()) {
                    byte l = 0;
                    // A missing or empty level means 0. Anything else must parse as a byte (-128
                    // to 127), or parseByte throws and ends the forEach.
                    if(v.get("level") != null && !v.get("level").isEmpty()){
                        l = Byte.parseByte(v.get("level"));
                    }
                    // The default Spell behaviour is fetched, but its usage and feature are
                    // replaced with fresh ones before any fields are set.
                    FeatureBehavior fb = app.accessFeatureBehaviorLibrary().buildDefaultBehavior("Spell");
                    fb.setFeatureUsage(new FeatureUsage());
                    fb.setFeature(new GenericSpell());
                    if (fb != null) {
                        System.out.println("creating thing " + k);
                        fb.setName(v.get("name"));
                        fb.getFeature().setFeatureName(v.get("name"));
                        fb.getFeature().setLevel(l);
                        fb.getFeature().setCost(1);
                        fb.getFeatureUsage().setActionWord("Casts");
                        fb.setGroup("Pathfinder 2 Core");
                        fb.getFeatureUsage().setDescription(v.get("description"));
                        fb.getFeatureUsage().setNotes("Imported from Pathfinder 2 Core Rules");
                        fb.setEnabled(true);
                        spellList.add(fb);
                    }
                }

            });

            // All spells are collected first and stored in one call. An empty list is not stored,
            // and the count is printed either way.
            JFXThread.runSafe(() -> {
                try {
                    if (!spellList.isEmpty()) {
                        app.accessFeatureBehaviorLibrary().addToStorage(spellList);
                    }
                    System.out.println("Added " + spellList.size() + " to the library");
                } catch (Exception e) {
                    System.out.println(e);
                }
            });

        } else if (_type.equalsIgnoreCase("feature")) {
            // TODO BRANCH FOR FEATURE ONTO BEHAVIOR
        } else if(_type.equalsIgnoreCase("feat") || _type.equalsIgnoreCase("background")) {
            // TODO MAKE 3 DIFFERENT FEATS, GENERAL, SKILL, and ANCESTRY (GENERAL SKILL and ANCESTRY FEAT TABS)
            // TODO BACKGROUND are treated like Feat with 2 ability scores and a ATE_OTHER as training and few skills
            // TODO so best way is convert them to ATE statistics
            List<FeatureTrigger> traitList = new ArrayList<>();
            // Feats and backgrounds become GenericTrait objects collected as FeatureTriggers. The
            // key becomes the name and the stored type becomes the tab.
            things.forEach((k, v) -> {
                if (!k.trim().isEmpty()) {
                    byte l = 0;
                    if(v.get("level") != null && !v.get("level").isEmpty()){
                        l = Byte.parseByte(v.get("level"));
                    }
                    System.out.println("working with thing " + k);
                    GenericTrait trait = new GenericTrait();
                    trait.setName(k);
                    trait.setTab(v.get("type"));
                    // The one parsed description is copied into the long, plain and short
                    // description fields.
                    trait.setLongDescription(v.get("description"));
                    trait.setDescription(trait.getLongDescription());
                    trait.setShortDescription(trait.getLongDescription());
                    trait.setSource("Pathfinder 2 Core");
                    trait.setProduct("Pathfinder 2 Core");
                    trait.setLevel(l);
                    trait.setEnabled(true);
                    traitList.add(trait);
                }
            });

            // Traits are stored in one batch, and an empty list is skipped.
            JFXThread.runSafe(() -> {
                try {
                    if (!traitList.isEmpty()) {
                        app.accessFeatureTriggerLibrary().addToStorage(traitList);
                    }
                } catch (Exception e) {
                    System.out.println(e);
                }
            });
        } else if(_type.equalsIgnoreCase("item") || _type.equalsIgnoreCase("rune") || _type.equalsIgnoreCase("snare")){
            // TODO first seek out a json like "weapons.json" and add any specific functionality
            // TODO have to seek out rune ids and link to item, unhooking itemslots...
            List<FeatureTrigger> itemList = new ArrayList<>();
            // Items, runes and snares all become ItemTemplate entries on the item tab.
            things.forEach((k, v) -> {
                if (!k.trim().isEmpty()) {
                    byte l = 0;
                    if(v.get("level") != null && !v.get("level").isEmpty()){
                        l = Byte.parseByte(v.get("level"));
                    }
                    System.out.println("working with thing " + k);

                    ItemTemplate item = new ItemTemplate();
                    // TODO make item into right kind of bundle
                    item.setName(k);
                    // The description is used both as the item's description and as its info text.
                    item.setDescription(v.get("description"));
                    item.assignInfo(v.get("description"));
                    // The hand count is read from the description text. "held in 1 hand" maps to
                    // "1-hand" and "held in 2 hands" matches the second check.
                    if(v.get("description").contains("held in 1 hand")){
                        item.assignAmmunitionType("1-hand");
                    }
                    if(v.get("description").contains("held in 2 hand")){
                        item.assignAmmunitionType("2-hand");
                    }
                    item.assignName(item.getName());
                    item.setTab("item");
                    item.setSource("Pathfinder 2 Core");
                    item.setProduct("Pathfinder 2 Core");
                    item.setLevel(l);
                    item.setEnabled(true);
                    itemList.add(item);
                }
            });

            // Items are stored in one batch through the same trigger library as traits.
            JFXThread.runSafe(() -> {
                try {
                    if (!itemList.isEmpty()) {
                        app.accessFeatureTriggerLibrary().addToStorage(itemList);
                    }
                } catch (Exception e) {
                    System.out.println(e);
                }
            });
        }
    }
}
