/*
 * Builds a Swing panel for adjusting one attack: to-hit and to-damage fields, a flank or advantage
 * checkbox, power attack and sneak dice. The controls start from an AttackOptionsMemory, and
 * buildMemory turns their current state back into a new one. The constructor records the power
 * attack rule and then calls buildContent. The builders store each control in a field that the
 * listeners, the setters and buildMemory read later, so those fields are only usable after
 * construction. Static loadMemory and saveMemory keep one memory per creature UIN in a map that
 * every view shares.
 */
package com.calsatro.d20.common.creature.view.attack.declare;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.actioncard.ActionCard;
import com.calsatro.d20.common.creature.attack.AttackOptionsMemory;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.view.attack.editor.CreatureAttackEditorGump;
import com.calsatro.d20.common.creature.view.attack.editor.CreatureAttackEditorGump_Damage;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.d20.common.lf.DicePanel_Simple;
import com.calsatro.d20.common.options.D20PreferencesModel;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public final class AttackOptionsMemoryView extends JComponent {
	
	private final AttackOptionsMemory _model;
	
	public AttackOptionsMemoryView(AbstractApp app, AttackOptionsMemory model){
		// Both rule fields must be assigned before buildContent runs, because the power attack
		// builder reads them.
		_isPathfinder = app.getAdditionalRules().getPowerAttack()==Rules.PowerAttack.Pathfinder; 
		_powerAttack = app.getAdditionalRules().getPowerAttack();
		
		_model = model;
		
		buildContent();		
	}

	/**
	 * Only replaces the field text, and buildMemory later reads that text through resolveValue.
	 */
	public void setToDamage(int dmg){
		this._tumblerToDamage.setText(String.valueOf(dmg));
	}

	public void setToHit(int plus){
		this._tumblerToHit.setText(String.valueOf(plus));
	}
	
	protected void buildContent(){
		// Zero rows and one column stack each added line vertically, with a 2 pixel gap between
		// lines.
		JComponent area = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
		area.setBorder(D20LF.Brdr.padded(2));
		
		area.add(buildContent_Line1(_model));
		area.add(buildContent_Line2(_model));
		
		setLayout(new BorderLayout());
		
		add(ActionCard.buildTitledArea("adjust", "actionLabel", "", area), BorderLayout.CENTER);
	}

	/**
	 * The most narrow component should be first and the most wide component should be last.
	 * This way the wide component can overflow and still show the previous information.
	 */
	private JComponent buildContent_Line(JComponent[] content){
		JComponent area = Box.createHorizontalBox();
		
		// The strut goes between items only, so three items get two struts.
		for(int i=0;i<content.length;i++){
			if(i!=0)
				area.add(Box.createHorizontalStrut(2));
			
			area.add(content[i]);
		}
		
		return PanelFactory.newHuggingPanelW(area);
	}

	private JComponent buildContent_Line1(AttackOptionsMemory memory){
		return buildContent_Line(new JComponent[]{
			buildContent_ToHit(memory),
			buildContent_ToDamage(memory),
			buildContent_Flank(memory)
		});
	}
	private JComponent buildContent_Line2(AttackOptionsMemory memory){
		return buildContent_Line(new JComponent[]{
			buildContent_PowerAttack(memory),
			buildContent_Sneak(memory)
		});
	}

	private JComponent buildContent_ToHit(AttackOptionsMemory memory){
		JTextField textToHit = D20LF.T.tumbler();
		textToHit.setText(Integer.toString(memory.getToHit()));
		// The field already holds the memory's value, so the tumbler starts from it, and
		// ToHitTumbler adjusts it by deltas.
		_tumblerToHit = new D20TextFieldWithTumbler(textToHit, 1, new ToHitTumbler());
		return D20LF.Pnl.labeled("To Hit", _tumblerToHit);
	}
	private D20TextFieldWithTumbler _tumblerToHit;
	
	private JComponent buildContent_ToDamage(AttackOptionsMemory memory){
		JTextField textToDamage = D20LF.T.tumbler();
		textToDamage.setText(Integer.toString(memory.getToDamage()));
		_tumblerToDamage = new D20TextFieldWithTumbler(textToDamage, 1, new ToDamageTumbler());
		return D20LF.Pnl.labeled("To Dmg", _tumblerToDamage);
	}
	private D20TextFieldWithTumbler _tumblerToDamage;

	private JComponent buildContent_PowerAttack(AttackOptionsMemory memory){
        JComponent areaPowerAttack = PanelFactory.newClearPanel();

		// Pathfinder gets the full label; the other rule sets get the short "Power" label, and the
		// tooltip gives the full name.
		_checkPowerAttack = D20LF.Bttn.check(_isPathfinder?"Power Attack":"Power");
        _checkPowerAttack.setToolTipText("Power Attack");
        _checkPowerAttack.setSelected(memory.isPowerAttack());
        _checkPowerAttack.addActionListener(new TogglePowerAttackAction());
		
		JTextField textPowerAttack = D20LF.T.tumbler();
		// In Pathfinder mode the amount starts at "0" whatever the memory holds, because that mode
		// neither shows nor enables the amount field.
		textPowerAttack.setText(_isPathfinder?"0":Integer.toString(memory.getPowerAttack()));
		_tumblerPowerAttack = new D20TextFieldWithTumbler(textPowerAttack, 1, new PowerAttackTumbler());
		// This reads _checkPowerAttack, so the checkbox has to be created and selected first.
		_tumblerPowerAttack.setEnabled(enablePowerAttackTumbler());
		
	    boolean enablePA;
		// With the Default rule the USE_POWERATTACK rules field decides; NA hides the controls;
		// any other rule shows them. If reading or casting the field throws, the controls are
		// shown.
		try {
			if(_powerAttack==Rules.PowerAttack.Default){
				enablePA = (Boolean) Rules.getInstance().getFieldValue("Rules.Actions.USE_POWERATTACK");
			}else if(_powerAttack==Rules.PowerAttack.NA){
				enablePA = false;
			}else{
				enablePA = true;				
			}
		} catch (Exception e) {
			enablePA = true;
		}
		// When hidden, the checkbox and tumbler still exist and buildMemory still reads them, so
		// the stored power attack state passes through unchanged. The blank label keeps the row's
		// layout.
		if(enablePA){
	        areaPowerAttack.add(_checkPowerAttack, BorderLayout.WEST);
		    if(!_isPathfinder){
		        areaPowerAttack.add(_tumblerPowerAttack, BorderLayout.EAST);
	        }
		}else{
//TODO make an empty D20checkbox            
            JLabel label = D20LF.L.labelCommon("");
            areaPowerAttack.add(label, BorderLayout.WEST);
		}
        
        return areaPowerAttack;
	}
	private JCheckBox _checkPowerAttack;
	private D20TextFieldWithTumbler _tumblerPowerAttack;
	private final boolean _isPathfinder;
	private final Rules.PowerAttack _powerAttack;
	
	public void setFlank(boolean val){
		_checkFlank.setSelected(val);
	}
	
	private JComponent buildContent_Flank(AttackOptionsMemory memory){
		String flank;
		try {
			// The label comes from the rules, with "Flanking" used if the lookup or cast fails.
			flank = (String) Rules.getInstance().getFieldValue("Rules.Attack.FLANK");
		} catch (Exception e) {
			flank = "Flanking";
		}
		String useAD = "useAD";
		String hasA = "hasAdvantage";
		String hasD = "hasDisadvantage";
		
	    D20PreferencesModel prefs = Rules.getInstance().getAbstractApp().accessPreferences();
		// With the useAD preference on, the checkbox shows advantage or disadvantage instead.
		// hasAdvantage is checked before hasDisadvantage, and either one pre-selects the box. The
		// memory's flank flag is ignored here, but buildMemory still saves the box state as flank.
		if(prefs.accessBoolean(useAD)){
			if(prefs.accessBoolean(hasA)){
				_checkFlank = D20LF.Bttn.check("has Advantage");
				_checkFlank.setSelected(true);
			}else if(prefs.accessBoolean(hasD)){
				_checkFlank = D20LF.Bttn.check("has Disadvantage");
				_checkFlank.setSelected(true);
			}else{
				_checkFlank = D20LF.Bttn.check("use A/D");
				_checkFlank.setSelected(false);
			}
		}else{
			_checkFlank = D20LF.Bttn.check(flank);
			_checkFlank.setSelected(memory.isFlank());
		}
		return _checkFlank;
	}
	private JCheckBox _checkFlank;
	
	private JComponent buildContent_AdditionalDamages(AttackOptionsMemory memory){
		//TODO add the common attack group into the _memory
		//TODO add the NaturalWeapon group to the _memory
		final CreatureAttack attackModifier = new CreatureAttack();
		// A one-element array lets the anonymous action replace the gump while the local stays
		// final.
		final CreatureAttackEditorGump[] gump = {new CreatureAttackEditorGump_Damage()};
		
		// The Action's property methods are empty, so only actionPerformed does anything here.
		JButton editButton = LAF.Button.common(new Action(){
			@Override
			public Object getValue(String key) {
				return null;
			}

			@Override
			public void putValue(String key, Object value) {
			}

			@Override
			public void setEnabled(boolean b) {
			}

			@Override
			public boolean isEnabled() {
				return false;
			}

			@Override
			public void addPropertyChangeListener(
					PropertyChangeListener listener) {
			}

			@Override
			public void removePropertyChangeListener(
					PropertyChangeListener listener) {
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Each press creates a fresh damage editor, but every editor edits the same
				// captured attackModifier.
				gump[0] = new CreatureAttackEditorGump_Damage();
				gump[0].trigger(Rules.getInstance().getAbstractApp(), attackModifier);
			}});
		
		return editButton;
	}

	private JComponent buildContent_Sneak(AttackOptionsMemory memory){
		_checkSneak = D20LF.Bttn.check("Sneak");
		_checkSneak.setSelected(memory.isSneak());
		_checkSneak.addActionListener(new ToggleSneakAction());
		
		// The dice panel starts disabled when sneak is unchecked, and ToggleSneakAction keeps it
		// in step after that.
		_diceSneak = new DicePanel_Simple(memory.getSneakDice());
		if(!_checkSneak.isSelected())
			_diceSneak.setEnabled(false);
		
		JComponent areaSneak = PanelFactory.newClearPanel();
		areaSneak.add(_checkSneak, BorderLayout.WEST);
		areaSneak.add(PanelFactory.newHuggingPanelW(_diceSneak), BorderLayout.CENTER);
		
		return areaSneak;
	}
	private JCheckBox _checkSneak;
	private DicePanel_Simple _diceSneak;
	
	private class ToggleSneakAction implements ActionListener{
		
		@Override
		public void actionPerformed(ActionEvent ae) {
			_diceSneak.setEnabled(_checkSneak.isSelected());
		}		
	}
	
	private class TogglePowerAttackAction implements ActionListener{
		@Override
		public void actionPerformed(ActionEvent ae) {
			// Re-evaluates the enable state, so in Pathfinder mode the amount stays disabled even
			// when checked.
			_tumblerPowerAttack.setEnabled(enablePowerAttackTumbler());
		}
	}
	
	/**
	 * Each subclass names its field; recognizeTumblerDelta reads that field, adds the delta,
	 * writes the result back and then calls the recognizeValue hook. For example, "3" with delta
	 * -1 becomes "2".
	 */
	private abstract class AutoTumbler implements D20TumblerListener{
		
		protected abstract D20TextFieldWithTumbler declareTumbler();
		
		protected int accessValue(D20TextFieldWithTumbler tumbler){
			try{
				// Text that is not a number counts as 0, so "abc" with delta +1 becomes "1".
				return Integer.parseInt(tumbler.getText());
			}catch(NumberFormatException nfe){
				return 0;
			}
		}
		
		@Override
		public void recognizeTumblerDelta(int delta) {
			D20TextFieldWithTumbler tumbler = declareTumbler();
			
			int value = accessValue(tumbler);
			value+=delta;
			tumbler.setText(Integer.toString(value));
			
			recognizeValue();
		}
		
		protected void recognizeValue(){}
	}
	
	private class ToHitTumbler extends AutoTumbler{

		@Override
		protected D20TextFieldWithTumbler declareTumbler() {
			return _tumblerToHit;
		}		
	}
	
	private class ToDamageTumbler extends AutoTumbler{

		@Override
		protected D20TextFieldWithTumbler declareTumbler() {
			return _tumblerToDamage;
		}		
	}
	
	private class PowerAttackTumbler extends AutoTumbler{

		@Override
		protected D20TextFieldWithTumbler declareTumbler() {
			return _tumblerPowerAttack;
		}

		//TODO what if power attack value is > to hit and < to difficulty to hit
		@Override
		protected void recognizeValue() {
			// Keeps the amount non-negative: "0" with delta -1 is first written as "-1" and then
			// reset to "0".
			if(accessValue(_tumblerPowerAttack)<0)
				_tumblerPowerAttack.accessTextField().setText("0");
		}
	}

	private boolean enablePowerAttackTumbler(){
		// The amount is editable only when power attack is checked and the rules are not
		// Pathfinder.
		return _checkPowerAttack.isSelected() && !_isPathfinder;
	}
	
	public AttackOptionsMemory buildMemory(){
		int toDmg = 0;
		int toHit = 0; 
		
		// The arguments are, in order: to-hit, to-damage, flank, sneak, sneak dice, power attack
		// flag and power attack amount. The result is a new object and is not stored until
		// saveMemory is called with it.
		return new AttackOptionsMemory(_tumblerToHit.resolveValue(toHit), _tumblerToDamage.resolveValue(toDmg), _checkFlank.isSelected(), _checkSneak.isSelected(), _diceSneak.resolveDice(), _checkPowerAttack.isSelected(), _tumblerPowerAttack.resolveValue(0));
	}
	
	///////////////////static///////////////////
	private static Map<Long, AttackOptionsMemory> _memory = new HashMap<Long, AttackOptionsMemory>();
	/**
	 * Holds the UIN passed to the most recent loadMemory call.
	 */
	private static Long _UIN;
	
	public static AttackOptionsMemory loadMemory(long UIN){
		Long key = new Long(UIN);
	
		_UIN = UIN;
		
        // If looking up the creature or its "Attack Bonus" groups throws, the exception is caught,
        // so the stored memory is still returned.
        try {
			AbstractCreatureInPlay cip = Rules.getInstance().getAbstractApp().accessCreature(_UIN);
        
            Map<String, Map<String, Integer>> groups = cip.getTemplate().getCreatureTemplateModifiers().getGroup("Attack Bonus");
            Set<String> keys = groups.keySet();
            for(String k:keys){
                Map<String, Integer> map = groups.get(k);
            }
		} catch (Exception e) {
		}
        
		// Without a saved entry, a fresh default memory is returned and not stored, so each such
		// call creates another one.
		AttackOptionsMemory memory = _memory.get(key);
		if(memory!=null)
			return memory;
		
		return new AttackOptionsMemory();
	}
	
	public static void saveMemory(long UIN, AttackOptionsMemory memory){
		// A later save for the same UIN replaces the earlier entry.
		_memory.put(new Long(UIN), memory);
	}
}
