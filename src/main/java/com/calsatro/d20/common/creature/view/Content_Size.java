/*
 * Shows and edits a creature's size in a combo box of size names, read from the rules at
 * construction. The selected index is the size value itself. Each user change is committed to the
 * template from accessCreature before listeners are notified.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

public class Content_Size extends AbstractCreatureContent {

    private JComboBox _comboSize;
    private static String[] NAMES = new String[0];

    public Content_Size(CreatureTemplate template, boolean editable) {
		super(template, editable);
		
		try {
			// If the lookup fails, the shared static array keeps whatever an earlier instance
			// loaded, which is empty at first.
			NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Size.NAMES");
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		_comboSize = D20LF.Spcl.combo(NAMES);
		_comboSize.setSelectedIndex(template.getSize());
		// The listener is added after the initial selection, so setting that selection is not
		// reported as a change.
		_comboSize.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				notifyCreatureContentChangedListener();
			}
		});

        setLayout(new BorderLayout());
        add(D20PanelFactory.labeledAbove(_comboSize, "Size"), BorderLayout.CENTER);
        
        _comboSize.setEnabled(editable);
    }

    public byte getCreatureSize() {
        return (byte) _comboSize.getSelectedIndex();
    }


	@Override
	public void refresh() {
		_comboSize.setSelectedIndex(accessCreature().getSize());
	}


	@Override
	public void commit(CreatureTemplate template) {
		template.setSize(getCreatureSize());
	}
	
	@Override
	protected void notifyCreatureContentChangedListener() {
		// Committing first means listeners already find the new size in the template.
		commit(accessCreature());
		super.notifyCreatureContentChangedListener();
	}
}
