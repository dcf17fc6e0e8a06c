/*
 * Shows one clickable value label and one roll button for each saving throw of the creature, and
 * lets the user edit a save's base, misc modifier and stat override in a popup. A roll button
 * reads the number its label currently shows and hands a SavingThrow to the listener. An edit is
 * kept as a Changed entry for that save and applied at once to the in-play creature through
 * updateSave, which then refreshes every label from recalculated template values. commit replays
 * the flagged entries onto another template, and notifying content listeners first reapplies all
 * of them.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.dice.SavingThrowRollListener;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.common.lf.TextFieldPanel;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class Content_Saves extends AbstractCreatureContent{
	
	/**
	 * <code>serialVersionUID</code>
	 */
	private static final long serialVersionUID = -2571655086776663180L;
	
	private final AbstractApp _app;
	private final SavingThrowRollListener _listener;
	/**
	 * One label per save, indexed by save id; RollSaveAction and getSave read their numbers back
	 * from the label text, so the text must stay numeric or be the '-' placeholder.
	 */
	private final JLabel[] _values;
	
	private static String[] NAMES;
	private static byte[] MAP;
	
	/**
	 * Pending edits, one per save id, created in the reset state; an entry is acted on only after
	 * EditGump replaces it with one whose changed flag is true.
	 */
	private Changed[] _changed;
	/**
	 * Value holder for one edited save: id, changed flag, base, misc modifier and stat index.
	 */
	public class Changed{
		byte _id;
		boolean _changed;
		byte _base;
		byte _mod;
		byte _stat;
		
		public Changed(){
			init();
		}
		
		public Changed(byte id, boolean changed, byte base, byte mod, byte stat){
			_id = id;
			_changed = changed;
			_base = base;
			_mod = mod;
			_stat = stat;
		}
		
		/**
		 * Sets every byte field to -1 and clears the flag, so updateSave and commit skip this
		 * entry.
		 */
		public void init(){
			_id = -1;
			_changed = false;
			_base = -1;
			_mod = -1;
			_stat = -1;
		}
		
		public byte getID(){
			return _id;
		}
		public boolean isChanged(){
			return _changed;
		}
		public byte getBase(){
			return _base;
		}
		public byte getMod(){
			return _mod;
		}
		public byte getStat(){
			return _stat;
		}
	}
	
	public static final byte NEGATIVE = 0;
	public static final byte NORMAL = 1;
	public static final byte POSITIVE = 2;
	
	public Content_Saves(AbstractApp<?> app, AbstractCreatureInPlay template, SavingThrowRollListener listener, boolean editable)
	{
		super(template, editable);
		_app=app;
		_listener=listener;
		
		try
		{
			// The rule tables go into static fields, so each new panel overwrites the values that
			// all instances share.
			NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Save.NAMES");
			MAP = (byte[]) Rules.getInstance().getFieldValue("Rules.Save.MAP");
			
		} catch (Exception ex) {}
		
		// The array length fixes how many labels, buttons and Changed entries exist, and refresh
		// indexes the template's save arrays with these same ids.
		byte[] saves = template.getTemplate().getSaves(true);
		
		_changed = new Changed[saves.length];
		
		for(int i=0;i<_changed.length;i++){
			_changed[i] = new Changed();
		}
		
		setMaximumSize(LAF.Sizes.CREATURE_EDIT_SAVES);
		
		int labelFontSize = 16;
		
		Box box = Box.createHorizontalBox();
		_values=new JLabel[saves.length];
		for(byte i=0;i<saves.length;i++)
		{
			_values[i]=D20LF.L.labelCommon(Byte.toString(saves[i]),labelFontSize);
			_values[i].setBorder(BorderFactory.createCompoundBorder(D20LF.Brdr.outline(), D20LF.Brdr.padded(0, 2, 0, 2)));
			_values[i].setHorizontalAlignment(SwingConstants.CENTER);
			Dimension dim = new Dimension(32,20);
			_values[i].setMinimumSize(dim);
			_values[i].setPreferredSize(dim);
			_values[i].setMaximumSize(dim);
			_values[i].setFont(D20LF.F.common(20f));
			_values[i].setBackground(Color.WHITE);
			_values[i].setOpaque(true);
			_values[i].setForeground(Color.BLACK);
			_values[i].setCursor(new Cursor(Cursor.HAND_CURSOR));
			// Makes the label answer clicks like a button, opening the editor for this save.
			new ButtonMimicAdapter(_values[i], new MouseClickAction(i, _values[i]));
			
			// add creature save roll button
			JButton btn = LAF.Button.common(new RollSaveAction(i));
			String text = "";
			try
			{
				// The short save name comes from the rules by index; if the lookup fails, the
				// button keeps empty text.
				text = (String) Rules.getInstance().invokeMethod("Rules.Save.getName",i);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			btn.setText(text);
			btn.setToolTipText("Roll this Save.");
			JPanel p = PanelFactory.newClearPairPanel(btn, _values[i]);
		
			box.add(p);
			// Spacers go only between pairs, so three saves get two struts.
			if (i<_values.length-1) box.add(Box.createHorizontalStrut(6));
		}
		
		Box areaSaves=Box.createHorizontalBox();
		areaSaves.add(D20PanelFactory.labeledAbove(box,"Saving Throws"), BorderLayout.CENTER);
		
		setLayout(new BorderLayout());
		add(areaSaves);
		refresh();
	}
	
	/**
	 * Creature save Roll Button.
	 */
	private class RollSaveAction extends AbstractAction
	{
	    private final int _index;

	    private RollSaveAction(int index)
	    {
	        _index = index;
	    }

	    @Override
	    public void actionPerformed(ActionEvent ae)
	    {
	        try
	        {
	            // A label showing '-' or any other non-numeric text throws here; the catch then
	            // focuses the label and plays the sound and beep instead of rolling.
	            int num = Integer.parseInt(_values[_index].getText());
        		byte id = (byte)_index;
        		String name = (String)Rules.getInstance().invokeMethod("Rules.Save.getFullName", id);
        		SavingThrow save = new SavingThrow(name, num);
	            _listener.recognizeSavingThrow(save);
	        }
            catch (Exception nfe)
	        {
	            _values[_index].requestFocus();
	            _app.accessSound();
	            D20Sound.beep();
	        }
	    }
	}
	
	private class MouseClickAction implements ActionListener{
		
		private JLabel _label;
		
		private byte _id;
		
		MouseClickAction(byte id, JLabel label)
		{
			_label=label;
			_id = id;
		}
		
		public void actionPerformed(ActionEvent ae)
		{
			String label = "";
			try
			{
				label = (String)Rules.getInstance().invokeMethod("Rules.Save.getFullName",_id);
			}
			catch (Exception e)
			{
				label="?";
			}
			// The popup is anchored on the clicked label; a failed name lookup still opens it,
			// with the title "Edit Save [?] ".
			new EditGump(_id, label).showWindow(_app, _label);
		}
		
	}
	
	public void update() {
		refresh();
	}
	
	@Override
	public void refresh(){
		// Saves are recalculated before they are read, so the labels show any stat, base or mod
		// just written by updateSave.
		super.accessCreature().getTemplate().calculateSaves();
		byte[] saves = super.accessCreature().getTemplate().getSaves();
		byte[] mods = super.accessCreature().getTemplate().getSavesMod();
		byte[] fmods = super.accessCreature().getTemplate().getCreatureTemplateModifiers().getSaveMods();
		for(byte i=0;i<_values.length;i++){
			// Both -127 and Byte.MAX_VALUE display as '-'; for example 127 shows '-' while 5 shows
			// '5'.
			String text = (saves[i]==-127 || saves[i]==Byte.MAX_VALUE) ? "-" : Byte.toString(saves[i]);
		 _values[i].setText(text);
		 _values[i].setToolTipText("Click to Modify Save");
		 // A positive value in either array is checked first, so mods 2 with fmods -3 gives blue;
		 // otherwise a negative value gives dark red, and zero in both gives black.
		 if(mods[i]>0 || fmods[i]>0) _values[i].setForeground(new Color(0, 109, 219));
		 else if(mods[i]<0 || fmods[i]<0) _values[i].setForeground(new Color(146, 0, 0));
		 else _values[i].setForeground(Color.BLACK);
		}
	}
	
	/**
	 * Writes each flagged pending edit to the given template in the order stat, base, mod, and
	 * leaves unedited saves alone.
	 */
	public void commit(AbstractCreatureInPlay template)
	{
		for(byte i=0;i<_changed.length;i++){
			if(_changed[i].isChanged()){
				template.getTemplate().setSaveAbility(i, _changed[i].getStat(), false);
				template.getTemplate().setSaveBase(i, _changed[i].getBase(), true);
				// The stored modifier excludes the creature template modifier taken from this
				// panel's creature: a mod of 5 with a template modifier of 2 stores 3, and the
				// byte cast wraps on overflow.
				byte modv = (byte)(_changed[i].getMod() - accessCreature().getTemplate().getCreatureTemplateModifiers().getSaveMods()[i]);
				template.getTemplate().setSaveMod(i, modv, true);
			}
		}
	}

	@Override
	protected void notifyCreatureContentChangedListener()
	{
		// Pending edits are written into the creature before listeners are told, so they see the
		// updated saves; updateSave refreshes once for each save here.
		for(byte i=0; i<_changed.length; i++)
		{
			this.updateSave(i);
		}
		super.notifyCreatureContentChangedListener();
	}
	
	public void updateSave(byte idSave)
	{
		// Unchanged entries skip the writes, but the labels are still refreshed.
		if(_changed[idSave].isChanged()){
			accessCreature().getTemplate().setSaveAbility(idSave, _changed[idSave].getStat(), false);
			accessCreature().getTemplate().setSaveBase(idSave, _changed[idSave].getBase(), true);
			byte modv = (byte)(_changed[idSave].getMod() - accessCreature().getTemplate().getCreatureTemplateModifiers().getSaveMods()[idSave]);
			accessCreature().getTemplate().setSaveMod(idSave, modv, true);
		}
		refresh();
	}
	
	/**
	 * Empty label text counts as 0; the '-' placeholder is not numeric and makes parseByte throw
	 * NumberFormatException.
	 */
	private byte getSave(int idSave)
	{
		String txt = _values[idSave].getText();
		if(txt.length()==0) return 0;
		return Byte.parseByte(txt);
	}
	
	/**
	 * Popup editor for one save, prefilled from the creature's current stat, base and modifier;
	 * its commit records the values as a pending Changed entry and applies them.
	 */
	private class EditGump extends D20PopupGump {
		
		private TextFieldPanel _panel;
		private String _label;
		private String _retv;
		private String _modv;
		private JComboBox _statCombo;
		private int _id;
		private int _lastAbilityIndex;
		private byte _stat;
		private byte _base;
		private byte _mod;
		
		public EditGump(int id, String label) {
			super("Edit Save ["+label+"] ");
			_label=label;
			_retv = "Base";
			_id = id;
			_modv = "+";
			// The ability count is also the index of the 'None' item appended after the ability
			// names; for example, six abilities put 'None' at index 6.
			_lastAbilityIndex = accessCreature().getTemplate().getAbilities().length;
			
			// These values are read once, when the popup is created, and fill its fields.
			_stat = accessCreature().getTemplate().getSaveAbility((byte)_id);
			_base = accessCreature().getTemplate().getSaveBase((byte)_id);
			_mod = accessCreature().getTemplate().getSaveMod((byte)_id);
		}
	
		@Override
		protected JComponent buildContent()
		{			
			// The field labels are also the keys that commit passes to getNum.
			String[] labels = new String[]{ _retv , _modv };
			String[] values = new String[]{String.valueOf(_base), String.valueOf(_mod)};
			_panel = new TextFieldPanel( labels, values, true, false);
			
			_statCombo = D20LF.Spcl.combo(accessCreature().getTemplate().getAbilitiesNames());
			_statCombo.addItem("None");
			_statCombo.setPreferredSize(new Dimension(55,22));
			int idx = accessCreature().getTemplate().getSaveAbility((byte)_id);
			
			// -127 means no stat override; select the trailing "None" entry
			_statCombo.setSelectedIndex((idx == -127) ? _lastAbilityIndex : idx);
			
			JPanel _overridePanel = new JPanel(new BorderLayout());
			_overridePanel.setBorder(new EmptyBorder(2, 0, 2, 0));
			_overridePanel.add(_statCombo);
			
			JComponent area =PanelFactory.newFloatingPanelH( D20PanelFactory.labeledBeneath( _overridePanel , "Stat Override" , true ) );
			area.add( D20PanelFactory.labeledBeneath( _panel, "Base + Stat Mod + Misc Mods + Class Mods" ));
			
			return area;
		}

		@Override
		protected void commit() throws UserVisibleException 
		{
			// The combo index is stored as the stat, except that choosing "None" stores -127.
			// Values from getNum are truncated to a byte.
			int sel = _statCombo.getSelectedIndex();
			// The whole entry is replaced with the changed flag set, so later commits and listener
			// notifications reapply it; updateSave then writes it to the in-play creature and
			// refreshes the labels.
			_changed[_id] = new Changed((byte)_id, true, (byte)_panel.getNum(_retv), (byte)_panel.getNum(_modv), (byte)((sel == _lastAbilityIndex) ? -127 : sel));
			updateSave((byte)_id);
		}
	}
}
