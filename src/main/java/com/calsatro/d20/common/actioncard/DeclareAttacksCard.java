/*
 * Lets the user choose which of a creature's attacks to declare and with what options, then starts
 * targeting on the map with them. assignMini wraps the creature, shows it in the actor row, groups
 * its resolved attacks into PotentialGroupAttack objects shown one row each, and loads the options
 * memory saved under the creature's UIN. commit gathers the selected attacks from every group,
 * saves the options memory, gives each attack its own copy of it and installs a
 * MapInstrument_TargetAttack. assignMini must run before commit or cancel, since _mini and
 * _attackGroups are only set there.
 */
package com.calsatro.d20.common.actioncard;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.ValueOrExpression;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.PoolUsageTypes;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.attack.AttackOptionsMemory;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.attack.CreatureAttackDamage;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.view.attack.declare.AttackOptionsMemoryView;
import com.calsatro.d20.common.decision.game.GroupedAttackKey;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.map.GenericMapConsoleView;
import com.calsatro.d20.common.map.instrument.MapInstrument_TargetAttack;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class DeclareAttacksCard extends ActionCard {
    /**
     * Rows shown per page in the attack area.
     */
    private static final int NUM_ROWS = 6;

    private final AbstractApp _app;
    private final CardRow_Actor _rowMini;
    private final PagedRowsArea _rowsAttacks;
    private final CardRow_AttackOptions _rowOptions;
    private final JButton _selectTargets;

    private CreatureReference _mini;
    private ArrayList<PotentialGroupAttack> _attackGroups;


    public DeclareAttacksCard(AbstractApp app) {
        _app = app;
        _rowMini = new CardRow_Actor(_app);
        _rowsAttacks = new PagedRowsArea(NUM_ROWS);
        _rowOptions = new CardRow_AttackOptions();
        _selectTargets = accessOK();
    }

    @Override
    public String defineTitle() {
        return "Declare Attacks";
    }

    @Override
    protected JComponent buildCenter() {
        final JPanel area = LAF.Area.clear();

        area.add(_rowMini, BorderLayout.NORTH);

        JComponent target = buildTitledArea("attack", "actionLabel", "", _rowsAttacks);
        area.add(target, BorderLayout.CENTER);

        area.add(_rowOptions, BorderLayout.SOUTH);

        return area;
    }

    /**
     * Totals only the "To Hit" and "To Damage" entries keyed "none" (in any case) from the "Attack
     * Bonus" group and pushes them to the options view. For example, To Hit {none:2, NONE:1,
     * fire:3} gives 3. If the group is absent the view keeps its earlier values.
     */
    public void assignModifiers(final AbstractCreatureInPlay mini) {
        if(((Map)mini.getTemplate().getCreatureTemplateModifiers().getGroup("Attack Bonus")) == null) return;

        final Map<String, Integer> damageBonus = mini.getTemplate().getCreatureTemplateModifiers().getGroup("Attack Bonus").get("To Damage");
        final Map<String, Integer> toHitBonus = mini.getTemplate().getCreatureTemplateModifiers().getGroup("Attack Bonus").get("To Hit");
        // One-element arrays because the forEach lambdas may only capture effectively final
        // locals.
        int[] dmg = {0};
        int[] tohit = {0};
        if(damageBonus != null) damageBonus.forEach((k,v) -> {
            if(k.equalsIgnoreCase("none")) dmg[0] += v.intValue();
        });
        if(toHitBonus != null) toHitBonus.forEach((k,v) -> {
            if(k.equalsIgnoreCase("none")) tohit[0] += v.intValue();
        });
        _rowOptions.accessView().setToDamage(dmg[0]);
        _rowOptions.accessView().setToHit(tohit[0]);

    }

    /**
     * The actor row and attack rows are built before the options model, which is loaded from
     * memory keyed by the creature's UIN.
     */
    public void assignMini(AbstractCreatureInPlay mini) {
        _mini = new CreatureReference(mini, _app);

        _rowMini.assignActor(_mini);

        assignAttacks();

        _rowOptions.assignModel(_app, AttackOptionsMemoryView.loadMemory(mini.getUIN()));
    }

    @Override
    protected JComponent[] buildCommands() {
        return new JComponent[]{accessOK()};
    }

    /**
     * Only adjacent attacks with equal keys are merged, so keys A,A,B,A give three groups: [A,A],
     * [B], [A]. A group is built around its list when the list holds one attack, and later attacks
     * added to that same list still land in the group because the group keeps the list itself.
     */
    private void assignAttacks() {
        _attackGroups = new ArrayList<>();

        final List<DeclaredCreatureAttack> allAttacks = _mini.ctr().resolveAllAttacks(_app);

        List<DeclaredCreatureAttack> attacksInGroup = null;

        GroupedAttackKey prevKey = null;
        for (final DeclaredCreatureAttack attack : allAttacks) {
            attack.sanityCheckDefense(_app);
            final GroupedAttackKey nextKey = new GroupedAttackKey(_app, attack);

            if (null == prevKey) {
                // first
                attacksInGroup = new ArrayList<>();
                attacksInGroup.add(attack);
                _attackGroups.add(new PotentialGroupAttack(attacksInGroup));
            } else if (prevKey.equals(nextKey)) {
                // belongs to group
                attacksInGroup.add(attack);
            } else {
                // could not group
                attacksInGroup = new ArrayList<>();
                attacksInGroup.add(attack);
                _attackGroups.add(new PotentialGroupAttack(attacksInGroup));
            }

            prevKey = nextKey;
        }

        // One row per group, given this card so the row can call back into it.
        final ArrayList<CardRow_GroupedAttack> attacks = new ArrayList<>(_attackGroups.size());
        for (PotentialGroupAttack attack : _attackGroups) {
            final CardRow_GroupedAttack row = new CardRow_GroupedAttack(_app, this, attack);
            attacks.add(row);
        }

        _rowsAttacks.assignRows(attacks.toArray(new JComponent[attacks.size()]));
    }

    /**
     * Snapshots the options view, attaches the attacks (null when called from cancel) and stores
     * it under the creature's UIN, where assignMini reads it next time.
     */
    private AttackOptionsMemory saveMemory(DeclaredCreatureAttack[] attacks) {
        final AttackOptionsMemory memory = _rowOptions.accessView().buildMemory();

        memory.setAttacks(attacks);

        AttackOptionsMemoryView.saveMemory(_mini.ctr().getUIN(), memory);

        return memory;
    }

    @Override
    protected void commit() throws UserVisibleException, UserCancelledException {
        GenericMapConsoleView mapConsoleView = _app.accessMapConsoleView();
        // A targeting instrument already active means an attack is in progress. Declining the
        // prompt throws, leaving the map and memory untouched.
        if (mapConsoleView.accessCurrentInstrument() instanceof MapInstrument_TargetAttack) {
            if (!D20LF.Dlg.showConfirmation(accessView(), "Do you wish to cancel the current attack in progress?")) {
                throw new UserCancelledException("don't cancel attack");
            }
        }

        final ArrayList<DeclaredCreatureAttack> resolvedAttacks = new ArrayList<>();
        for (PotentialGroupAttack group : _attackGroups) {
            resolvedAttacks.addAll(group.resolveSelectedAttacks());
        }

        // Checked before saveMemory, so an empty selection saves nothing.
        if (resolvedAttacks.isEmpty())
            throw new UserVisibleException("Select at least one attack.");

        final DeclaredCreatureAttack[] attacks = resolvedAttacks.toArray(new DeclaredCreatureAttack[resolvedAttacks.size()]);

        final AttackOptionsMemory memory = saveMemory(attacks);

        for (int i = 0; i < attacks.length; i++) {
            // Each attack gets its own serialization deep copy, so changing one attack's options
            // never touches another's or the saved memory.
            attacks[i].setOptions((AttackOptionsMemory) ObjectLibrary.deepCloneUsingSerialization(memory));
        }

        commitAttacks(_app, attacks);
    }

    /**
     * Static, so targeting can be started from elsewhere without this card. It replaces whatever
     * instrument the map console holds.
     */
    public static void commitAttacks(AbstractApp app, DeclaredCreatureAttack[] attacks) {
        app.accessMapConsoleView().assignInstrument(new MapInstrument_TargetAttack(app, attacks));
    }


    @Override
    protected void cancel() throws UserVisibleException {
        // Options are still remembered on cancel, with no attacks attached.
        saveMemory(null);
    }

    /**
     * Holds one group of attacks that can be declared together, with per-attack selection flags
     * and ammunition choices. _attacks is the current list and may be swapped by updateAmmoAttack
     * for ammunition-based copies. _baseAttacks keeps the list built by assignAttacks.
     */
    public static final class PotentialGroupAttack {
        private List<DeclaredCreatureAttack> _attacks;

        private final List<DeclaredCreatureAttack> _baseAttacks;
        private final String _baseName;

        /**
         * Created lazily at the size of _attacks at first use, so it covers attacks added to the
         * group after construction. Index i flags _attacks.get(i).
         */
        private boolean[] _selection;
        /**
         * Filled by getAmmo. Position n here matches entry n+1 of the list getAmmo returns.
         */
        private List<Pool> _ammoPools = new ArrayList<>();
        /**
         * Maps a pool's index in _ammoPools to the item that holds that pool.
         */
        private HashMap<Byte, ItemTemplate> _ammoItemIdx = new HashMap<>();

        private PotentialGroupAttack(List<DeclaredCreatureAttack> attacksInGroup) {
            _attacks = attacksInGroup;
            _baseAttacks = attacksInGroup;
            // Kept so updateAmmoAttack can restore the first attack's name before adding an
            // ammunition suffix.
            _baseName = attacksInGroup.get(0).getAttack().getName();
            // Ammo index 0 is what updateAmmoAttack treats as no ammunition. It is set on the
            // attacks the list holds at this point.
            selectAmmo((byte)0);
        }

        private void initializeSelection() {
            if (null == _selection)
                _selection = new boolean[_attacks.size()];
        }

        /**
         * For each "To Damage" entry not keyed "none", one damage term with quality k and dice of
         * 1 die, 0 sides and modifier v is appended to every attack in the group, the same object
         * shared by all. For example, {fire:2} adds a fire term with modifier 2. Entries keyed
         * "none" are the ones assignModifiers totals into the options view. To-hit entries are
         * only printed here.
         */
        public void applyMods(){
            List<String> stacks;
            try {
                // Any failure from the rules call falls back to an empty list.
                stacks = (List<String>) Rules.getInstance().invokeMethod("Rules.ModifyType.getDontStack", null);
            }catch(Exception e){
                stacks = new ArrayList<>();
            }

            final List<String> dontStack = stacks;
            Map<String, Integer> damageBonus = new HashMap<>();
            Map<String, Integer> toHitBonus = new HashMap<>();

            if(_attacks.get(0).getAttacker().getTemplate().getCreatureTemplateModifiers().getGroup("Attack Bonus") == null) return;
            damageBonus = _attacks.get(0).getAttacker().getTemplate().getCreatureTemplateModifiers().getGroup("Attack Bonus").get("To Damage");
            toHitBonus = _attacks.get(0).getAttacker().getTemplate().getCreatureTemplateModifiers().getGroup("Attack Bonus").get("To Hit");
            System.out.println("toHitBonus => " + toHitBonus);
            if(!(damageBonus == null || damageBonus.isEmpty())) damageBonus.forEach((k,v) -> {
                    if(!k.equalsIgnoreCase("none")) {
                        final CreatureAttackDamage mod = new CreatureAttackDamage();
                        mod.addQuality(k);

                        final Dice dice = new Dice();
                        dice.setMod(v);
                        dice.setSides(0);
                        dice.setNum(1);

                        mod.setDice(dice);

                        _attacks.forEach(a -> a.getAttack().getDamages().add(mod));
                    }
            });
        }
        /**
         * Entry 0 is always "none". Each pool on an item with quantity above zero whose ammunition
         * type equals the first attack's style name adds a label. Consumable pools show "name [
         * quantity ]", at-will pools the name alone, and others "name [ remaining/total ]". A
         * consumable "Arrows" pool on an item of 20 becomes "arrows [ 20 ]" at entry 1, stored as
         * pool 0.
         */
        public ArrayList<String> getAmmo(){
            final AbstractCreatureInPlay mini = _attacks.get(0).getAttacker();
            final ArrayList<String> ammos = new ArrayList<>();
            ammos.add("none");

            for(ItemTemplate item : mini.getTemplate().getItems().accessItems()){
                String ammoType = null;
                if(!item.getPools().isEmpty() && Integer.valueOf(item.accessQuantity()) > 0)
                    for(Pool p : item.getPools()){
                        ammoType = p.getAmmunitionType();
                        if(ammoType.equals(_attacks.get(0).getAttack().getStyle().declareName())){
                            if(p.isConsumable())	ammos.add(p.getName().toLowerCase() + " [ " + item.accessQuantity() + " ]");
                            else if(p.getUsageType().equals(PoolUsageTypes.AT_WILL))	ammos.add(p.getName().toLowerCase());
                            else ammos.add(p.getName().toLowerCase() + " [ " + p.getRemainingCharges() + "/" + p.getTotalCharges() + " ]");

                            _ammoPools.add(p);
                            // The key is a Byte, so lookups must pass a byte, as updateAmmoAttack
                            // does, for autoboxing to match.
                            _ammoItemIdx.put((byte)_ammoPools.indexOf(p), item);
                        }
                    }
            }

            return ammos;
        }

        public List<DeclaredCreatureAttack> accessAllAttacks() {
            return _attacks;
        }

        /**
         * Returns flagged attacks in list order. Before any flag is set it returns an empty list.
         */
        public List<DeclaredCreatureAttack> resolveSelectedAttacks() {
            initializeSelection();

            final int numAttacks = _selection.length;
            final ArrayList<DeclaredCreatureAttack> selected = new ArrayList<>(numAttacks);

            for (int i = 0; i < numAttacks; i++)
                if (_selection[i])
                    selected.add(_attacks.get(i));

            return selected;
        }

        /**
         * _selection must already exist, created by resolveSelectedAttacks or isAnythingSelected.
         * An attack not in the current list gives index -1 and throws.
         */
        public void selectAttackSelected(DeclaredCreatureAttack attack, boolean selected) {
            _selection[_attacks.indexOf(attack)] = selected;
        }

        /**
         * Like selectAttackSelected, this needs _selection to exist already.
         */
        public void selectAll(boolean selected) {
            for (int i = _selection.length; i-- > 0;)
                _selection[i] = selected;
        }

        /**
         * Sets the defense on every attack in the current list, including ammunition copies.
         */
        public void selectVs(byte defense) {
            for (final DeclaredCreatureAttack attack : _attacks){
                attack.getAttack().setDefense(defense);
            }
        }
        public void selectAmmo(byte ammo) {
            for (final DeclaredCreatureAttack attack : _attacks)
                attack.getAttack().setAmmo(ammo);
        }

        /**
         * Drops any ammunition copies by pointing back at the original list.
         */
        public void resetAttacks(){
            _attacks = _baseAttacks;
        }
        /**
         * ammo is an entry index from getAmmo's list. Zero or less clears pool and item on the
         * base attacks. Otherwise ammo-1 selects the pool, so entry 2 uses pool 1.
         */
        public void updateAmmoAttack(byte ammo) {
            resetAttacks();
            _attacks.get(0).getAttack().setName(_baseName);

            if(ammo < 1){
                for(int i = 0; i < _attacks.size(); i++){
                    _attacks.get(i).setAmmoPool(null);
                    _attacks.get(i).setAmmoItem(null);
                }
                return;
            }else{
                // Shifts from the getAmmo entry index to the _ammoPools index, skipping the "none"
                // entry.
                ammo--;

                for(int i = 0; i < _attacks.size(); i++){
                    _attacks.get(i).setAmmoPool(_ammoPools.get(ammo));
                    _attacks.get(i).setAmmoItem(_ammoItemIdx.get(ammo));
                }
            }

            final AbstractCreatureInPlay mini = _attacks.get(0).getAttacker();
            final String ammoName = " (" + _ammoPools.get(ammo).getName() + ")" ;
            // The first feature behaviour that defines attacks replaces the group with copies of
            // its first attack, one per base attack, and returns.
            for(Feature f : _ammoPools.get(ammo).getFeatures()){
                for(FeatureBehavior b : Rules.getInstance().getAbstractApp().accessFeatureBehaviorLibrary().findBehaviorsForFeature(f)){
                    if(b.getAttacks() != null && !b.getAttacks().isEmpty()){
                        if(b.getAttacks() != null && !b.getAttacks().isEmpty()){
                            final CreatureAttack ammoTemplate = b.getAttacks().get(0);
                            final List<DeclaredCreatureAttack> attacks = new ArrayList<>();

                            for(int i = 0; i < _attacks.size(); i++){
                                final CreatureAttack ammoAttack = ammoTemplate.makeCopy();
                                // Named after the base attack plus the pool, e.g. "Longbow" with
                                // pool "Fire Arrows" gives "Longbow (Fire Arrows)".
                                ammoAttack.setName(_attacks.get(i).getAttack().getName() + ammoName);
                                ammoAttack.setAmmo(_attacks.get(i).getAttack().getAmmo());
                                ammoAttack.setStyle(_attacks.get(i).getAttack().getStyle());
                                final ValueOrExpression toHit = _attacks.get(i).getAttack().getToHit();

                                // Keeps the larger to-hit value: base 7 against template 5 keeps
                                // 7.
                                if(toHit.getValue() > ammoAttack.getToHit().getValue()) ammoAttack.setToHit(toHit);

                                final ArrayList<CreatureAttackDamage> toDMG = _attacks.get(i).getAttack().getDamages();

                                for(final CreatureAttackDamage dmg : toDMG){
                                    final String equation = String.valueOf(dmg.getEquation());
                                }
                                // Index i matches the base attack's position, so the selection
                                // flags still line up.
                                final DeclaredCreatureAttack declared = new DeclaredCreatureAttack(ammoAttack, i, mini);
                                declared.setAmmoPool(_ammoPools.get(ammo));
                                declared.setAmmoItem(_ammoItemIdx.get(ammo));
                                attacks.add(declared);
                            }
                            _attacks = attacks;
                            return;
                        }
                        else{
                            resetAttacks();
                        }
                    }
                }
            }
            // No behaviour supplied attacks, so the base attacks stay and only the first is
            // relabelled with the pool name.
            _attacks.get(0).getAttack().setName(_baseName + ammoName);
        }
        /**
         * Creates the selection array if needed, so it is safe to call before any row has set a
         * flag.
         */
        public boolean isAnythingSelected() {
            initializeSelection();

            for (boolean selected : _selection)
                if (selected)
                    return true;

            return false;
        }

        /**
         * The group's name, damage, defense and ammo all come from its first attack only.
         */
        public String resolveName() {
            return _attacks.get(0).formatName();
        }

        public String resolveDamage(final AbstractApp app) {
            return _attacks.get(0).formatDamage(app);
        }
        public byte resolveVs() {
            return _attacks.get(0).getAttack().getDefense();
        }
        public byte resolveAmmo() {
            return _attacks.get(0).getAttack().getAmmo();
        }
    }

}
